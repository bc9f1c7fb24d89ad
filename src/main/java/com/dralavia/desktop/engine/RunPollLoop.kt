/*
 * Delegates entirely to the engine's pollLoop, adding no behavior of its own.
 */
package com.dralavia.desktop.engine

internal suspend fun TorrentEngine.runPollLoop() {
    pollLoop()
}
