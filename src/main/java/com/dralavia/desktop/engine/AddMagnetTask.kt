/*
 * Parses a magnet URI, rejects hashes already in handles, prepares the save directory and start
 * flags, then queues an asynchronous add; any thrown error becomes a user-facing message.
 */
package com.dralavia.desktop.engine

import com.frostwire.jlibtorrent.AddTorrentParams
import com.dralavia.desktop.util.Log
import java.io.File

/** Parses a magnet: URI and asynchronously adds it. Returns an error message, or null on success. */
internal suspend fun TorrentEngine.addMagnetTask(uri: String, saveDir: String, startPaused: Boolean, sequential: Boolean): String? {
    // Held outside try so finally can free the native object.
    var params: AddTorrentParams? = null
    return try {
        params = AddTorrentParams.parseMagnetUri(uri)
        val hash = params.infoHashes.best.toHex()
        return if (handles.containsKey(hash)) "This torrent is already in your list." else {
            File(saveDir).mkdirs()
            params.savePath(saveDir)
            params.flags(startFlags(params.flags(), startPaused, sequential))
            removed.remove(hash)
            sm.swig().async_add_torrent(params.swig())
            Log.i("Adding magnet $hash")
            null
        }
    } catch (e: Throwable) {
        Log.e("addMagnet failed", e)
        "That doesn't look like a valid magnet link."
    } finally {
        // Null when parsing threw, so nothing native needs freeing.
        params?.swig()?.delete()
    }
}
