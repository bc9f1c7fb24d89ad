package com.dralavia.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

// A reusable WindowAdapter that checks the clipboard when the window gains focus.
class ClipboardFocusListener(private val controller: AppController) : WindowAdapter() {
    override fun windowGainedFocus(e: WindowEvent) {
        // Runs on every focus gain, so switching back to the window re-checks the clipboard each
        // time.
        controller.checkClipboard()
    }
}
