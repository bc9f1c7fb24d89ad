/*
 * Tests version comparison, the mandatory-update rule, the update check and the download against
 * files in stubs/update-server, served by a local HttpServer. The companion starts the server once
 * for the whole class and points the torrentxdesk.update.url property at it. Every request reads
 * the shared manifest string, so a test can change what latest.json returns and must restore it
 * afterwards.
 */
package com.dralavia.desktop.update

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.dralavia.desktop.AppInfo
import com.dralavia.desktop.TestApp
import com.dralavia.desktop.ui.UpdateBanner
import com.dralavia.desktop.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** Version rules, and the update check and download against the stubs/update-server stand-in. */
class UpdaterTest {
    @get:Rule val rule = createComposeRule()

    companion object {
        private val stand = File("stubs/update-server")
        private lateinit var server: HttpServer
        // Marked @Volatile because the server's handler thread reads this value while test threads
        // replace it.
        @Volatile private var manifest = ""

        /** Serves the stand-in's files on a free port; latest.json is [manifest], its URLs moved to that port. */
        @BeforeClass @JvmStatic fun serve() {
            // Port 0 lets the system pick a free port on loopback, and a backlog of 0 means the
            // system default.
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val base = "http://127.0.0.1:${server.address.port}/"
            manifest = File(stand, "latest.json").readText().replace("http://127.0.0.1:8765/", base)
            server.createContext("/") { ex ->
                val name = ex.requestURI.path.removePrefix("/")
                val body = if (name == "latest.json") manifest.toByteArray() else File(stand, name).takeIf { it.isFile }?.readBytes()
                // A length of -1 tells HttpServer that no body follows, which is what the 404 case
                // needs.
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.write(it) }
                ex.close()
            }
            server.start()
            System.setProperty("torrentxdesk.update.url", base + "latest.json")
        }

        @AfterClass @JvmStatic fun stop() = server.stop(0)
    }

    @Test fun versionsCompareNumericallyPartByPart() {
        // Parts are compared as numbers, so 9 < 10 even though "9" > "10" as text. Missing parts
        // count as zero, and a leading "v" is ignored.
        assertTrue(Updater.compare("1.0.9", "1.0.10") < 0)
        assertTrue(Updater.compare("1.1", "1.0.99") > 0)
        assertEquals(0, Updater.compare("1.0", "1.0.0"))
        assertEquals(0, Updater.compare("v2.3.1", "2.3.1"))
    }

    @Test fun mandatoryOnlyWhenThisBuildIsBelowMinVersion() {
        val current = AppInfo.currentVersionForUpdates
        assertFalse(UpdateInfo(version = "9.9.9").isMandatory)
        assertFalse(UpdateInfo(version = "9.9.9", minVersion = current).isMandatory)
        // Appending ".1" gives a version one part longer than this build's, so it sorts above it,
        // for example "1.2" against "1.2.1".
        assertTrue(UpdateInfo(version = "9.9.9", minVersion = "$current.1").isMandatory)
    }

    @Test fun manifestNotNewerThanThisBuildIsNoUpdate() {
        val saved = manifest
        // The served version is made equal to this build's, and the finally block restores the
        // manifest for the other tests.
        manifest = saved.replace("\"9.9.9\"", "\"${AppInfo.currentVersionForUpdates}\"")
        try {
            assertNull(Updater.fetchUpdateInfo())
        } finally { manifest = saved }
    }

    @Test fun manualCheckShowsTheBannerForTheStandInRelease() {
        val controller = TestApp.controller
        controller.checkForUpdates(true)
        waitUntil("the update check") { controller.update.value.let { it is UpdateState.Available && it.info.version == "9.9.9" } }
        rule.setContent { UpdateBanner(controller) }
        rule.onNodeWithText("DralaViaDesk 9.9.9 is available").assertIsDisplayed()
        rule.onNodeWithText("Skip").assertIsDisplayed()
    }

    @Test fun downloadChecksSizeAndSha256() {
        val info = Updater.fetchLatest()
        val progress = mutableListOf<Float>()
        val file = Updater.download(info) { progress += it }
        assertEquals(File(stand, "DralaViaDesk-9.9.9.bin").readText(), file.readText())
        assertEquals(1f, progress.last())

        // Only the digest value differs, and it keeps the 64-hex-digit length, so the refusal must
        // come from the checksum itself.
        val bad = info.copy(sha256 = "0".repeat(64))
        try {
            Updater.downloadUpdate(bad) {}
            fail("a checksum mismatch must be refused")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.contains("checksum"))
        }
        // The test expects the file from the first download to be gone after the refused one.
        assertFalse(file.exists())
    }
}
