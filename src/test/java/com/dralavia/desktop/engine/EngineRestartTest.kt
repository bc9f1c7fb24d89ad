/*
 * Checks which torrents survive an engine restart, and how each CrashGuard level brings them back.
 * Two torrents are added to the shared engine. After each shutdown, a new TorrentEngine is started
 * at the next level, over the same data, resume and session files. NORMAL restores both running,
 * SAFE restores them paused, and RESCUE holds them aside until loadHeldTorrents adds them back.
 * Each restart relies on fastresume files already being on disk, and on the previous engine being
 * shut down first.
 */
package com.dralavia.desktop.engine

import com.dralavia.desktop.AppPaths
import com.dralavia.desktop.CrashGuard
import com.dralavia.desktop.TestApp
import com.dralavia.desktop.makeTorrent
import com.dralavia.desktop.waitFor
import com.dralavia.desktop.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What survives a restart, and how the crash guard's levels bring torrents back. */
class EngineRestartTest {
    /**
     * The old engine is shut down before the new one starts, so its session state and resume data
     * are written and its listen port is released. The new engine uses the same settings and runs
     * at the requested level.
     */
    private fun restart(previous: TorrentEngine, level: CrashGuard.Level): TorrentEngine {
        previous.shutdown()
        return TorrentEngine(TestApp.settings.current).also { it.start(level) }
    }

    @Test fun torrentsComeBackAfterRestartsAtEachLevel() {
        var engine = TestApp.engine
        // The "kept" data is written into Downloads, which is also its save folder, so it checks
        // complete. The "wanted" data lives in a separate folder while it saves to Downloads, so
        // it stays downloading with no peer to fetch from.
        val seed = makeTorrent(TestApp.downloads, "kept", mapOf("k.bin" to 50_000))
        val incomplete = makeTorrent(File(TestApp.home, "elsewhere"), "wanted", mapOf("w.bin" to 50_000))
        assertNull(runBlocking { engine.addTorrentFile(seed, TestApp.downloads.path) })
        assertNull(runBlocking { engine.addTorrentFile(incomplete, TestApp.downloads.path) })
        // The hash is kept so that after the restart the test can prove the same torrent came
        // back.
        val hash = engine.waitFor("kept") { it.isDone }.hash
        engine.waitFor("wanted", "downloading") { it.status == TorrentStatus.DOWNLOADING }
        // Both .fastresume files must exist before the first restart, because they are what the
        // next engine restores from.
        waitUntil("resume files") { AppPaths.resumeDir.listFiles { f -> f.name.endsWith(".fastresume") }!!.size == 2 }

        engine = restart(engine, CrashGuard.Level.NORMAL)
        // A non-empty session state file shows that shutdown wrote it.
        assertTrue(AppPaths.sessionStateFile.length() > 0)
        assertEquals(hash, engine.waitFor("kept") { it.isDone }.hash)
        engine.waitFor("wanted", "running again") { !it.isPaused }

        // SAFE: everything comes back, paused.
        engine = restart(engine, CrashGuard.Level.SAFE)
        engine.waitFor("wanted", "restored paused") { it.status == TorrentStatus.PAUSED }

        // RESCUE: everything is set aside until the user loads it back, paused.
        engine = restart(engine, CrashGuard.Level.RESCUE)
        // Both torrents are held, and none appear in the list until they are loaded back.
        waitUntil("set aside") { engine.heldCount.value == 2 }
        assertTrue(engine.torrents.value.isEmpty())
        engine.loadHeldTorrents()
        engine.waitFor("wanted", "loaded back paused") { it.status == TorrentStatus.PAUSED }
        engine.waitFor("kept")
        assertEquals(0, engine.heldCount.value)
        // Loading the held torrents back also empties the held folder under the resume directory.
        assertFalse(File(AppPaths.resumeDir, "held").listFiles()!!.any())
        engine.shutdown()
    }
}
