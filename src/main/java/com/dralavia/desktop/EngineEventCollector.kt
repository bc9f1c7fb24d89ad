/*
 * Routes engine events to the app. Completion names go to the finished stream only when completion
 * notifications are enabled. Errors and info messages are logged and shown to the user, while
 * resolved magnets are only logged.
 */
package com.dralavia.desktop

import com.dralavia.desktop.engine.EngineEvent
import com.dralavia.desktop.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class EngineEventCollector(
    private val controller: AppController,
) : FlowCollector<EngineEvent> {
    override suspend fun emit(event: EngineEvent) {
        when (event) {
            is EngineEvent.Finished -> if (controller.settings.current.notifyOnComplete) {
                controller._finished.tryEmit(event.name)
            }
            is EngineEvent.Error -> {
                Log.w("Engine: ${event.message}")
                controller.notify(event.message)
            }
            is EngineEvent.MagnetResolved -> Log.i("Engine: metadata received for ${event.name}")
            is EngineEvent.Info -> {
                Log.i("Engine: ${event.message}")
                controller.notify(event.message)
            }
        }
    }
}
