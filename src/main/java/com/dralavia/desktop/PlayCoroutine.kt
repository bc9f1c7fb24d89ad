/*
 * Starts playback of one torrent file, either the given one or the largest. If the torrent is
 * unfinished, it switches to in-order download and polls once a second, for up to two minutes,
 * before opening the file.
 */
package com.dralavia.desktop

import com.dralavia.desktop.engine.TorrentItem
import com.dralavia.desktop.platform.Platform
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun AppController.playCoroutine(fileIndex: Int?, t: TorrentItem) {
    val index = (fileIndex ?: engine.largestFileIndex(t.hash))
        ?: return notify("Waiting for torrent metadata…")
    val file = engine.contentPath(t.hash, index) ?: return
    if (!t.isDone) {
        engine.prepareForPlayback(t.hash, index)
        notify("Streaming: downloading in order. It goes back to normal " +
            "download when the file is finished.", "Back to normal") { stopStreaming(t) }
        val ready = 8L * 1024 * 1024
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline) {
            val onDisk = withContext(Dispatchers.IO) { file.exists() && file.length() > 0 }
            val live = torrents.value.find { it.hash == t.hash }
            // For example, with an 8 MiB threshold, a 3 MiB file must be fully downloaded. A
            // torrent missing from the list keeps the loop waiting.
            if (onDisk && live != null && live.totalWantedDone >= minOf(ready, live.totalWanted)) break
            delay(1_000)
        }
    }
    if (file.exists()) Platform.openFile(file) else notify("Couldn't start playback yet — try again in a moment.")
}
