/*
 * Passes each quit request on to quitApplication, holding the two state flags, the controller and
 * the application scope so that every emission forwards the same arguments.
 */
package com.dralavia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.flow.FlowCollector

// A Flow collector that quits the application on each quit request.
class QuitRequestCollector(
    private val quittingState: MutableState<Boolean>,
    private val windowVisibleState: MutableState<Boolean>,
    private val controller: AppController,
    private val application: ApplicationScope,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The Unit value carries no data, so each emission leads to exactly one quitApplication
        // call.
        quitApplication(quittingState, windowVisibleState, controller, application)
    }
}
