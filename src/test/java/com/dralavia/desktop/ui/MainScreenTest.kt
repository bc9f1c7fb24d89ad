/*
 * Drives the main screen with the Compose test rule, bound to the shared controller and engine.
 * Torrents are added through the engine, and the test waits for rows that carry the expected texts
 * before clicking buttons, filters, tabs and dialogs. One test opens a real window with the
 * shortcut key handler and types with an AWT Robot, to show where Space goes. Later tests build a
 * second controller after writing the crash marker, to show the safe-mode banner. The last tests
 * check Filter, peerFlags and Format directly on built values.
 */
package com.dralavia.desktop.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dralavia.desktop.AppController
import com.dralavia.desktop.AppPaths
import com.dralavia.desktop.CrashGuard
import com.dralavia.desktop.Filter
import com.dralavia.desktop.ShortcutKeyHandler
import com.dralavia.desktop.TestApp
import com.dralavia.desktop.engine.PeerEntry
import com.dralavia.desktop.engine.PeerFlags
import com.dralavia.desktop.engine.PeerSource
import com.dralavia.desktop.engine.TorrentItem
import com.dralavia.desktop.engine.TorrentStatus
import com.dralavia.desktop.makeTorrent
import com.dralavia.desktop.named
import com.dralavia.desktop.runOnUi
import com.dralavia.desktop.waitFor
import com.dralavia.desktop.waitUntil
import com.dralavia.desktop.util.Format
import java.awt.Robot
import java.awt.event.InputEvent.BUTTON1_DOWN_MASK
import java.awt.event.KeyEvent.VK_O
import java.awt.event.KeyEvent.VK_SPACE
import java.awt.event.KeyEvent.VK_V
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The main screen driven as a user does, through the real controller and engine. */
class MainScreenTest {
    @get:Rule val rule = createComposeRule()
    private val engine get() = TestApp.engine
    /**
     * The seeds folder holds the torrent data and is also the default save folder, so torrents
     * added with the defaults check complete.
     */
    private val scratch get() = File(TestApp.home, "seeds").apply { mkdirs() }

    /** Makes a torrent whose data is in [scratch], adds it saving to [saveDir] and waits for the engine to list it. */
    private fun add(name: String, paused: Boolean = false, tracker: String? = null, saveDir: File = scratch): TorrentItem {
        // The data always goes into scratch. Saving elsewhere leaves the torrent downloading with
        // nothing found.
        val file = makeTorrent(scratch, name, mapOf("a.bin" to 40_000, "b.bin" to 70_000), tracker)
        assertNull(runBlocking { engine.addTorrentFile(file, saveDir.path, startPaused = paused) })
        return engine.waitFor(name)
    }

    private fun show(controller: AppController = TestApp.controller) = rule.setContent { MainScreen(controller, {}, {}, {}) }
    /**
     * Builds a matcher for one node carrying the name and every given text, starting from
     * hasText(name) and adding each text with and.
     */
    private fun row(name: String, vararg texts: String) = texts.fold(hasText(name)) { m, t -> m and hasText(t) }
    /**
     * Finds a control by its content description inside the row whose text includes the name.
     */
    private fun inRow(name: String, label: String) = rule.onNode(hasContentDescription(label) and hasAnyAncestor(hasText(name)))
    /**
     * Both helpers poll the rendered tree for up to 20 seconds.
     */
    private fun waitShown(matcher: SemanticsMatcher) = rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(matcher: SemanticsMatcher) = rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    @Test fun rowAppearsAfterAnAdd() {
        show()
        add("appears")
        waitShown(row("appears"))
    }

    @Test fun pauseAndResumeToggleTheStatus() {
        show()
        // With no data and no peers it stays downloading; a paused complete torrent reads "Completed".
        add("toggled", saveDir = File(TestApp.home, "empty"))
        waitShown(row("toggled", "Downloading"))
        // The row's button reads "Pause" while the torrent runs and "Resume" once it is paused.
        inRow("toggled", "Pause").performClick()
        waitShown(row("toggled", "Paused"))
        inRow("toggled", "Resume").performClick()
        waitShown(row("toggled", "Downloading"))
    }

    @Test fun removeDialogRemovesAndKeepsTheFiles() {
        show()
        add("removed")
        waitShown(row("removed"))
        inRow("removed", "More").performClick()
        rule.onNodeWithText("Remove…").performClick()
        // "Remove…" opens the dialog and "Remove" confirms it. The defaults keep the files, as the
        // check below shows.
        rule.onNodeWithText("Remove").performClick()
        waitUntil("removed from the engine") { engine.named("removed") == null }
        waitGone(hasText("removed"))
        assertTrue(File(scratch, "removed/a.bin").exists())
    }

    @Test fun filterAndSearchHideARow() {
        show()
        add("filtered")
        waitShown(row("filtered"))
        // The filter chips read "Paused (" or "All (" followed by a count. This torrent is
        // complete, so the Paused filter hides it.
        rule.onNode(hasText("Paused (", substring = true)).performClick()
        waitGone(hasText("filtered"))
        rule.onNode(hasText("All (", substring = true)).performClick()
        waitShown(row("filtered"))
        rule.onNode(hasText("Search torrents")).performTextInput("no such name")
        waitGone(hasText("filtered"))
        // The query lives in the shared controller, so it is cleared for later tests.
        TestApp.controller.setQuery("")
    }

    /** In a window with Main.kt's key handler, typed on the keyboard as a user types. */
    @OptIn(ExperimentalComposeUiApi::class)
    @Test fun spaceTypesIntoTheSearchFieldTogglesAClickedRowAndPressesADialogCheckbox() {
        val controller = TestApp.controller
        // Saving to an empty folder keeps the torrent downloading, so a Space that pauses it can
        // be seen.
        val t = add("spaced", saveDir = File(TestApp.home, "empty"))
        controller.select(t.hash)
        val settingsShown = mutableStateOf(false)
        // The window is built on the Swing thread through runOnUi, with the same key handler
        // Main.kt uses.
        val window = runOnUi {
            ComposeWindow().apply {
                setContent(onKeyEvent = ShortcutKeyHandler(controller)) {
                    MainScreen(controller, {}, {}, {})
                    if (settingsShown.value) SettingsDialog(controller) {}
                }
                setBounds(0, 0, 1000, 700); isVisible = true
            }
        }
        try {
            val robot = Robot().apply { autoDelay = 50 }
            fun click(x: Int, y: Int) {
                val at = window.contentPane.locationOnScreen
                robot.mouseMove(at.x + x, at.y + y); robot.mousePress(BUTTON1_DOWN_MASK); robot.mouseRelease(BUTTON1_DOWN_MASK)
            }
            fun type(vararg keys: Int) = keys.forEach { robot.keyPress(it); robot.keyRelease(it) }
            // These sleeps give the window time to lay out and settle before the Robot clicks at
            // fixed coordinates.
            Thread.sleep(1500)
            click(754, 38) // the search field, at the right of the toolbar
            type(VK_O, VK_SPACE, VK_V)
            // The query "o v" shows that Space went into the field as text instead of acting on
            // the selected row.
            waitUntil("space typed into the search field") { controller.query.value == "o v" }
            Thread.sleep(1500)
            // The Space typed into the field did not pause the row.
            assertTrue(!engine.named("spaced")!!.isPaused)
            // A click on the row (the only one shown) takes the keyboard from the field: Space toggles it.
            runOnUi { controller.setQuery("spaced") }
            Thread.sleep(500)
            click(200, 160)
            type(VK_SPACE)
            engine.waitFor("spaced", "paused by Space") { it.isPaused }
            // With the row still selected, Space on a focused dialog checkbox presses the checkbox.
            runOnUi { settingsShown.value = true }
            Thread.sleep(1500)
            click(268, 576) // the UPnP checkbox, the last one above the fold
            // The click ticks UPnP, which gives the checkbox keyboard focus for the Space that
            // follows.
            waitUntil("UPnP ticked by the click") { controller.settings.current.upnp }
            type(VK_SPACE)
            waitUntil("UPnP unticked by Space") { !controller.settings.current.upnp }
            Thread.sleep(1500)
            // The Space in the dialog did not toggle the row again, so the torrent is still
            // paused.
            assertTrue(engine.named("spaced")!!.isPaused)
        } finally {
            // The shared controller's query, selection and UPnP setting are reset for later tests.
            runOnUi { window.dispose(); controller.setQuery(""); controller.select(null); controller.settings.update { it.copy(upnp = false) } }
        }
    }

    @Test fun detailsTabsShowTheFilesAndTrackersOfTheTorrent() {
        show()
        // The .invalid host never resolves, so the tracker is only listed and never reached.
        val t = add("detailed", tracker = "http://tracker.test.invalid/announce")
        waitShown(row("detailed"))
        rule.onNode(row("detailed")).performClick()
        rule.onNodeWithText("Files").performClick()
        waitShown(hasText("detailed/b.bin"))
        rule.onNodeWithText("detailed/a.bin").assertExists()
        // The first checkbox is a.bin's: unticking it skips the file in the engine.
        rule.onAllNodes(isToggleable())[0].performClick()
        waitUntil("a.bin skipped") { runBlocking { engine.details(t.hash) }!!.files.first { it.path.endsWith("a.bin") }.priority == 0 }

        rule.onNodeWithText("Trackers").performClick()
        waitShown(hasText("http://tracker.test.invalid/announce"))
        rule.onNode(hasText("Add trackers, one URL per line")).performTextInput("http://second.test.invalid/announce")
        rule.onNodeWithText("Add").performClick()
        waitShown(hasText("http://second.test.invalid/announce"))
        // Clearing the selection keeps the details pane from carrying into later tests.
        TestApp.controller.select(null)
    }

    /** A controller built after an unclean exit, as the next start builds it: CrashGuard says SAFE. */
    private fun safeModeController(): AppController {
        TestApp.controller // the shared one keeps its NORMAL start
        // Writing the running marker makes the next CrashGuard.begin report SAFE, as the assertion
        // checks.
        File(AppPaths.dataDir, "running.marker").writeText("0")
        assertEquals(CrashGuard.Level.SAFE, CrashGuard.begin())
        // The new controller shares the engine but is built after begin, so it shows the safe-mode
        // banner.
        return AppController(TestApp.settings, engine)
    }

    @Test fun safeModeBannerResumesAll() {
        val controller = safeModeController()
        show(controller)
        // The torrent is added paused, as a SAFE restore leaves torrents.
        add("held back", paused = true)
        waitShown(row("held back", "Paused"))
        rule.onNodeWithText("Your torrents were restored paused, in case one of them caused it.").assertExists()
        // The SAFE banner offers Resume all but not the RESCUE action for loading held torrents.
        rule.onNodeWithText("Load them back").assertDoesNotExist()
        rule.onNodeWithText("Resume all").performClick()
        // Resume all clears the paused state from the row, and the banner's button goes away.
        waitGone(row("held back", "Paused"))
        rule.onNodeWithText("Resume all").assertDoesNotExist()
    }

    @Test fun safeModeBannerDismisses() {
        val controller = safeModeController()
        show(controller)
        rule.onNode(hasContentDescription("Dismiss")).performClick()
        rule.onNodeWithText("Resume all").assertDoesNotExist()
        // Dismissing the banner also clears the controller's visibility flag.
        assertTrue(!controller.safeBannerVisible.value)
    }

    // ── Rules ────────────────────────────────────────────────────────────────

    private fun item(status: TorrentStatus, progress: Float = 0.5f) = TorrentItem(
        "h", "n", status, progress, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0f, "/", 0, 0, null,
        hasMetadata = true, sequential = false, queuePosition = 0,
    )

    /**
     * Each filter is mapped to the statuses it must match at progress 0.5. COMPLETED matches none
     * of them at that progress.
     */
    @Test fun filterMatchesPerStatus() {
        val expected = mapOf(
            Filter.DOWNLOADING to setOf(TorrentStatus.DOWNLOADING, TorrentStatus.METADATA, TorrentStatus.CHECKING, TorrentStatus.QUEUED),
            Filter.SEEDING to setOf(TorrentStatus.SEEDING),
            Filter.PAUSED to setOf(TorrentStatus.PAUSED),
            Filter.ERROR to setOf(TorrentStatus.ERROR),
            Filter.COMPLETED to emptySet(),
            Filter.ALL to TorrentStatus.entries.toSet(),
        )
        for ((f, statuses) in expected) {
            // The filter's name is the assertion message, so a failure names the filter that went
            // wrong.
            assertEquals(f.name, statuses, TorrentStatus.entries.filter { f.matches(item(it)) }.toSet())
        }
        // A done torrent counts as completed, never as downloading.
        assertTrue(Filter.COMPLETED.matches(item(TorrentStatus.CHECKING, 1f)))
        assertTrue(!Filter.DOWNLOADING.matches(item(TorrentStatus.CHECKING, 1f)))
    }

    @Test fun peerFlagLetters() {
        fun peer(flags: Int, source: Int) = PeerEntry("1.2.3.4:5", "c", 0, 0, 0f, 0, 0, flags, source)
        // A peer with no flags and no source gives an empty string.
        assertEquals("", peerFlags(peer(0, 0)))
        // Letters are joined by single spaces: three peer flags and two sources give five letters.
        assertEquals("D P E H I", peerFlags(peer(PeerFlags.INTERESTING or PeerFlags.UTP or PeerFlags.RC4, PeerSource.DHT or PeerSource.INCOMING)))
        assertEquals("C S O e T X L", peerFlags(peer(PeerFlags.CHOKED or PeerFlags.SEED or PeerFlags.OUTGOING or PeerFlags.PLAINTEXT_ENCRYPTED,
            PeerSource.TRACKER or PeerSource.PEX or PeerSource.LSD)))
    }

    @Test fun formatFigures() {
        // 1536 gives 1.5 KB with one decimal. 1 shl 20 is 1,048,576 and gives 1.00 MB, and 5 shl
        // 29 is 2,684,354,560, which is 2.5 × 2^30 and gives 2.50 GB, both with two decimals.
        assertEquals(listOf("0 B", "512 B", "1.5 KB", "1.00 MB", "2.50 GB"),
            listOf(0L, 512L, 1536L, 1L shl 20, 5L shl 29).map(Format::bytes))
        assertEquals("1.5 KB/s", Format.speed(1536))
        assertEquals(listOf("∞", "0s", "59s", "1m 1s", "1h 1m", "1d 1h"),
            listOf(-1L, 0L, 59L, 61L, 3660L, 90061L).map(Format::duration))
        // A fraction of 0.456 shows one decimal, while a whole 1 shows as 100% with none.
        assertEquals(listOf("45.6%", "100%"), listOf(0.456f, 1f).map(Format::percent))
        assertEquals("1.50", Format.ratio(1.5f))
    }
}
