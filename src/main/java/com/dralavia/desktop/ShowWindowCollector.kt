/*
 * On each emission, brings the window back into view and keeps the Compose visibility flag in step
 * with the AWT window.
 */
package com.dralavia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import java.awt.Frame
import kotlinx.coroutines.flow.FlowCollector

// A Flow collector that restores and focuses the window when showWindow emits.
class ShowWindowCollector(
    private val composeWindow: ComposeWindow,
    private val windowVisibleState: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        windowVisibleState.value = true
        composeWindow.isVisible = true
        // extendedState is a bit mask, so testing only ICONIFIED also catches a minimized window
        // that is maximized.
        if (composeWindow.extendedState and Frame.ICONIFIED != 0) {
            composeWindow.extendedState = Frame.NORMAL
        }
        // These run last, after the window is visible and restored.
        composeWindow.toFront()
        composeWindow.requestFocus()
    }
}
