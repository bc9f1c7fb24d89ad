package com.dralavia.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.dralavia.desktop.engine.TorrentStatus
import com.dralavia.desktop.platform.Platform
import com.dralavia.desktop.platform.SingleInstance
import com.dralavia.desktop.update.UpdateState
import com.sun.net.httpserver.HttpServer
import java.awt.Frame
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The controller's jobs and rules, through the real controller and engine. */
class ControllerTest {
    private val controller get() = TestApp.controller
    private val notices get() = TestApp.notices

    private fun noticeStarting(text: String): Notice {
        waitUntil("notice \"$text\"") { notices.any { it.message.startsWith(text) } }
        return notices.last { it.message.startsWith(text) }
    }

    private fun serveManifest(version: String): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/latest.json") {
                val b = """{"version":"$version","url":"http://127.0.0.1:1/x.bin"}""".toByteArray()
                it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.use { o -> o.write(b) }
            }
            start()
            System.setProperty("torrentxdesk.update.url", "http://127.0.0.1:${address.port}/latest.json")
        }

    private fun check(manual: Boolean): UpdateState {
        controller.checkForUpdates(manual)
        waitUntil("update check") { controller.update.value !is UpdateState.Checking }
        return controller.update.value
    }

    @Test fun skippedVersionIsHiddenOnlyOnAutomaticChecks() {
        notices
        val server = serveManifest("9.9.9")
        try {
            val info = (check(true) as UpdateState.Available).info
            controller.dismissUpdate()
            assertTrue(controller.updateDismissed.value)
            controller.installUpdate(info) // Linux: the release page opens
            noticeStarting("Opening the download page for DralaViaDesk 9.9.9")
            controller.skipUpdate(info)
            assertEquals("9.9.9", TestApp.settings.current.skippedVersion)
            assertEquals(UpdateState.UpToDate, check(false))
            assertTrue(check(true) is UpdateState.Available)
            assertFalse(controller.updateDismissed.value)
        } finally { server.stop(0) }
    }

    @Test fun manualChecksSayWhenUpToDateOrFailing() {
        notices
        val server = serveManifest(AppInfo.VERSION)
        try {
            assertEquals(UpdateState.UpToDate, check(true))
            noticeStarting("You're on the latest version")
        } finally { server.stop(0) }
        assertTrue(check(true) is UpdateState.Failed)
        noticeStarting("Couldn't check for updates right now.")
        assertEquals(UpdateState.Idle, check(false))
    }

    @Test fun secondLaunchHandsItsArgumentsToTheRunningOne() {
        val received = CopyOnWriteArrayList<List<String>>()
        assertTrue(SingleInstance.acquire(emptyList()) { received.add(it) })
        assertFalse(SingleInstance.acquire(listOf("magnet:?xt=urn:btih:abc", "/tmp/a.torrent")) { })
        waitUntil("handoff") { received == listOf(listOf("magnet:?xt=urn:btih:abc", "/tmp/a.torrent")) }
        SingleInstance.release()
    }

    @Test fun inputsAreRoutedByKind() {
        notices
        val torrent = makeTorrent(TestApp.home, "routed", mapOf("r.bin" to 1000))
        controller.handleInput("  \"${torrent.path}\" ")
        controller.handleInput(torrent.toURI().toString())
        waitUntil("both queued") { controller.addQueue.value.count { it is AddRequest.TorrentFile && !it.isTemp && it.file == torrent } == 2 }
        controller.handleInput("not a link")
        noticeStarting("Not a torrent or magnet link: not a link")
        controller.addQueue.value.forEach(controller::dismissAdd)
        assertTrue(torrent.exists())
    }

    @OptIn(InternalComposeUiApi::class)
    @Test fun keyboardShortcutsActOnTheSelection() {
        fun press(key: Key, ctrl: Boolean = false) =
            runOnUi { KeyEvent(key = key, type = KeyEventType.KeyDown, isCtrlPressed = ctrl).handleShortcut(controller) }
        Platform.copyToClipboard("nothing")
        assertTrue(press(Key.N, ctrl = true))
        waitUntil("empty magnet dialog") { controller.addQueue.value.lastOrNull() == AddRequest.Magnet("") }
        controller.addQueue.value.forEach(controller::dismissAdd)
        assertFalse(press(Key.Delete))

        val torrent = makeTorrent(TestApp.downloads, "keyed", mapOf("k.bin" to 30_000))
        assertEquals(null, runBlocking { TestApp.engine.addTorrentFile(torrent, File(TestApp.home, "empty").path) })
        val item = TestApp.engine.waitFor("keyed")
        controller.select(item.hash)
        assertTrue(press(Key.Spacebar))
        TestApp.engine.waitFor("keyed", "paused") { it.status == TorrentStatus.PAUSED }
        assertTrue(press(Key.Escape))
        assertEquals(null, controller.selected.value)
        controller.select(item.hash)
        assertTrue(press(Key.Delete))
        waitUntil("removed") { TestApp.engine.named("keyed") == null }
    }

    @Test fun droppedTorrentFilesAndMagnetTextAreAdded() {
        notices
        val frame = Frame()
        frame.installDropTarget(controller)
        fun drop(flavor: DataFlavor, data: Any) = frame.dropTarget.drop(object : DropTargetDropEvent(
            frame.dropTarget.dropTargetContext, Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY,
        ) {
            override fun getTransferable() = object : Transferable {
                override fun getTransferDataFlavors() = arrayOf(flavor)
                override fun isDataFlavorSupported(f: DataFlavor) = f == flavor
                override fun getTransferData(f: DataFlavor) = data
            }
        })
        val torrent = makeTorrent(TestApp.home, "dropped", mapOf("d.bin" to 1000))
        drop(DataFlavor.javaFileListFlavor, listOf(torrent, File(TestApp.home, "notes.txt")))
        drop(DataFlavor.stringFlavor, " magnet:?xt=urn:btih:3333333333333333333333333333333333333333\n")
        waitUntil("both queued") {
            controller.addQueue.value.map { (it as? AddRequest.TorrentFile)?.file ?: (it as AddRequest.Magnet).uri } ==
                listOf(torrent, "magnet:?xt=urn:btih:3333333333333333333333333333333333333333")
        }
        drop(DataFlavor.javaFileListFlavor, listOf(File(TestApp.home, "notes.txt")))
        noticeStarting("Drop .torrent files or magnet links here.")
        controller.addQueue.value.forEach(controller::dismissAdd)
    }

    @Test fun clipboardMagnetIsOfferedOnceAndNotWhenQueued() {
        notices
        val magnet = "magnet:?xt=urn:btih:1111111111111111111111111111111111111111&dn=Clip+Board"
        Platform.copyToClipboard(magnet)
        controller.checkClipboard()
        val offer = noticeStarting("Magnet link found in clipboard: Clip Board")
        assertEquals("Add", offer.actionLabel)
        controller.checkClipboard()
        Thread.sleep(300)
        assertEquals(1, notices.count { it.message.startsWith("Magnet link found") })

        val queued = "magnet:?xt=urn:btih:2222222222222222222222222222222222222222"
        runOnUi { controller.handleInput(queued) }
        Platform.copyToClipboard(queued)
        controller.checkClipboard()
        Thread.sleep(300)
        assertEquals(1, notices.count { it.message.startsWith("Magnet link found") })
        runOnUi { offer.action!!() }
        waitUntil("offered magnet queued") { controller.addQueue.value.contains(AddRequest.Magnet(magnet)) }
        controller.addQueue.value.forEach(controller::dismissAdd)
    }

    @Test fun magnetResolvesAndFinishedDownloadRaisesTrayNotice() {
        notices
        val source = File(TestApp.home, "source")
        val magnetTorrent = makeTorrent(source, "resolved", mapOf("m.bin" to 20_000))
        val fileTorrent = makeTorrent(source, "fetched", mapOf("f.bin" to 120_000))
        val hash = org.libtorrent4j.TorrentInfo(magnetTorrent).swig().info_hashes().v1.to_hex()
        val tray = CopyOnWriteArrayList<String>()
        val collecting = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            controller.trayNotices.collect { tray.add("${it.title}|${it.message}") }
        }
        TestApp.settings.update { it.copy(askWhereToSave = false) }
        controller.handleInput("magnet:?xt=urn:btih:$hash&dn=resolved")
        controller.handleInput(fileTorrent.path)
        TestApp.engine.waitFor("fetched", "torrent listed")
        TestApp.engine.waitFor("resolved", "magnet listed") { it.status == TorrentStatus.METADATA }
        val peer = startPeer()
        try {
            peer.share(magnetTorrent, source)
            peer.share(fileTorrent, source)
            noticeStarting("Magnet resolved — now downloading:\nresolved")
            TestApp.engine.waitFor("fetched", "downloaded", 60_000L) { it.isDone }
            val done = noticeStarting("Completed: fetched")
            assertEquals("Show in folder", done.actionLabel)
            waitUntil("tray notice") { "Download complete|fetched" in tray }
            assertTrue(File(TestApp.downloads, "fetched/f.bin").readBytes().contentEquals(File(source, "fetched/f.bin").readBytes()))
        } finally {
            collecting.cancel()
            peer.stop()
            TestApp.settings.update { it.copy(askWhereToSave = true) }
        }
    }
}
