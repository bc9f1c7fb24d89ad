/*
 * Connects the controller's quitRequests flow to a QuitRequestCollector built from the caller's
 * state and application scope.
 */
package com.dralavia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope

// Quits the application whenever the controller requests it.
suspend fun collectQuitRequests(
    controller: AppController,
    quittingState: MutableState<Boolean>,
    windowVisibleState: MutableState<Boolean>,
    application: ApplicationScope,
) {
    // collect suspends the caller until the flow completes, and one collector instance handles
    // every emission.
    controller.quitRequests.collect(
        QuitRequestCollector(quittingState, windowVisibleState, controller, application)
    )
}
