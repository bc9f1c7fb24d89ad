/*
 * Asks the platform to ensure a magnet link handler is registered, then returns the resulting
 * status.
 */
package com.dralavia.desktop

import com.dralavia.desktop.platform.Platform

internal fun setUpMagnetHandlingStatus(): Platform.MagnetStatus = Platform.ensureMagnetHandler()
