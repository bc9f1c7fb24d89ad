/*
 * Hands an add request to the engine; a null result means success, after which the request leaves
 * the queue, a temporary torrent file is deleted and saveDir becomes the default download folder.
 */
package com.dralavia.desktop

import kotlinx.coroutines.flow.update

internal suspend fun confirmAdd(
    controller: AppController,
    request: AddRequest,
    magnetUri: String?,
    saveDir: String,
    startPaused: Boolean,
    sequential: Boolean,
    selectedFiles: List<Boolean>?,
) {
    // A non-null magnetUri takes precedence over the request's own URI.
    val err: String? = when (request) {
        is AddRequest.Magnet ->
            controller.engine.addMagnet(magnetUri ?: request.uri, saveDir, startPaused, sequential)
        is AddRequest.TorrentFile ->
            controller.engine.addTorrentFile(request.file, saveDir, startPaused, sequential, selectedFiles)
    }
    if (err != null) {
        controller.notify(err)
    } else {
        // The identity match removes only this request object, even if an equal request is also
        // queued.
        controller._addQueue.update { q -> q.filterNot { it === request } }
        if (request is AddRequest.TorrentFile && request.isTemp) request.file.delete()
        controller.settings.update { it.copy(downloadDir = saveDir) }
    }
}
