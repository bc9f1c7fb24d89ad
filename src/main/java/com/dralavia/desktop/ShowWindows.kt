package com.dralavia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

// Shows the window and brings it to front whenever the controller requests it.
suspend fun collectShowWindowRequests(
    controller: AppController,
    composeWindow: ComposeWindow,
    windowVisibleState: MutableState<Boolean>,
) {
    // Suspends while collecting; each showWindow emission restores and focuses the window.
    controller.showWindow.collect(ShowWindowCollector(composeWindow, windowVisibleState))
}
