package com.dralavia.desktop

import androidx.compose.ui.window.TrayState

// Sends a system tray notification for every download that finishes.
suspend fun collectFinishedNotifications(
    controller: AppController,
    trayAvailable: Boolean,
    trayState: TrayState,
) {
    // Suspends while the finished flow is collected; each name becomes one notification.
    controller.finished.collect(TrayNotificationCollector(trayAvailable, trayState))
}
