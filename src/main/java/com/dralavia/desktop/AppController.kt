package com.dralavia.desktop

import androidx.compose.ui.window.Notification
import com.dralavia.desktop.engine.EngineEvent
import com.dralavia.desktop.engine.SessionInfo
import com.dralavia.desktop.engine.TorrentEngine
import com.dralavia.desktop.engine.TorrentItem
import com.dralavia.desktop.engine.TorrentStatus
import com.dralavia.desktop.platform.Platform
import com.dralavia.desktop.update.UpdateInfo
import com.dralavia.desktop.update.UpdateState
import com.dralavia.desktop.update.Updater
import com.dralavia.desktop.util.Log
import java.io.File
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/** UI-level state and coordination; engine + settings are the sources of truth. */
class AppController(
    val settings: SettingsStore,
    val engine: TorrentEngine,
) {
    // SupervisorJob: a crash in one action handler doesn't cancel sibling work; the
    // handler logs the failure instead of letting it kill the scope silently.
    /**
     * Runs on the Main dispatcher. Blocking platform and file calls are moved to Dispatchers.IO
     * with withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppControllerExceptionHandler(CoroutineExceptionHandler, this))

    val torrents: StateFlow<List<TorrentItem>> = engine.torrents
    val session: StateFlow<SessionInfo> = engine.session

    private val _selected = MutableStateFlow<String?>(null)
    val selected = _selected.asStateFlow()

    private val _filter = MutableStateFlow(Filter.ALL)
    val filter = _filter.asStateFlow()

    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()

    // Pending add-dialog requests: magnet URI or loaded .torrent.
    internal val _addQueue = MutableStateFlow<List<AddRequest>>(emptyList())
    val addQueue = _addQueue.asStateFlow()

    // Toasts: plain message or message + action (e.g. "Set as default").
    internal val _notices = MutableSharedFlow<Notice>(extraBufferCapacity = 16)
    val notices = _notices.asSharedFlow()

    // One-shot request to bring the window forward.
    private val _showWindow = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val showWindow = _showWindow.asSharedFlow()

    // Completion events (torrent name).
    internal val _finished = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val finished = _finished.asSharedFlow()
    val trayNotices = finished.map { Notification("Download complete", it) }
    private var lastClipboardMagnet: String? = null

    // ── First-launch safe mode / crash recovery ──────────────────────────────

    val safety: CrashGuard.Level = CrashGuard.level
    /** Torrents parked by first-launch/crash safe mode, awaiting the user's OK. */
    val heldCount: StateFlow<Int> = engine.heldCount

    /**
     * The banner starts visible whenever CrashGuard reports any level other than NORMAL.
     */
    private val _safeBannerVisible = MutableStateFlow(CrashGuard.level != CrashGuard.Level.NORMAL)
    val safeBannerVisible = _safeBannerVisible.asStateFlow()

    fun dismissSafeBanner() { _safeBannerVisible.value = false }

    /** Resume everything now. */
    fun resumeAllFromSafeMode() {
        engine.resumeAll()
        _safeBannerVisible.value = false
        notify("All torrents resumed.")
    }

    /** Bring the held torrents back, paused. */
    fun loadHeldTorrents() {
        engine.loadHeldTorrents()
        _safeBannerVisible.value = false
        notify("Your torrents are back, paused. Resume the ones you want.")
    }

    // ── Magnet handling ──────────────────────────────────────────────────────

    private val _magnetStatus = MutableStateFlow(Platform.MagnetStatus.UNAVAILABLE)
    val magnetStatus = _magnetStatus.asStateFlow()

    private fun setUpMagnetHandling() {
        scope.launch {
            val status = withContext(Dispatchers.IO) { setUpMagnetHandlingStatus() }
            _magnetStatus.value = status
            Log.i("Magnet links: $status")
            if (status == Platform.MagnetStatus.OTHER_APP && !settings.current.magnetPromptShown) {
                // The flag is saved before the 3 s delay, so the prompt counts as shown even if
                // the app exits during the wait.
                settings.update { it.copy(magnetPromptShown = true) } // asked once, ever
                delay(3_000)
                notify(
                    "Magnet links currently open in another app.", "Use DralaViaDesk",
                ) { makeDefaultMagnetHandler() }
            }
        }
    }

    /** Register as the default magnet handler and re-read the status. On Windows
     * the user finishes the choice in the system settings. */
    fun makeDefaultMagnetHandler() {
        scope.launch {
            val done = withContext(Dispatchers.IO) { makeDefaultMagnetHandlerDone() }
            // The status is re-read whether or not registration reported success, because on
            // Windows the choice is completed outside the app.
            _magnetStatus.value = withContext(Dispatchers.IO) { Platform.magnetStatus() }
            if (done) notify("Magnet links will now open in DralaViaDesk.")
            else if (AppPaths.isWindows()) notify("Choose DralaViaDesk for MAGNET in the Windows settings that just opened.")
            else notify("Couldn't change the default app for magnet links.")
        }
    }

    /** Re-read handler registration (e.g. after returning from the Windows chooser). */
    fun refreshMagnetStatus() {
        scope.launch { _magnetStatus.value = withContext(Dispatchers.IO) { Platform.magnetStatus() } }
    }

    // ── Updates ──────────────────────────────────────────────────────────────

    internal val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val update = _update.asStateFlow()
    private val _updateDismissed = MutableStateFlow(false)
    val updateDismissed = _updateDismissed.asStateFlow()

    // Raised when a downloaded installer is ready; the app should quit so it can run.
    private val _quitRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val quitRequests = _quitRequests.asSharedFlow()
    val events: Flow<AppEvent> = quitRequests.map { AppEvent.RequestExit }
    @Volatile private var pendingInstall: Pair<File, String>? = null  // installer to launch, version

    init {
        scope.launch {
            engine.events.collect { e: EngineEvent ->
                when (e) {
                    is EngineEvent.MagnetResolved -> if (settings.current.notifyOnComplete) notify(
                        "Magnet resolved — now downloading:\n${e.name}",
                        "Show", { _showWindow.tryEmit(Unit); _selected.value = e.hash },
                    )
                    is EngineEvent.Finished -> {
                        if (settings.current.notifyOnComplete) {
                            _finished.tryEmit(e.name)
                            notify(
                                "Completed: ${e.name}",
                                "Show in folder",
                                { scope.launch { engine.contentPath(e.hash)?.let { Platform.revealInFolder(it) } } },
                            )
                        }
                    }
                    is EngineEvent.Error -> notify("Error: ${e.message}")
                    is EngineEvent.Info -> notify(e.message)
                }
            }
        }
        scope.launch {
            // Every emitted settings value is pushed to the engine in full.
            settings.state.collect { s -> engine.applySettings(s) }
        }
        setUpMagnetHandling()
        scope.launch {
            // Check for updates 8s after launch (unless opted out), then every 24h.
            delay(8_000)
            // autoCheckUpdates is re-read on every cycle, so toggling it takes effect at the next
            // tick. 24 h = 86,400,000 ms.
            while (true) {
                if (settings.current.autoCheckUpdates) checkForUpdates(false)
                delay(24 * 60 * 60 * 1000L)
            }
        }
    }

    /** Check for a newer release. [manual] shows up-to-date/failure notices and
     * ignores the skipped-version preference. Silent failures on auto-checks. */
    fun checkForUpdates(manual: Boolean) {
        // Store builds are updated by the store: the check is a no-op there.
        if (AppInfo.isStoreBuild()) return
        val s = _update.value
        // Checking is set synchronously on the caller's thread before launching. A second call
        // made before the first finishes therefore returns here instead of starting a parallel
        // check.
        if (s is UpdateState.Checking || s is UpdateState.Downloading) return
        _update.value = UpdateState.Checking
        scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { Updater.fetchUpdateInfo() } }
            result.onSuccess { info ->
                _update.value = when {
                    info == null -> UpdateState.UpToDate
                    // A skipped version is hidden only on automatic checks, and never when the
                    // update is mandatory.
                    !manual && !info.isMandatory && info.version == settings.current.skippedVersion ->
                        UpdateState.UpToDate
                    else -> {
                        // A manual check re-shows a banner the user dismissed earlier.
                        if (manual) _updateDismissed.value = false
                        UpdateState.Available(info)
                    }
                }
                if (manual && info == null) notify("You're on the latest version (${AppInfo.VERSION}).")
            }.onFailure { e ->
                Log.w("Update check failed: ${e.message}")
                // Automatic checks fail silently back to Idle. Only manual checks surface Failed.
                _update.value = if (manual)
                    UpdateState.Failed("Couldn't check for updates. Check your internet connection.", null)
                else UpdateState.Idle
                if (manual) notify("Couldn't check for updates right now.")
            }
        }
    }

    /** Download the installer; on Windows prime + quit + launch, elsewhere open the page. */
    fun installUpdate(info: UpdateInfo) {
        // The download-and-install path never runs in a store build.
        if (AppInfo.isStoreBuild()) return
        if (!AppPaths.isWindows()) {
            Platform.openUrl("https://updates.example/torrentxdesk/releases/latest")
            notify("Opening the download page for DralaViaDesk ${info.version}…")
            return
        }
        // Blocks a second concurrent download. The Downloading state is set before the launch for
        // the same reason.
        if (_update.value is UpdateState.Downloading) return
        _update.value = UpdateState.Downloading(info, 0f)
        scope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    Updater.downloadUpdate(info) { p ->
                        _update.value = UpdateState.Downloading(info, p)
                    }
                }
            }.onSuccess { installer ->
                pendingInstall = installer to info.version
                _quitRequests.tryEmit(Unit)
            }.onFailure { e ->
                Log.e("Update download failed", e)
                _update.value = UpdateState.Failed(e.message ?: "Download failed", info)
            }
        }
    }

    /**
     * Only hides the banner. The update state stays Available.
     */
    fun dismissUpdate() { _updateDismissed.value = true }
    fun skipUpdate(info: UpdateInfo) {
        settings.update { it.copy(skippedVersion = info.version) }
        _update.value = UpdateState.Idle
    }

    fun select(hash: String?) { _selected.value = hash }
    fun setFilter(f: Filter) { _filter.value = f }
    fun setQuery(q: String) { _query.value = q }

    fun notify(message: String, actionLabel: String? = null, action: (() -> Unit)? = null) {
        _notices.tryEmit(Notice(message, actionLabel, action))
    }

    // ── Add flow ─────────────────────────────────────────────────────────────

    /** Entry point for user input: magnet links, info hashes, torrent URLs and file paths. */
    fun handleInput(raw: String) {
        // Strip whitespace first and then quotes, so a pasted path like ` "C:\a b.torrent" `
        // reduces to the bare path. Spaces inside the quotes are kept.
        val s = raw.trim().trim('"')
        if (s.isEmpty()) return
        when {
            s.startsWith("magnet:", ignoreCase = true) -> enqueueMagnet(s)
            // A 40-character hex string is taken as a bare info hash and wrapped into a magnet
            // URI.
            s.matches(Regex("^[0-9a-fA-F]{40}$")) -> enqueueMagnet("magnet:?xt=urn:btih:$s")
            // A 32-character string of A–Z and 2–7 is the base32 form of the same 20-byte hash (20
            // × 8 / 5 = 32). Only upper case matches.
            s.matches(Regex("^[A-Z2-7]{32}$")) -> enqueueMagnet("magnet:?xt=urn:btih:$s")
            s.startsWith("http://", true) || s.startsWith("https://", true) -> downloadTorrentUrl(s)
            // A malformed file: URI gives null here and is dropped without any notice.
            s.startsWith("file:", ignoreCase = true) -> runCatching { File(URI(s)) }.getOrNull()?.let { enqueueTorrentFile(it, isTemp = false) }
            File(s).isFile -> enqueueTorrentFile(File(s), isTemp = false)
            else -> notify("Not a torrent or magnet link: ${s.take(60)}")
        }
        // Runs for every input, rejected ones included, so the window comes forward and the
        // resulting notice is visible.
        _showWindow.tryEmit(Unit)
    }

    /**
     * Each entry is handled independently, and each one brings the window forward.
     */
    fun handleInputs(list: List<String>) = list.forEach(::handleInput)

    /** Bring the window forward. */
    fun requestShowWindow() { _showWindow.tryEmit(Unit) }

    /** "Paste magnet link" button: prefill from the clipboard when it holds one,
     * else blank. */
    fun openAddMagnetDialog() {
        val clip = Platform.clipboardText()?.trim()
        val prefill = if (clip != null && clip.startsWith("magnet:", ignoreCase = true)) clip else ""
        _addQueue.update { it + AddRequest.Magnet(prefill) }
    }

    private fun enqueueMagnet(uri: String) {
        if (!settings.current.askWhereToSave) {
            scope.launch {
                val s = settings.current
                // addMagnet returns an error message or null. notify returns Unit, which is
                // non-null, so the "Added" notice only follows a null result.
                engine.addMagnet(uri, s.downloadDir, startPaused = false, sequential = s.sequentialByDefault)
                    ?.let(::notify)
                    ?: notify("Added: ${magnetName(uri) ?: "magnet link"}")
            }
        } else {
            _addQueue.update { it + AddRequest.Magnet(uri) }
        }
    }

    private fun enqueueTorrentFile(file: File, isTemp: Boolean) {
        scope.launch {
            val preview = withContext(Dispatchers.IO) {
                runCatching {
                    // Reject oversized payloads before reading them into memory — a .torrent is KBs.
                    require(file.length() in 1..MAX_TORRENT_FILE_BYTES) { "invalid size" }
                    engine.previewTorrentFile(file)
                }
            }.getOrElse {
                notify("Couldn't read ${file.name} — it isn't a valid .torrent file.")
                // Temp files come from downloadTorrentUrl. They are deleted on every path that
                // doesn't hand them to the add queue.
                if (isTemp) file.delete()
                return@launch
            }
            if (!settings.current.askWhereToSave) {
                val s = settings.current
                engine.addTorrentFile(file, s.downloadDir, startPaused = false, sequential = s.sequentialByDefault)
                    ?.let(::notify)
                    ?: notify("Added: ${preview.name}")
                if (isTemp) file.delete()
            } else {
                // Once queued, the request owns the temp file. dismissAdd deletes it.
                _addQueue.update { it + AddRequest.TorrentFile(file, preview, isTemp) }
            }
        }
    }

    private fun downloadTorrentUrl(url: String) {
        scope.launch {
            notify("Downloading torrent from link…")
            withContext(Dispatchers.IO) { downloadTorrentFile(url) }
                .onSuccess { path ->
                    if (path.startsWith("magnet:")) enqueueMagnet(path)  // link redirected to a magnet
                    else enqueueTorrentFile(File(path), isTemp = true)
                }
                .onFailure { e ->
                    Log.w("download torrent url failed: ${e.message}")
                    notify("Couldn't download a torrent from that link.")
                }
        }
    }

    /** Offer to add a new magnet link found in the clipboard. Requires the watch setting. */
    fun checkClipboard() {
        if (!settings.current.watchClipboard) return
        val text = Platform.clipboardText()?.trim() ?: return
        // The same clipboard text is offered at most once in a row. It is recorded before the
        // queue check, so a magnet skipped because it was queued is not offered again later
        // either.
        if (!text.startsWith("magnet:?", ignoreCase = true) || text == lastClipboardMagnet) return
        lastClipboardMagnet = text
        // Don't re-nag for a magnet that's already waiting in the queue.
        if (_addQueue.value.any { (it as? AddRequest.Magnet)?.uri == text }) return
        val name = magnetName(text) ?: "unnamed"
        notify("Magnet link found in clipboard: $name", "Add") { handleInput(text) }
    }

    fun dismissAdd(request: AddRequest) {
        // Identity comparison removes only this exact request, even if another queued request
        // compares equal to it.
        _addQueue.update { it.filterNot { q -> q === request } }
        (request as? AddRequest.TorrentFile)?.let { if (it.isTemp) it.file.delete() }
    }

    fun confirmAdd(
        request: AddRequest, magnetUri: String?, saveDir: String,
        startPaused: Boolean, sequential: Boolean, selectedFiles: List<Boolean>?,
    ) {
        // On error the request stays queued, with its temp file, so the dialog can be retried.
        scope.launch { confirmAdd(this@AppController, request, magnetUri, saveDir, startPaused, sequential, selectedFiles) }
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    fun togglePause(t: TorrentItem) {
        // Completed and queued torrents are treated as resumable, so the toggle resumes them
        // instead of pausing.
        if (t.isPaused || t.status == TorrentStatus.COMPLETED || t.status == TorrentStatus.QUEUED)
            engine.resume(t.hash) else engine.pause(t.hash)
    }

    fun remove(hash: String, deleteFiles: Boolean) {
        // Clear the selection before removing, so the UI never selects a hash the engine no longer
        // has.
        if (_selected.value == hash) _selected.value = null
        engine.remove(hash, deleteFiles)
    }

    fun openContent(t: TorrentItem) {
        scope.launch {
            val p = engine.contentPath(t.hash)
            if (p != null && p.exists()) Platform.openFile(p) else notify("Nothing downloaded yet.")
        }
    }

    fun revealContent(t: TorrentItem, fileIndex: Int? = null) {
        scope.launch {
            val target = engine.contentPath(t.hash, fileIndex)?.takeIf { it.exists() }
                ?: File(t.savePath)   // fall back to the save folder
            if (!Platform.revealInFolder(target)) notify("Folder not found: ${target.absolutePath}")
        }
    }

    fun openFile(t: TorrentItem, fileIndex: Int) {
        scope.launch {
            val p = engine.contentPath(t.hash, fileIndex)
            if (p != null && p.exists()) Platform.openFile(p)
            else notify("This file hasn't started downloading yet.")
        }
    }

    fun play(t: TorrentItem, fileIndex: Int? = null) {
        // Stream the torrent (or one of its files) and hand it to the system player.
        scope.launch { playCoroutine(fileIndex, t) }
    }

    /** "Stop streaming" — back to normal download. */
    fun stopStreaming(t: TorrentItem) {
        engine.stopStreaming(t.hash)
        notify("\"${t.name}\" is back to normal download.")
    }

    fun copyMagnet(t: TorrentItem) {
        engine.magnetLink(t.hash)?.let { Platform.copyToClipboard(it); notify("Magnet link copied") }
    }

    fun shutdown() {
        // Mark a clean exit once the engine has shut down.
        engine.shutdown { CrashGuard.markCleanExit() }
        // Launch the downloaded installer, if any (best effort).
        pendingInstall?.let { (installer, version) ->
            runCatching { Updater.launchInstaller(installer, version) }
                .onFailure { Log.e("Couldn't start installer", it) }
        }
    }

    companion object {
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        internal const val MAX_TORRENT_FILE_BYTES = 20 * 1024 * 1024  // no .torrent is this big
        val VIDEO_EXT = setOf("mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "mpg", "mpeg", "ts", "m2ts", "3gp")
        val AUDIO_EXT = setOf("mp3", "flac", "aac", "ogg", "wav", "m4a", "opus", "wma")
        fun isMedia(name: String): Boolean {
            // With no dot the extension is "", which is never media. "Film.MKV" gives "mkv".
            val ext = name.substringAfterLast('.', "").lowercase()
            return ext in VIDEO_EXT || ext in AUDIO_EXT
        }
        fun magnetName(uri: String): String? = runCatching {
            // Only the first dn= parameter after the first '?' is used. URLDecoder turns '+' into
            // a space, so "dn=My+Film" gives "My Film". A malformed % escape throws and yields
            // null.
            uri.substringAfter('?').split('&').firstOrNull { it.startsWith("dn=") }
                ?.removePrefix("dn=")?.let { URLDecoder.decode(it, Charsets.UTF_8) }
        }.getOrNull()
    }
}
