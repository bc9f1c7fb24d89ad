package com.dralavia.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import kotlinx.coroutines.flow.FlowCollector

// A Flow collector that sends a system tray notification for every finished
// download when the tray is available.
class TrayNotificationCollector(
    private val trayAvailable: Boolean,
    private val trayState: TrayState,
) : FlowCollector<String> {
    override suspend fun emit(name: String) {
        // When no tray is available, names are consumed and discarded rather than kept for later.
        if (trayAvailable) {
            trayState.sendNotification(
                Notification(
                    title = "Download complete",
                    message = name,
                    type = Notification.Type.Info,
                )
            )
        }
    }
}
