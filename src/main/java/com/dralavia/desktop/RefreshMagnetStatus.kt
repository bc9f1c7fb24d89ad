/*
 * Private helper that reads the current magnet link handler status from the platform.
 */
package com.dralavia.desktop

import com.dralavia.desktop.platform.Platform

private fun refreshMagnetStatus(): Platform.MagnetStatus = Platform.magnetStatus()
