/*
 * Starts the desktop torrent client: it claims the single running instance, buffers files and
 * magnet links handed in by later launches or macOS open events, starts the torrent engine, then
 * builds the Compose application with a tray icon, the main window and its dialogs. Inputs from
 * the command line, drag and drop, the clipboard, the file chooser and second launches all reach
 * the AppController, whose flows drive window visibility, tray and snackbar notices and the add
 * dialog. The pendingArgs buffer and controllerRef are shared between handoff threads and
 * composition. Quitting goes through quit, which ignores repeats, shuts the controller down on its
 * own thread and halts the process if that takes over 15 seconds.
 */
package com.dralavia.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.dralavia.desktop.engine.TorrentEngine
import com.dralavia.desktop.platform.Platform
import com.dralavia.desktop.platform.SingleInstance
import com.dralavia.desktop.ui.AboutDialog
import com.dralavia.desktop.ui.AddTorrentDialog
import com.dralavia.desktop.ui.MainScreen
import com.dralavia.desktop.ui.SettingsDialog
import com.dralavia.desktop.ui.SplashScreen
import com.dralavia.desktop.ui.theme.DralaViaTheme
import com.dralavia.desktop.util.Format
import com.dralavia.desktop.util.Log
import java.awt.Desktop
import java.awt.Frame
import java.awt.SystemTray
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.jetbrains.skiko.Library

/**
 * The single-instance check comes before the engine is built, so a second launch exits without
 * starting an engine. The engine is started before application() opens any window.
 */
fun main(args: Array<String>) {
    // Never let an unexpected thread death kill the process silently.
    Thread.setDefaultUncaughtExceptionHandler { t, e -> Log.e("Uncaught on ${t.name}", e) }
    Log.i("DralaViaDesk ${AppInfo.VERSION} starting (store build: ${AppInfo.isStoreBuild()}), args=${args.toList()}")

    // Inputs from a second launch or a macOS open event can arrive on other threads before
    // composition creates the controller. They are buffered here and drained once by setUpWindow.
    val pendingArgs = CopyOnWriteArrayList<String>()
    // Stays null until composition's remember creates the controller. From then on, deliver routes
    // inputs straight to the controller instead of buffering them.
    var controllerRef: AppController? = null
    // The check and the add hold pendingArgs' lock, which the drain also takes, so nothing is
    // buffered after the drain.
    val deliver: (List<String>) -> Unit = { list ->
        synchronized(pendingArgs) {
            val controller = controllerRef
            // With a controller, the window is brought forward and the whole list is handed over
            // in one handleInputs call. Without one, the list waits in the buffer.
            if (controller != null) {
                // The Swing EDT is a fine UI thread to touch Compose state from.
                SwingUtilities.invokeLater {
                    controller.requestShowWindow()
                    controller.handleInputs(list)
                }
            } else {
                // For example, a second launch passing two magnet links before the window exists
                // leaves both here. Window setup later hands both to the controller and clears the
                // buffer.
                pendingArgs.addAll(list)
            }
        }
    }

    // acquire receives the launch arguments and deliver. A false result makes this process exit
    // with status 0 before settings, the engine or any window exist.
    val isPrimary = SingleInstance.acquire(args.toList(), deliver)
    if (!isPrimary) {
        Log.i("Another DralaViaDesk is running; asked it to show its window (${args.size} argument(s)).")
        exitProcess(0)
    }

    // macOS hands .torrent files / magnet links to a running instance through AppKit events.
    runCatching {
        // Any failure while registering the AppKit handlers is swallowed by runCatching, and
        // startup continues without them.
        if (AppPaths.isMac() && Desktop.isDesktopSupported()) {
            val dt = Desktop.getDesktop()
            if (dt.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                // Each opened file becomes one absolute path. Both handlers go through deliver, so
                // they buffer or forward exactly like second-launch arguments.
                dt.setOpenFileHandler { open -> deliver(open.files.map { it.absolutePath }) }
            }
            if (dt.isSupported(Desktop.Action.APP_OPEN_URI)) {
                dt.setOpenURIHandler { open -> deliver(listOf(open.uri.toString())) }
            }
        }
    }

    // The token from begin is handed to the engine. quit marks a clean exit only after controller
    // shutdown has returned or thrown.
    val safety = CrashGuard.begin()

    val settings = SettingsStore()
    // A failed Skia preload is only logged, and startup carries on.
    runCatching { Library.load() }.onFailure { Log.e("Skia preload failed", it) }

    // The engine is built from the settings value at launch; later edits reach it only through
    // code not in this file.
    val engine = TorrentEngine(settings.current)
    engine.start(safety)

    // Register the .torrent file association in the background.
    thread(name = "file-association", isDaemon = true) { Platform.ensureLinuxTorrentAssociation() }

    application(exitProcessOnExit = true) {
        // remember keeps one controller for the application's lifetime. Publishing it to
        // controllerRef is what makes later deliver calls bypass the buffer.
        val controller = remember { AppController(settings, engine).also { controllerRef = it } }
        val appSettings by settings.state.collectAsState()
        val session by controller.session.collectAsState()

        val trayState = rememberTrayState()
        // Checked once. An exception counts as no tray. Without a tray, no Tray is composed,
        // trayWatch returns at once, and closing the window always exits.
        val trayAvailable = remember { runCatching { SystemTray.isSupported() }.getOrDefault(false) }

        var windowVisible by remember { mutableStateOf(true) }
        // Lets quit ignore repeat requests, such as tray Quit followed by a RequestExit event.
        var quitting by remember { mutableStateOf(false) }
        // Held only in composition, so the "still running" notification appears on the first hide
        // of each run.
        var announcedTray by remember { mutableStateOf(false) }
        var askClose by remember { mutableStateOf(false) }

        // Passes lambdas that read and write Compose state, so quit can work from plain functions
        // and from closeWatch.
        val requestExit = {
            quit(
                controller = controller, app = this, quitting = { quitting }, setQuitting = { quitting = it },
                setVisible = { windowVisible = it },
            )
        }
        val hideToTray = {
            windowVisible = false
            if (!announcedTray) {
                announcedTray = true
                trayState.sendNotification(Notification(
                    "DralaViaDesk is still running",
                    "Downloads continue in the background. Right-click the tray icon and choose Quit to exit."
                ))
            }
        }

        // The tooltip recomposes whenever the session rates change.
        if (trayAvailable) Tray(
            icon = painterResource("icon.png"),
            tooltip = "DralaViaDesk  ↓ ${Format.speed(session.downloadRate)}  ↑ ${Format.speed(session.uploadRate)}",
            state = trayState,
            onAction = { windowVisible = true },
            menu = {
                Item("Show DralaViaDesk") { windowVisible = true }
                Separator()
                Item("Resume all") { engine.resumeAll() }
                Item("Pause all") { engine.pauseAll() }
                Separator()
                Item("Quit DralaViaDesk") { requestExit() }
            }
        )

        LaunchedEffect(Unit) { trayWatch(controller, trayAvailable, trayState) }

        val windowState = rememberWindowState(
            size = DpSize(1280.dp, 820.dp),
            position = WindowPosition(Alignment.Center)
        )

        Window(
            visible = windowVisible,
            onCloseRequest = {
                when {
                    // Order decides the case. With no tray, the app exits. With a tray, closeAsked
                    // false opens the dialog; closeAsked true with closeToTray true hides the
                    // window; closeAsked true with closeToTray false exits.
                    !trayAvailable -> requestExit()
                    !appSettings.closeAsked -> askClose = true
                    appSettings.closeToTray -> hideToTray()
                    else -> requestExit()
                }
            },
            state = windowState,
            title = "DralaViaDesk",
            icon = painterResource("icon.png"),
            onKeyEvent = ShortcutKeyHandler(controller)
        ) {
            // The AWT frame behind this window is used for the drop target, as the file chooser
            // parent and when bringing the window to the front.
            val window = this.window
            // Drag & drop .torrent / magnets, then the launch arguments and Dock "Open" handoffs.
            LaunchedEffect(Unit) { setUpWindow(window, controller, args, pendingArgs) }

            // Drive close decisions from outside the close-request callback.
            LaunchedEffect(Unit) {
                // Receives the application scope because quit needs it to call exitApplication.
                closeWatch(
                    controller = controller, quitting = { quitting }, setQuitting = { quitting = it },
                    setWindowVisible = { windowVisible = it }, app = this@application,
                )
            }
            // A second launch asks us to come to the front.
            LaunchedEffect(Unit) { trayShowWatch(controller, window) { windowVisible = it } }

            DralaViaTheme(appSettings.theme) {
                AppContent(
                    controller = controller,
                    window = window,
                )
                // Choosing with the checkbox ticked saves closeToTray and closeAsked=true, so the
                // next close skips the dialog. Dismissing, or unticking, changes no setting, so
                // the dialog appears again on the next close.
                if (askClose) {
                    CloseChoiceDialog(
                        onDismiss = { askClose = false },
                        onChoice = { keepRunning, remember ->
                            askClose = false
                            if (remember) settings.update { it.copy(closeToTray = keepRunning, closeAsked = true) }
                            if (keepRunning) hideToTray() else requestExit()
                        },
                    )
                }
            }
        }
    }
}

/**
 * Lays out the main screen, the snackbar host and the splash overlay, and shows the add, settings
 * and about dialogs on top of them.
 */
@Composable
private fun AppContent(controller: AppController, window: ComposeWindow) {
    val snackbar = remember { SnackbarHostState() }
    var showSettings by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    // Starts true. SplashScreen's callback clears it, which both runs the exit animation and lets
    // the add dialog appear.
    var showSplash by remember { mutableStateOf(true) }
    // The add dialog renders the front of the pending queue; once the user adds or discards it,
    // the next magnet / shared torrent in the batch is shown.
    val addQueue by controller.addQueue.collectAsState()

    // Each controller notice is turned into a snackbar for as long as this content is composed.
    LaunchedEffect(Unit) { controller.notices.collect(SnackbarNoticeCollector(snackbar)) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            MainScreen(
                controller = controller,
                onOpenTorrentFile = { openTorrentFiles(window, controller) },
                onOpenSettings = { showSettings = true },
                onShowAbout = { showAbout = true },
            )
            // The bottom padding totals 48dp, and the width is capped at 640dp.
            SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp + 32.dp).widthIn(max = 640.dp))

            // Splash sits over the finished UI and animates itself away.
            val exit = fadeOut(tween(450)) +
                scaleOut(tween(450), targetScale = 1.06f)
            // With no enter transition the splash is visible from the first frame. On exit it
            // fades and grows to 1.06x over 450ms.
            AnimatedVisibility(
                visible = showSplash,
                enter = EnterTransition.None,
                exit = exit,
            ) {
                SplashScreen { showSplash = false }
            }
        }
    }

    // Rendered *outside* the splash so a torrent that arrives while it is on screen is never
    // hidden behind it. Only one is ever shown; the rest wait their turn — no stacked windows.
    if (!showSplash) {
        // An empty queue gives null, so no dialog is shown. With three pending requests, the first
        // is shown and queued is 3, a count that includes the one on screen.
        addQueue.firstOrNull()?.let { request ->
            AddTorrentDialog(request = request, controller = controller, queued = addQueue.size)
        }
    }
    if (showSettings) SettingsDialog(controller) { showSettings = false }
    if (showAbout) AboutDialog { showAbout = false }
}

// ---------------------------------------------------------------- helpers

private fun openTorrentFiles(window: Frame, controller: AppController) {
    // Each chosen file goes through handleInput separately. An empty selection does nothing.
    for (file in Platform.chooseTorrentFiles(window)) controller.handleInput(file.absolutePath)
}

/**
 * Returns true when the key is consumed and false to let it reach other handlers. Only key-down
 * events are considered.
 */
internal fun KeyEvent.handleShortcut(controller: AppController): Boolean {
    if (type != KeyEventType.KeyDown) return false
    // Command on macOS, Control elsewhere.
    val mod = isCtrlPressed || isMetaPressed
    return when {
        // The active frame becomes the chooser's parent. If no frame is active, a new, never-shown
        // Frame is used instead.
        mod && key == Key.O -> { val w = Frame.getFrames().firstOrNull { it.isActive } ?: Frame(); openTorrentFiles(w, controller); true }
        mod && key == Key.N -> { controller.openAddMagnetDialog(); true }
        // The clipboard text is trimmed, split into lines, and blank lines are dropped. For
        // example, "magnet:a", a blank line, then "magnet:b" gives two inputs. The key is consumed
        // even when the clipboard is empty.
        mod && key == Key.V -> {
            (Platform.clipboardText()?.trim().orEmpty()).let { text -> if (text.isNotEmpty()) text.lines().filter { it.isNotBlank() }.forEach { controller.handleInput(it) } }
            true
        }
        // Delete needs no modifier. If nothing is selected, or the selection is no longer in the
        // list, it returns false. Removal keeps downloaded files.
        key == Key.Delete -> {
            val hash = controller.selected.value ?: return false
            val t = controller.torrents.value.find { it.hash == hash } ?: return false
            controller.remove(t.hash, deleteFiles = false); controller.notify("Removed \"${t.name}\" (files kept)")
            true
        }
        key == Key.Spacebar -> {
            // A focused text field types the space from the key-typed event and leaves this key-down
            // unconsumed; while one has the keyboard (input method requests set), the key is its own.
            if (awtEventOrNull?.component?.inputMethodRequests != null) return false
            // Toggles pause on the selected torrent. The key is consumed even if the selected hash
            // is no longer in the list.
            val hash = controller.selected.value ?: return false
            controller.torrents.value.find { it.hash == hash }?.let { controller.togglePause(it) }
            true
        }
        // Escape clears the selection and is always consumed.
        key == Key.Escape -> { controller.select(null); true }
        else -> false
    }
}

/** Accept .torrent file drops and dragged magnet-link text anywhere on the window. */
internal fun java.awt.Window.installDropTarget(controller: AppController) {
    // Replaces the window's drop target with one that accepts only copy drops.
    dropTarget = DropTarget(this, DnDConstants.ACTION_COPY, object : DropTargetAdapter() {
        override fun drop(event: DropTargetDropEvent) {
            try {
                event.acceptDrop(DnDConstants.ACTION_COPY)
                val t = event.transferable
                when {
                    // File lists are checked before text, so a drag offering both is treated as
                    // files. Only names ending in .torrent, in any case, pass. Dropping a.TORRENT
                    // and b.txt hands over only a.TORRENT. If nothing matches, a hint notice is
                    // shown instead.
                    t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) -> {
                        @Suppress("UNCHECKED_CAST")
                        val files = t.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                        val torrents = files.filter { it.name.endsWith(".torrent", ignoreCase = true) }
                        if (torrents.isEmpty()) controller.notify("Drop .torrent files or magnet links here.")
                        torrents.forEach { controller.handleInput(it.absolutePath) }
                    }
                    t.isDataFlavorSupported(DataFlavor.stringFlavor) -> {
                        val text = t.getTransferData(DataFlavor.stringFlavor) as String
                        // Each trimmed, non-empty line of dragged text is handed over as its own
                        // input.
                        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { controller.handleInput(it) }
                    }
                }
                // The drop is reported as complete even when neither flavor was offered.
                event.dropComplete(true)
            } catch (e: Exception) {
                // Any failure while reading the transfer data is logged and reported to the drag
                // source as a failed drop.
                Log.e("Drop failed", e); event.dropComplete(false)
            }
        }
    })
}

/** First run on a desktop that hides to the tray: ask once, then offer the choice as a setting. */
@Composable
private fun CloseChoiceDialog(onDismiss: () -> Unit, onChoice: (keepRunning: Boolean, remember: Boolean) -> Unit) {
    var remember by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Close DralaViaDesk?") },
        text = {
            Column {
                Text("You can quit completely, or keep downloading in the background. " +
                    "DralaViaDesk then stays in the system tray (the ^ arrow by the clock).")
                Spacer(Modifier.padding(top = 10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = remember, onCheckedChange = { remember = it })
                    Text("Remember my choice (change it any time in Settings)")
                }
            }
        },
        confirmButton = { Button(onClick = { onChoice(false, remember) }) { Text("Quit") } },
        dismissButton = { OutlinedButton(onClick = { onChoice(true, remember) }) { Text("Keep in tray") } },
    )
}

/** Hooks up the window: drop target, then the launch arguments and anything handed over
 *  before the controller existed. */
private fun windowSetup(
    window: Frame,
    controller: AppController,
    args: Array<String>,
    pendingArgs: CopyOnWriteArrayList<String>,
) {
    // If installing the drop target fails, the failure is logged and the launch arguments are
    // still processed.
    runCatching {
        window.installDropTarget(controller)
    }.onFailure { Log.e("Window setup failed", it) }
    // Launch arguments go in before buffered handoffs, and blank arguments are skipped.
    args.filter { it.isNotBlank() }.forEach { controller.handleInput(it) }
    // Copies and clears the buffer under the same lock that deliver takes, so no handoff is lost
    // between the copy and the clear.
    synchronized(pendingArgs) { if (pendingArgs.isNotEmpty()) { controller.handleInputs(pendingArgs.toList()); pendingArgs.clear() } }
}

/** Turn AppEvents arriving from outside the window into window visibility / exit actions. */
private suspend fun closeWatch(
    controller: AppController,
    quitting: () -> Boolean,
    setQuitting: (Boolean) -> Unit,
    setWindowVisible: (Boolean) -> Unit,
    app: ApplicationScope,
) {
    // Collects for as long as the window's effect lives. Any event other than these two is
    // ignored.
    controller.events.collect { event ->
        when (event) {
            is AppEvent.CloseToTray -> setWindowVisible(false)
            is AppEvent.RequestExit -> quit(
                controller = controller, app = app, quitting = quitting, setQuitting = setQuitting,
                setVisible = setWindowVisible,
            )
            else -> Unit
        }
    }
}

/** A second launch asks us to come to the front. */
private suspend fun trayShowWatch(
    controller: AppController,
    window: Frame,
    setWindowVisible: (Boolean) -> Unit,
) {
    // Each emission shows the window. The mask clears only the ICONIFIED bit. A minimised,
    // maximised frame with state 7 becomes 6, which stays maximised. ORing with NORMAL, which is
    // 0, changes nothing.
    controller.showWindow.collect {
        setWindowVisible(true)
        // AWT failures while raising the window are swallowed, so collection continues.
        runCatching {
            window.isVisible = true
            window.extendedState = (window.extendedState and Frame.ICONIFIED.inv()) or Frame.NORMAL
            window.toFront(); window.requestFocus()
        }
    }
}

/** Shows the controller's tray notices as desktop notifications while the tray is available. */
private suspend fun trayWatch(
    controller: AppController,
    trayAvailable: Boolean,
    trayState: TrayState,
) {
    // Without a tray, the notices flow is not collected here at all.
    if (!trayAvailable) return
    controller.trayNotices.collect { notice ->
        try {
            // A failed notification is logged as a warning, and later notices are still sent.
            trayState.sendNotification(Notification(notice.title, notice.message))
        } catch (t: Throwable) {
            Log.w("Tray notification failed: ${t.message}")
        }
    }
}

/** Runs [quit] for a caller that holds the window's state objects. */
internal fun quitApplication(
    quittingState: MutableState<Boolean>,
    windowVisibleState: MutableState<Boolean>,
    controller: AppController,
    app: ApplicationScope,
) = quit(controller, app, { quittingState.value }, { quittingState.value = it }, { windowVisibleState.value = it })

/**
 * Steps run in a fixed order: guard, hide, mark as quitting, then start the watchdog and the
 * shutdown thread.
 */
private fun quit(
    controller: AppController,
    app: ApplicationScope,
    quitting: () -> Boolean,
    setQuitting: (Boolean) -> Unit,
    setVisible: (Boolean) -> Unit,
) {
    // The first call sets the flag, so any later call returns here.
    if (quitting()) return
    setQuitting(true)
    setVisible(false)
    // Marked before shutdown begins, while the instance lock is released only after shutdown.
    SingleInstance.markQuitting()
    Log.i("Shutting down")

    // The daemon thread does not keep the JVM alive. If shutdown is still running after 15
    // seconds, halt ends the process without running shutdown hooks.
    thread(name = "exit-watchdog", isDaemon = true) {
        Thread.sleep(15_000)
        Log.w("Shutdown took too long; forcing exit")
        Runtime.getRuntime().halt(0)
    }
    // A non-daemon thread, so the JVM stays up until shutdown finishes or the watchdog halts it.
    thread(name = "shutdown") {
        try {
            controller.shutdown()
        } catch (t: Throwable) {
            Log.e("Shutdown error", t)
        }
        // Because exceptions from shutdown are caught, the clean-exit mark and the instance
        // release run even when shutdown throws.
        CrashGuard.markCleanExit()
        SingleInstance.release()
        Log.i("Shutdown complete")
        // exitApplication is called on the Swing event thread. Since application was started with
        // exitProcessOnExit = true, this ends the process.
        SwingUtilities.invokeLater { app.exitApplication() }
    }
}
