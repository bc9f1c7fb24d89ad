package com.dralavia.desktop.ui

import com.dralavia.desktop.AppController

/**
 * Suspends until the controller finishes refreshing magnet status.
 */
private suspend fun settingsRefreshMagnetStatus(controller: AppController) {
    controller.refreshMagnetStatus()
}
