package com.dralavia.desktop

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.flow.FlowCollector

// A Flow collector that, for each Notice, suspends showing a snackbar
// and invokes the notice's action when the snackbar action is performed.
class SnackbarNoticeCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<Notice> {
    override suspend fun emit(notice: Notice) {
        // Suspends until the snackbar is dismissed, times out or its action is pressed, so notices
        // are shown one at a time in emission order.
        val result = snackbar.showSnackbar(
            message = notice.message,
            actionLabel = notice.actionLabel,
            withDismissAction = true,
            duration = if (notice.actionLabel != null) SnackbarDuration.Long else SnackbarDuration.Short,
        )
        // A dismissal or timeout drops the action without running it.
        if (result == SnackbarResult.ActionPerformed) {
            notice.action?.invoke()
        }
    }
}
