package com.dralavia.desktop

import androidx.compose.ui.awt.ComposeWindow
import com.dralavia.desktop.util.Log
import java.awt.Dimension
import java.util.concurrent.CopyOnWriteArrayList

// Sets up the window: minimum size, drop target, clipboard checks,
// and forwards command-line arguments and pending invocations to the controller.
fun setUpWindow(
    composeWindow: ComposeWindow,
    controller: AppController,
    args: Array<String>,
    pending: CopyOnWriteArrayList<String>,
) {
    // The window cannot be resized smaller than 980 by 620 pixels.
    composeWindow.minimumSize = Dimension(980, 620)

    // A failed drop target is only logged, so launch arguments are still handled below.
    runCatching { composeWindow.installDropTarget(controller) }.onFailure { Log.e("Window setup failed", it) }
    composeWindow.addWindowFocusListener(ClipboardFocusListener(controller))

    // Forward CLI arguments followed by any pending inputs, then drain the pending list, under the
    // lock that a handoff takes to buffer, so none lands in between.
    synchronized(pending) {
        controller.handleInputs(args.toList() + pending)
        // handleInputs received a new combined list, so clearing pending here leaves that list
        // untouched.
        pending.clear()
    }
}
