package com.dralavia.desktop

import androidx.compose.ui.input.key.KeyEvent

// A reusable callable that handles keyboard shortcuts using the given controller.
class ShortcutKeyHandler(private val controller: AppController) : (KeyEvent) -> Boolean {
    /**
     * Returns handleShortcut's result; true tells Compose the key event was consumed.
     */
    override fun invoke(e: KeyEvent) = e.handleShortcut(controller)
}
