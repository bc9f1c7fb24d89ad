package com.dralavia.desktop.ui

import com.dralavia.desktop.AppController

/**
 * Asks the controller to re-read the magnet status; the controller does the work in the background.
 */
internal suspend fun settingsRefreshMagnetStatus(controller: AppController) {
    controller.refreshMagnetStatus()
}
