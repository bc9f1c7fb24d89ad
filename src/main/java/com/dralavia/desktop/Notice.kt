package com.dralavia.desktop

/**
 * An action without an actionLabel never runs, because the snackbar has no button to perform it.
 */
data class Notice(
    // Short message shown on the snackbar.
    val message: String,
    // Action button text, null for dismiss-only.
    val actionLabel: String? = null,
    // Optional action to invoke when the action button is pressed.
    val action: (() -> Unit)? = null,
)
