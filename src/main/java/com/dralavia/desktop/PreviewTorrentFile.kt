/*
 * Gets the engine's preview of a torrent file, returning any exception as a failed Result.
 */
package com.dralavia.desktop

import com.dralavia.desktop.engine.TorrentPreview
import java.io.File

internal suspend fun previewTorrentFile(controller: AppController, file: File): Result<TorrentPreview> =
    runCatching { controller.engine.previewTorrentFile(file) }
