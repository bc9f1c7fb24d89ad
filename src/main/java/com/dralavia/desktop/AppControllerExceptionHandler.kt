/*
 * Handles uncaught coroutine failures for the app controller. Each one is logged, then shown to
 * the user as a notice carrying the exception's message, or its class name when it has no message.
 */
package com.dralavia.desktop

import com.dralavia.desktop.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AppControllerExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val controller: AppController,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("Unexpected error", exception)
        controller._notices.tryEmit(Notice("Something went wrong: ${exception.message ?: exception.javaClass.simpleName}"))
    }
}
