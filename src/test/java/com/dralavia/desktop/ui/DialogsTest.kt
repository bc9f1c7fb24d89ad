/*
 * Renders the Add and Settings dialogs with the Compose test rule, bound to the shared controller.
 * Requests enter the controller's add queue through handleInput or openAddMagnetDialog. The test
 * waits for a queued request, shows the queue's head the way Main does, and clicks and types
 * through the dialog. It then checks the engine, the settings store or the queue.
 */
package com.dralavia.desktop.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dralavia.desktop.AddRequest
import com.dralavia.desktop.SettingsStore
import com.dralavia.desktop.TestApp
import com.dralavia.desktop.ThemeMode
import com.dralavia.desktop.makeTorrent
import com.dralavia.desktop.waitFor
import com.dralavia.desktop.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The Add, Settings and About dialogs driven as a user does, through the real controller. */
class DialogsTest {
    @get:Rule val rule = createComposeRule()
    private val controller get() = TestApp.controller
    private val scratch get() = File(TestApp.home, "scratch").apply { mkdirs() }

    /** Shows the head of the add queue, as Main does, once a request is waiting. */
    private fun showAddDialog(): AddRequest {
        // setContent runs only once a request is queued, so the dialog has a request to show.
        waitUntil("a queued add") { controller.addQueue.value.isNotEmpty() }
        rule.setContent {
            // Collecting the queue as state makes the dialog follow the queue's head, so it goes
            // away when the request is added or cancelled.
            val queue by controller.addQueue.collectAsState()
            queue.firstOrNull()?.let { AddTorrentDialog(it, controller, queue.size) }
        }
        return controller.addQueue.value.first()
    }

    @Test fun addedTorrentSkipsTheUntickedFileAndRemembersTheFolder() {
        val torrent = makeTorrent(scratch, "picked", mapOf("keep.bin" to 50_000, "skip.mkv" to 60_000))
        val chosen = File(TestApp.home, "chosen")
        controller.handleInput(torrent.path)
        val request = showAddDialog() as AddRequest.TorrentFile
        // The position of skip.mkv among the previewed files, which is also the position of its
        // checkbox.
        val skipped = request.preview.files.indexOfFirst { it.path.endsWith("skip.mkv") }
        // The file rows come first among the checkboxes, in preview order.
        rule.onAllNodes(isToggleable())[skipped].performClick()
        // Replacing the "Save to" text sets the save folder for this add.
        rule.onNodeWithText("Save to").performTextReplacement(chosen.path)
        rule.onNodeWithText("Add").performClick()

        val item = TestApp.engine.waitFor("picked")
        assertEquals(chosen.path, item.savePath)
        val files = runBlocking { TestApp.engine.details(item.hash) }!!.files
        // Exactly one skip.mkv entry is expected, with priority 0.
        assertEquals(listOf(0), files.filter { it.path.endsWith("skip.mkv") }.map { it.priority })
        assertTrue(files.first { it.path.endsWith("keep.bin") }.priority > 0)
        // The chosen folder becomes the default download folder in the settings.
        waitUntil("folder remembered") { TestApp.settings.current.downloadDir == chosen.path }
        assertTrue(controller.addQueue.value.isEmpty())
    }

    @Test fun cancelDropsTheRequestAndDeletesTheDownloadedTorrent() {
        val bytes = makeTorrent(scratch, "fetched", mapOf("x.bin" to 1000)).readBytes()
        // The URL is built from the server's own loopback host address, so it matches the address
        // the server listens on.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/t") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { b -> b.write(bytes) } }
        server.start()
        try {
            controller.handleInput("http://${server.address.address.hostAddress}:${server.address.port}/t")
            val request = showAddDialog() as AddRequest.TorrentFile
            // A linked torrent is downloaded to a temporary file that exists until the request is
            // resolved.
            assertTrue(request.isTemp && request.file.exists())
            rule.onNodeWithText("Cancel").performClick()
            assertFalse(request.file.exists())
            assertTrue(controller.addQueue.value.isEmpty())
        } finally { server.stop(0) }
    }

    @Test fun badMagnetKeepsTheRequestQueuedWithTheEnginesMessage() {
        // Touching notices starts collecting before the refusal is sent.
        TestApp.notices
        controller.openAddMagnetDialog()
        val request = showAddDialog()
        rule.onNodeWithText("Magnet link").performTextReplacement("magnet:?dn=nothing")
        // The name in the link's dn parameter is shown in the dialog.
        rule.onNodeWithText("nothing").assertExists()
        rule.onNodeWithText("Add").performClick()
        waitUntil("refusal") { TestApp.notices.any { it.message == "That doesn't look like a valid magnet link." } }
        // The same request object is still queued after the refusal, and the dialog stays open.
        assertTrue(controller.addQueue.value.any { it === request })
        rule.onNodeWithText("Add").assertExists()
        // Cancel clears the request so it does not stay queued for later tests.
        rule.onNodeWithText("Cancel").performClick()
    }

    @Test fun changedSettingsAreSavedAndSurviveAReload() {
        rule.setContent { SettingsDialog(controller) {} }
        rule.onNodeWithText("Dark").performScrollTo().performClick()
        // The stored value becomes 7, so the trailing letter typed into the field is not kept.
        rule.onNodeWithText("Active downloads").performScrollTo().performTextReplacement("7x")
        rule.waitForIdle()
        assertEquals(ThemeMode.DARK, TestApp.settings.current.theme)
        assertEquals(7, TestApp.settings.current.maxActiveDownloads)
        // A new SettingsStore reads from disk in the scratch home, which shows the changes were
        // saved and not just held in memory.
        val reloaded = SettingsStore().current
        assertEquals(ThemeMode.DARK, reloaded.theme)
        assertEquals(7, reloaded.maxActiveDownloads)
    }

    @Test fun magnetStatusLineShowsTheControllersStatus() {
        // A test JVM is no installed launcher, so the handler can't be set and no button is offered.
        rule.setContent { SettingsDialog(controller) {} }
        rule.onNodeWithText("Opening magnet links can't be set up from this copy of DralaViaDesk.").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Make default").assertDoesNotExist()
    }
}
