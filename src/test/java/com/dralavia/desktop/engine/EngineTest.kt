/*
 * Drives the real TorrentEngine and AppController end to end over libtorrent. Each test builds a
 * torrent with makeTorrent and adds it through the engine or the controller's handleInput. It then
 * polls the engine's torrent list, details() or the controller's add queue until the expected
 * state appears. All tests share one engine, controller and settings store through TestApp, so
 * torrents from earlier tests stay listed and each test uses its own name. Settings that a test
 * changes are put back in finally blocks, and local HttpServer instances serve the torrent links
 * and tracker answers.
 */
package com.dralavia.desktop.engine

import com.dralavia.desktop.AddRequest
import com.dralavia.desktop.AppPaths
import com.dralavia.desktop.TestApp
import com.dralavia.desktop.downloadTorrentFile
import com.dralavia.desktop.freePort
import com.dralavia.desktop.makeTorrent
import com.dralavia.desktop.named
import com.dralavia.desktop.share
import com.dralavia.desktop.startPeer
import com.dralavia.desktop.waitFor
import com.dralavia.desktop.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.libtorrent4j.TorrentInfo

/** The engine's jobs through the real TorrentEngine and AppController over libtorrent. */
class EngineTest {
    /**
     * These are read from the shared fixture on each use, so every test in the class drives the
     * same engine and folders.
     */
    private val engine get() = TestApp.engine
    private val downloads get() = TestApp.downloads
    /**
     * Scratch holds torrent data away from Downloads, so a torrent saved to Downloads finds
     * nothing there and stays incomplete.
     */
    private val scratch get() = File(TestApp.home, "scratch").apply { mkdirs() }

    /** Data already in the save folder: the torrent is checked and complete. */
    private fun seeding(name: String, files: Map<String, Int> = mapOf("a.bin" to 40_000, "b.mkv" to 70_000), tracker: String? = null, v1Only: Boolean = false): TorrentItem {
        // makeTorrent writes the data into Downloads itself, so the added torrent checks as
        // complete. A null result from addTorrentFile means the add was not refused.
        val torrent = makeTorrent(downloads, name, files, tracker, v1Only)
        assertNull(runBlocking { engine.addTorrentFile(torrent, downloads.path) })
        return engine.waitFor(name, "$name complete") { it.isDone }
    }

    /** No data anywhere and no peers: the torrent stays incomplete. */
    private fun missing(name: String, paused: Boolean = false): TorrentItem {
        // The data is written under scratch while the save folder is Downloads, so there is
        // nothing to check. waitFor with no test only waits for the torrent to be listed.
        val torrent = makeTorrent(scratch, name, mapOf("movie.mkv" to 300_000))
        assertNull(runBlocking { engine.addTorrentFile(torrent, downloads.path, startPaused = paused) })
        return engine.waitFor(name)
    }

    @Test fun addedTorrentWithItsDataSeedsUnderItsV1Hash() {
        val item = seeding("seed-me")
        // The item's hash must equal the v1 info hash of this hybrid torrent, read back from the
        // same .torrent file.
        val v1 = TorrentInfo(File(downloads, "seed-me.torrent")).swig().info_hashes().v1.to_hex()
        assertEquals(v1, item.hash)
        assertTrue(item.status in setOf(TorrentStatus.SEEDING, TorrentStatus.COMPLETED))
    }

    @Test fun duplicateAddIsRefused() {
        seeding("twice")
        // A second add of the same file returns the refusal text instead of null.
        assertEquals("This torrent is already in your list.",
            runBlocking { engine.addTorrentFile(File(downloads, "twice.torrent"), downloads.path) })
    }

    @Test fun magnetsAndInfoHashesAreAddedAndBadLinksRefused() {
        // A magnet link without an xt hash is refused with this message.
        assertEquals("That doesn't look like a valid magnet link.",
            runBlocking { engine.addMagnet("magnet:?dn=nothing", downloads.path) })
        val hex = "0123456789abcdef0123456789abcdef01234567"
        // With askWhereToSave off, the controller adds a bare hash directly instead of queuing a
        // dialog. The finally block turns the setting back on because the settings store is
        // shared.
        TestApp.settings.update { it.copy(askWhereToSave = false) }
        try {
            TestApp.controller.handleInput(hex)
            // A 40-character hex hash becomes a torrent under that same hash, waiting for
            // metadata.
            waitUntil("magnet in list") { engine.torrents.value.any { it.hash == hex && it.status == TorrentStatus.METADATA } }
        } finally { TestApp.settings.update { it.copy(askWhereToSave = true) } }
        // With askWhereToSave on again, a 32-character base32 hash is wrapped into a magnet link
        // and queued for the add dialog rather than added.
        TestApp.controller.handleInput("AEAQCRSVPCT6GHICLQPDDXCYRUJSQOJR")
        waitUntil("base32 queued") {
            TestApp.controller.addQueue.value.any { it == AddRequest.Magnet("magnet:?xt=urn:btih:AEAQCRSVPCT6GHICLQPDDXCYRUJSQOJR") }
        }
    }

    @Test fun torrentLinksAreDownloadedAndNonTorrentsRefused() {
        val torrent = makeTorrent(scratch, "linked", mapOf("x.bin" to 1000)).readBytes()
        // Port 0 lets the system choose a free port. Each context answers one case: /t serves the
        // torrent bytes, /hop redirects to /t, /magnet redirects to a magnet link, and /page
        // serves HTML.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/t") { it.sendResponseHeaders(200, torrent.size.toLong()); it.responseBody.use { b -> b.write(torrent) } }
        server.createContext("/hop") { it.responseHeaders.add("Location", "/t"); it.sendResponseHeaders(302, -1); it.close() }
        server.createContext("/magnet") { it.responseHeaders.add("Location", "magnet:?xt=urn:btih:abc"); it.sendResponseHeaders(301, -1); it.close() }
        server.createContext("/page") { val b = "<html/>".toByteArray(); it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.use { o -> o.write(b) } }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // Following the redirect gives the path of a downloaded file whose bytes match the
            // served torrent.
            assertTrue(File(runBlocking { downloadTorrentFile("$base/hop") }.getOrThrow()).readBytes().contentEquals(torrent))
            // A redirect to a magnet link returns the link itself as the result.
            assertEquals("magnet:?xt=urn:btih:abc", runBlocking { downloadTorrentFile("$base/magnet") }.getOrThrow())
            // A page that is not a torrent gives a failed Result.
            assertTrue(runBlocking { downloadTorrentFile("$base/page") }.isFailure)
            // Through the controller, a link is downloaded to a temporary file and queued as a
            // TorrentFile request that previews the torrent named "linked".
            TestApp.controller.handleInput("$base/t")
            waitUntil("link queued") {
                TestApp.controller.addQueue.value.any { it is AddRequest.TorrentFile && it.isTemp && it.preview.name == "linked" }
            }
        } finally { server.stop(0) }
    }

    @Test fun pauseAndResumeOneOrAll() {
        // An incomplete torrent is used so that pause and resume act on an active download.
        val t = missing("pausable")
        engine.pause(t.hash)
        engine.waitFor("pausable", "paused") { it.status == TorrentStatus.PAUSED }
        engine.resume(t.hash)
        engine.waitFor("pausable", "resumed") { !it.isPaused }
        engine.pauseAll()
        engine.waitFor("pausable", "all paused") { it.status == TorrentStatus.PAUSED }
        engine.resumeAll()
        engine.waitFor("pausable", "all resumed") { !it.isPaused }
    }

    @Test fun removeKeepsOrDeletesFilesAndReAddSavesResumeAgain() {
        val t = seeding("removable")
        val resume = File(AppPaths.resumeDir, "${t.hash}.fastresume")
        val data = File(downloads, "removable/a.bin")
        // The resume file must exist first, so that its removal can be observed.
        waitUntil("resume file") { resume.exists() }
        engine.remove(t.hash, deleteFiles = false)
        // Removing without deleting files clears both the list entry and its fastresume file, but
        // leaves the data on disk.
        waitUntil("removed") { engine.named("removable") == null && !resume.exists() }
        assertTrue(data.exists())
        // Re-adding the same .torrent with the same data gives the same hash, so t.hash still
        // names it below.
        seeding("removable")
        waitUntil("resume file after re-add") { resume.exists() }
        engine.remove(t.hash, deleteFiles = true)
        waitUntil("files deleted") { !data.exists() }
    }

    @Test fun recheckFindsMissingData() {
        val t = seeding("recheck")
        // Deleting one of the two files and rechecking drops progress below 1.
        File(downloads, "recheck/b.mkv").delete()
        engine.recheck(t.hash)
        engine.waitFor("recheck", "progress dropped") { it.progress < 1f }
    }

    @Test fun trackersAreAddedAndReannounced() {
        val hits = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every announce is counted, so a reannounce can be detected by a rise in the count.
        server.createContext("/announce") {
            hits.incrementAndGet()
            // A refusing tracker: libtorrent keeps no minimum interval after a failure, so a
            // reannounce goes out at once.
            val b = "d14:failure reason4:nopee".toByteArray()
            it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.use { o -> o.write(b) }
        }
        server.start()
        // libtorrent announces to a loopback tracker only at the path /announce, so the answering one has its own port.
        val answering = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        answering.createContext("/announce") {
            // A bencoded answer with an interval of 1800 and an empty peer list, which counts as a
            // successful announce.
            val b = "d8:intervali1800e5:peers0:e".toByteArray()
            it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.use { o -> o.write(b) }
        }
        answering.start()
        try {
            // v1 only: the v2 announce slots are never used, and must not make a tracker read as
            // working. A listen endpoint of this machine that can't reach loopback may keep the first
            // tracker "Updating", and IPv6 endpoints count a failure on each IPv4 tracker.
            val t = seeding("tracked", v1Only = true)
            val url = "http://127.0.0.1:${server.address.port}/announce"
            val ok = "http://127.0.0.1:${answering.address.port}/announce"
            // freePort closes its socket before returning, so nothing listens here and announces
            // to it fail.
            val closed = "http://127.0.0.1:${freePort()}/announce"
            // The three trackers are destructured in the order added, and the check expects the
            // blank entry to take no slot between them.
            engine.addTrackers(t.hash, listOf(url, " ", ok, closed))
            waitUntil("tracker refused, the next answered, nothing listening on the last") {
                val (refusing, answered, unanswered) = runBlocking { engine.details(t.hash) }!!.trackers
                refusing.url == url && refusing.message == "nope" && refusing.kind != TrackerKind.WORKING &&
                    answered.kind == TrackerKind.WORKING && unanswered.kind in setOf(TrackerKind.NOT_WORKING, TrackerKind.NOT_CONTACTED)
            }
            // Only announces after this snapshot count, and one must arrive within 8 seconds.
            val before = hits.get()
            engine.reannounce(t.hash)
            waitUntil("reannounce", 8_000) { hits.get() > before }
        } finally { server.stop(0); answering.stop(0) }
    }

    @Test fun sequentialAndFilePrioritiesAndDetails() {
        val t = seeding("detailed")
        // Sequential mode is switched on and off, and each change is waited for until the listed
        // item shows it.
        engine.setSequential(t.hash, true)
        engine.waitFor("detailed", "sequential") { it.sequential }
        engine.setSequential(t.hash, false)
        engine.waitFor("detailed", "not sequential") { !it.sequential }
        // Hybrid torrents pad their files: the second file is not at index 1.
        engine.setFilePriority(t.hash, runBlocking { engine.details(t.hash) }!!.files[1].index, 0)
        // Details lists only the two real files. The kept file stays at priority 4 and the skipped
        // one drops to 0.
        waitUntil("file skipped") { runBlocking { engine.details(t.hash) }!!.files.map { it.priority } == listOf(4, 0) }
        engine.setAllFilesPriority(t.hash, 0)
        waitUntil("none selected") { runBlocking { engine.details(t.hash) }!!.files.all { it.priority == 0 } }
        val d = runBlocking { engine.details(t.hash) }!!
        assertEquals("test detailed", d.comment)
        assertEquals(listOf("detailed/a.bin", "detailed/b.mkv"), d.files.map { it.path })
        // A seeded torrent has every piece, so the downloaded count equals the total and every
        // piece flag is set.
        assertTrue(d.numPieces > 0 && d.downloadedPieces == d.numPieces && d.pieces.all { it })
        // The generated magnet link starts with the item's v1 hash.
        assertTrue(d.magnet!!.startsWith("magnet:?xt=urn:btih:${t.hash}"))
    }

    @Test fun moveStorageMovesTheFiles() {
        val t = seeding("movable")
        val target = File(TestApp.home, "moved")
        // Touching notices starts collecting before the move, so the notice the move sends is
        // caught.
        TestApp.notices
        engine.moveStorage(t.hash, target.path)
        engine.waitFor("movable", "moved") { it.savePath == target.path }
        waitUntil("moved notice") { TestApp.notices.any { it.message == "Moved \"movable\"" } }
        // The file is at the new location, and the old folder is gone.
        waitUntil("files moved") { File(target, "movable/a.bin").exists() && !File(downloads, "movable").exists() }
    }

    @Test fun queueUpAndDown() {
        val a = missing("queue-a")
        val b = missing("queue-b")
        // The lower queue position is nearer the front, and the test moves whichever torrent holds
        // it.
        val first = listOf(a, b).minBy { it.queuePosition }
        engine.queueDown(first.hash)
        // After queueDown, its position must pass the other torrent's current position.
        engine.waitFor(first.name, "moved down") { it.queuePosition > engine.named(if (first == a) "queue-b" else "queue-a")!!.queuePosition }
        engine.queueUp(first.hash)
        // queueUp must restore the position recorded before queueDown.
        engine.waitFor(first.name, "moved up") { it.queuePosition == first.queuePosition }
    }

    @Test fun playingStreamsUntilTheFileIsComplete() {
        val t = missing("stream")
        // Playing file 0 of an incomplete torrent turns on both streaming and sequential mode.
        TestApp.controller.play(t, 0)
        engine.waitFor("stream", "streaming") { it.streaming && it.sequential }
        // The data arrives: once the file is complete, streaming ends and sequential goes back off.
        File(scratch, "stream").copyRecursively(File(downloads, "stream"))
        engine.recheck(t.hash)
        engine.waitFor("stream", "stream ended") { it.isDone && !it.streaming && !it.sequential }
    }

    @Test fun seedRatioLimitPausesASeed() {
        seeding("ratio", mapOf("r.bin" to 200_000))
        // With a limit of 0.5 on the 200,000-byte file, the seed pauses once about 100,000 bytes
        // have gone to the peer. A paused complete torrent then reads as COMPLETED.
        TestApp.settings.update { it.copy(seedRatioLimit = 0.5f) }
        // A second libtorrent session on this machine downloads it from the engine.
        val peer = startPeer()
        try {
            // The peer saves into an empty scratch folder, so it must download everything from the
            // engine.
            peer.share(File(downloads, "ratio.torrent"), File(scratch, "peer"))
            engine.waitFor("ratio", "paused at the ratio", 60_000L) { it.ratio >= 0.5f && it.status == TorrentStatus.COMPLETED }
        } finally {
            // The ratio limit is reset and the peer stopped, so later tests in this JVM see no
            // limit and no extra peer.
            TestApp.settings.update { it.copy(seedRatioLimit = 0f) }
            peer.stop()
        }
    }

    companion object {
        /**
         * Touching the controller builds the scratch home, settings, engine and controller before
         * any test runs. An assumption failure from assumeEngine here skips the whole class.
         */
        @BeforeClass @JvmStatic fun start() { TestApp.controller }
    }
}
