package com.dralavia.desktop.engine

import com.frostwire.jlibtorrent.AddTorrentParams
import com.frostwire.jlibtorrent.Priority
import com.frostwire.jlibtorrent.TorrentInfo
import com.dralavia.desktop.util.Log
import java.io.File

/** Parses a .torrent file and asynchronously adds it. Returns an error message, or null on success. */
internal suspend fun TorrentEngine.addTorrentFileTask(file: File, saveDir: String, selectedFiles: List<Boolean>?, startPaused: Boolean, sequential: Boolean): String? {
    return try {
        val ti = TorrentInfo(file)
        val params = AddTorrentParams()
        try {
            params.torrentInfo(ti)
            // v2-only torrents have no usable v1 hash; they are keyed by the first 40 hex
            // characters of the v2 hash instead.
            val v1 = ti.infoHashV1()?.toHex()
            // A v1 hash made only of '0' digits counts as absent, and the v2 hash is used instead.
            val hash = if (v1 != null && v1.trim('0').isNotEmpty()) v1
            else ti.infoHashV2().toHex().take(40)
            if (handles.containsKey(hash)) return "This torrent is already in your list."

            File(saveDir).mkdirs()
            params.savePath(saveDir)

            // Priorities apply only when the list has one entry per file; otherwise every file
            // keeps its default. True maps to FOUR and false to IGNORE.
            if (selectedFiles != null && selectedFiles.size == ti.numFiles()) {
                params.filePriorities(
                    selectedFiles.map { if (it) Priority.FOUR else Priority.IGNORE }.toTypedArray()
                )
            }

            params.flags(startFlags(params.flags(), startPaused, sequential))
            removed.remove(hash)
            sm.swig().async_add_torrent(params.swig())
            Log.i("Adding torrent file ${ti.name()} ($hash)")
            null
        } finally {
            // This inner finally frees the native params even on the early duplicate return;
            // TorrentInfo failures fall to the outer catch.
            params.swig().delete()
        }
    } catch (e: Throwable) {
        Log.e("addTorrentFile failed", e)
        "Couldn't read this .torrent file — it may be damaged."
    }
}
