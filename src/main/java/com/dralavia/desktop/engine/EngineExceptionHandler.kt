/*
 * A coroutine context element that receives exceptions no engine coroutine caught and logs them,
 * registered under whatever CoroutineExceptionHandler key the caller passes.
 */
package com.dralavia.desktop.engine

import com.dralavia.desktop.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs uncaught failures of the engine's coroutines.
 */
internal class EngineExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only logs; nothing is rethrown.
        Log.e("Engine task failed", exception)
    }
}
