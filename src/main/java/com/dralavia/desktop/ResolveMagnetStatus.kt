/*
 * Returns the platform's magnet status by delegating directly to Platform.
 */
package com.dralavia.desktop

import com.dralavia.desktop.platform.Platform

internal suspend fun resolveMagnetStatus(): Platform.MagnetStatus =
    Platform.magnetStatus()
