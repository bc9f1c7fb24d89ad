package com.dralavia.desktop.engine

import com.frostwire.jlibtorrent.AlertListener
import com.frostwire.jlibtorrent.AnnounceEntry
import com.frostwire.jlibtorrent.LibTorrent
import com.frostwire.jlibtorrent.PeerInfo
import com.frostwire.jlibtorrent.Priority
import com.frostwire.jlibtorrent.SessionHandle
import com.frostwire.jlibtorrent.SessionManager
import com.frostwire.jlibtorrent.SessionParams
import com.frostwire.jlibtorrent.SettingsPack
import com.frostwire.jlibtorrent.Sha1Hash
import com.frostwire.jlibtorrent.Sha256Hash
import com.frostwire.jlibtorrent.TorrentFlags
import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.TorrentInfo
import com.frostwire.jlibtorrent.Vectors
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert
import com.frostwire.jlibtorrent.alerts.Alert
import com.frostwire.jlibtorrent.alerts.AlertType
import com.frostwire.jlibtorrent.alerts.FileErrorAlert
import com.frostwire.jlibtorrent.alerts.ListenFailedAlert
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert
import com.frostwire.jlibtorrent.alerts.StorageMovedFailedAlert
import com.frostwire.jlibtorrent.alerts.TorrentAlert
import com.frostwire.jlibtorrent.alerts.TorrentErrorAlert
import com.frostwire.jlibtorrent.swig.add_torrent_params
import com.frostwire.jlibtorrent.swig.error_code
import com.frostwire.jlibtorrent.swig.peer_info_vector
import com.frostwire.jlibtorrent.swig.settings_pack
import com.frostwire.jlibtorrent.swig.status_flags_t
import com.frostwire.jlibtorrent.swig.torrent_flags_t
import com.frostwire.jlibtorrent.swig.torrent_handle
import com.dralavia.desktop.AppInfo
import com.dralavia.desktop.AppPaths
import com.dralavia.desktop.AppSettings
import com.dralavia.desktop.CrashGuard
import com.dralavia.desktop.EncryptionMode
import com.dralavia.desktop.util.Log
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Headless DralaVia engine. Owns the libtorrent session, polls state into
 * StateFlows, and persists everything needed to resume after a restart.
 *
 * All state changes go through [dispatcher] (a single daemon thread), so
 * callers may invoke actions from any thread.
 */
class TorrentEngine(initialSettings: AppSettings) {

  internal val sm = SessionManager(false)
  /**
   * A daemon thread, so an engine that was never shut down does not keep the JVM alive.
   */
  private val dispatcher = Executors.newSingleThreadExecutor { r ->
    Thread(r, "torrent-engine").apply { isDaemon = true }
  }.asCoroutineDispatcher()
  // Engine actions and alerts must never take the app down
  private val scope = CoroutineScope(SupervisorJob() + dispatcher + EngineExceptionHandler(CoroutineExceptionHandler))

  /** infoHash hex -> handle. */
  internal val handles = ConcurrentHashMap<String, TorrentHandle>()
  /** Removed hashes: late resume saves must not resurrect them. */
  internal val removed: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /** Hashes being restored from disk: their first SAVE_RESUME_DATA must not re-dump the same file. */
  private val restored: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /** Last seen status per hash - only for completion-transition detection. Engine thread only. */
  private val lastStatus = ConcurrentHashMap<String, TorrentStatus>()
  /** Counts resume-data dumps expected during shutdown, so it can wait for them. */
  private val shutdownLatch = AtomicReference<CountDownLatch?>(null)
  /** Hashes whose shutdown dump is still awaited: each counts once, so an earlier request's alert
   *  cannot end the wait before another torrent's dump. */
  private val shutdownPending: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /**
   * Volatile because the alert thread and callers on any thread read these fields.
   */
  @Volatile private var settings = initialSettings
  @Volatile private var started = false

  private val _torrents = MutableStateFlow<List<TorrentItem>>(emptyList())
  val torrents: StateFlow<List<TorrentItem>> = _torrents.asStateFlow()

  private val _session = MutableStateFlow(SessionInfo())
  val session: StateFlow<SessionInfo> = _session.asStateFlow()

  /** One-shot notifications: errors, moves and finished downloads. */
  private val _events = MutableSharedFlow<EngineEvent>(extraBufferCapacity = 64)
  val events: SharedFlow<EngineEvent> = _events.asSharedFlow()

  /** Number of set-aside torrents waiting in the held/ folder. */
  private val _heldCount = MutableStateFlow(0)
  val heldCount: StateFlow<Int> = _heldCount.asStateFlow()

  /**
   * Streaming state: hash -> which file is being played + whether the torrent
   * was sequential before playback (so we know whether to switch it back).
   * Persisted to disk so a crash/restart never strands a torrent in sequential.
   */
  private val streaming = ConcurrentHashMap<String, StreamState>()

  private data class StreamState(val fileIndex: Int, val wasSequential: Boolean)

  /** Set TORRENTXDESK_SPEEDLOG=1 to log transfer speeds on every poll. */
  private val speedLog = System.getenv("TORRENTXDESK_SPEEDLOG") == "1"

  fun start(safety: CrashGuard.Level = CrashGuard.Level.NORMAL): Job = scope.launch {
    // A second start() after a successful one is a no-op.
    if (started) return@launch
    sm.addListener(alertListener)

    // Restore the saved session state first, then apply current settings on top.
    val params = runCatching {
      val f = AppPaths.sessionStateFile
      // A missing or empty state file, or one that fails to read, falls back to default session
      // params.
      if (f.exists() && f.length() > 0) SessionParams(f.readBytes()) else null
    }.getOrNull() ?: SessionParams()
    // Current settings override whatever settings the restored state carried.
    params.setSettings(buildSettingsPack(settings))
    // POSIX disk IO everywhere except Windows.
    if (!AppPaths.isWindows()) params.setPosixDiskIO()

    sm.start(params)
    started = true
    Log.i("Engine started (libtorrent ${LibTorrent.version()})")

    // Loaded before torrents are restored, so the first polls already see which torrents are
    // streaming.
    loadStreaming()
    when (safety) {
      // Restore everything that was live; in safe mode everything comes back paused.
      CrashGuard.Level.NORMAL -> restoreTorrents(AppPaths.resumeDir, forcePaused = false)
      CrashGuard.Level.SAFE -> restoreTorrents(AppPaths.resumeDir, forcePaused = true)
      // Rescue mode: set every torrent aside and start clean. They only come
      // back if the user loads them again.
      CrashGuard.Level.RESCUE -> setTorrentsAside()
    }
    _heldCount.value = heldFiles().size

    launch { runPollLoop() }
    launch { runPeriodicResumeSave() }
  }

  /** Set-aside torrents: resume dumps parked in held/ instead of being restored. */
  private val heldDir: File get() = File(AppPaths.resumeDir, "held")
  private fun heldFiles(): List<File> =
    heldDir.listFiles { f -> f.name.endsWith(".fastresume") }?.toList() ?: emptyList()

  private fun setTorrentsAside() {
    heldDir.mkdirs()
    val files = AppPaths.resumeDir.listFiles { f -> f.name.endsWith(".fastresume") } ?: return
    // A failed rename leaves the file in place. The count logged is the number of files found, not
    // the number moved.
    files.forEach { it.renameTo(File(heldDir, it.name)) }
    Log.w("Rescue mode: set ${files.size} torrent(s) aside in ${heldDir.absolutePath}")
  }

  /** Bring set-aside torrents back (added paused). */
  fun loadHeldTorrents(): Job = scope.launch {
    val files = heldFiles()
    files.forEach { f ->
      val target = File(AppPaths.resumeDir, f.name)
      // If a file of the same name is already in the resume folder, that one is kept and the held
      // copy is deleted. Its name stays in the list, so it is still restored.
      if (!target.exists()) f.renameTo(target) else f.delete()
    }
    // Only the names just brought back are restored, so torrents that are already loaded are not
    // added twice.
    restoreTorrents(AppPaths.resumeDir, forcePaused = true, only = files.map { it.name }.toSet())
    _heldCount.value = heldFiles().size
    Log.i("Loaded ${files.size} set-aside torrent(s) back (paused)")
  }

  /**
   * Save resume data for ALL torrents and wait for it, then stop the session.
   * Must be called once, before exit.
   */
  fun shutdown(onStateSaved: () -> Unit = {}) {
    // Nothing to save, but the callback still runs so the caller's exit path is the same either
    // way.
    if (!started) {
      onStateSaved()
      return
    }
    val t0 = System.currentTimeMillis()
    fun step(what: String) = Log.i("Shutdown: $what (+${System.currentTimeMillis() - t0} ms)")
    runBlocking(dispatcher) {
      try {
        step("on engine thread")
        // Pausing first stops transfers, so the dumps taken next are not overtaken by further
        // progress.
        sm.pause()
        step("session paused")
        val targets = handles.filterValues { it.isValid }
        // One count per valid handle. It reaches zero through the first SAVE_RESUME_DATA or
        // SAVE_RESUME_DATA_FAILED of each hash, or a saveResumeData call that threw.
        val latch = CountDownLatch(targets.size)
        shutdownPending.addAll(targets.keys)
        shutdownLatch.set(latch)
        targets.forEach { (hash, h) ->
          runCatching { h.saveResumeData(TorrentHandle.SAVE_INFO_DICT) }.onFailure { countShutdownDump(hash) }
        }
        // Waiting on the IO pool suspends this coroutine instead of holding the engine thread
        // while the alert thread counts down. After 5 s it carries on with whatever was written.
        val allSaved = withContext(Dispatchers.IO) { awaitAllSaved(latch) }
        step("resume data for ${targets.size} torrent(s) " +
            if (allSaved) "saved" else "TIMED OUT (${latch.count} left)")
        runCatching { atomicWrite(AppPaths.sessionStateFile, sm.saveState()) }
        step("session state saved")
      } catch (e: Throwable) {
        Log.e("Shutdown save failed", e)
      }
      // Everything is on disk - the caller may close its UI before the teardown below.
      runCatching { onStateSaved() }
      runCatching { sm.removeListener(alertListener) }
      // Bounded wait on a daemon thread, so a slow stop() never blocks exit.
      val stopper = Thread({ runCatching { sm.stop() } }, "session-stop").apply { isDaemon = true }
      stopper.start()
      stopper.join(8_000)
      step(if (stopper.isAlive) "session teardown slow; continuing exit" else "session stopped")
      started = false
    }
    // Ends the engine thread. Work launched on the scope after this point cannot run, so shutdown
    // must be the last call.
    dispatcher.close()
  }

  /** Counts [hash]'s shutdown dump once, on whichever of its alerts or failures comes first. */
  private fun countShutdownDump(hash: String) {
    if (shutdownPending.remove(hash)) shutdownLatch.get()?.countDown()
  }

  /** Re-adds torrents from the .fastresume files in [dir]; unreadable files are quarantined. */
  private fun restoreTorrents(dir: File, forcePaused: Boolean, only: Set<String>? = null) {
    val files = dir.listFiles { f ->
      f.name.endsWith(".fastresume") && (only == null || f.name in only)
    } ?: return
    for (file in files) {
      try {
        val bytes = file.readBytes()
        // A bencoded resume file starts with a dictionary ('d'). Empty or other files are
        // quarantined without being parsed.
        if (bytes.isEmpty() || bytes[0] != 'd'.code.toByte()) {
          quarantine(file)
          continue
        }
        val ec = error_code()
        val bv = Vectors.bytes2byte_vector(bytes)
        try {
          val p = add_torrent_params.read_resume_data(bv, ec)
          try {
            if (ec.value() != 0) {
              Log.w("Bad resume file ${file.name}: ${ec.message()}")
              quarantine(file)
              continue
            }
            if (forcePaused) {
              // libtorrent ignores 'paused' while auto-managed is set
              val notAuto = TorrentFlags.AUTO_MANAGED.inv()
              val withPause = p.flags.or_(TorrentFlags.PAUSED)
              val flags = withPause.and_(notAuto)
              p.flags = flags
              // inv(), or_() and and_() each return a new native object, so all three are freed by
              // hand.
              notAuto.delete(); withPause.delete(); flags.delete()
            }
            // The key is the file name minus ".fastresume", which matches the hash because dumps
            // are written as "$hash.fastresume". It is added before the async add so the
            // ADD_TORRENT alert always finds it.
            restored.add(file.name.removeSuffix(".fastresume"))
            sm.swig().async_add_torrent(p)
          } finally {
            p.delete()
          }
        } finally {
          bv.delete()
          ec.delete()
        }
      } catch (e: Throwable) {
        Log.e("Failed to restore ${file.name}", e)
      }
    }
  }

  private fun quarantine(file: File) {
    val bad = File(AppPaths.resumeDir, "corrupt").apply { mkdirs() }
    // The timestamp keeps earlier quarantined copies, and the changed suffix stops the .fastresume
    // filter from picking the file up again.
    file.renameTo(File(bad, "${file.name}.${System.currentTimeMillis()}"))
  }

  /** Reads a .torrent file's metadata for the add dialog's preview. */
  fun previewTorrentFile(file: File): TorrentPreview {
    val ti = TorrentInfo(file)
    try {
      val fs = ti.files()
      return TorrentPreview(
        name = ti.name(),
        totalSize = ti.totalSize(),
        numFiles = fs.numFiles(),
        files = (0 until fs.numFiles())
          .filterNot { fs.padFileAt(it) }
          .map { PreviewFile(it, fs.filePath(it), fs.fileSize(it)) },
        comment = ti.comment()?.takeIf { it.isNotBlank() },
      )
    } finally {
      // TorrentInfo wraps a native object that is freed here, after every field has been copied
      // out.
      ti.swig().delete()
    }
  }

  /** Returns an error message, or null once the add is queued. */
  suspend fun addMagnet(
    uri: String,
    saveDir: String,
    startPaused: Boolean = false,
    sequential: Boolean = false,
  ): String? = withContext(dispatcher) { addMagnetTask(uri, saveDir, startPaused, sequential) }

  /** Returns an error message, or null once the add is queued. */
  suspend fun addTorrentFile(
    file: File,
    saveDir: String,
    startPaused: Boolean = false,
    sequential: Boolean = false,
    selectedFiles: List<Boolean>? = null,
  ): String? = withContext(dispatcher) { addTorrentFileTask(file, saveDir, selectedFiles, startPaused, sequential) }

  /** Start behavior: paused torrents must NOT carry AUTO_MANAGED (libtorrent ignores 'paused' while it's set). */
  internal fun startFlags(base: torrent_flags_t, paused: Boolean, sequential: Boolean): torrent_flags_t {
    var f = base
    // Pausing clears AUTO_MANAGED, and starting sets it, so the queue can't override an explicit
    // choice either way.
    f = if (paused) {
      f.or_(TorrentFlags.PAUSED).and_(TorrentFlags.AUTO_MANAGED.inv())
    } else {
      f.and_(TorrentFlags.PAUSED.inv()).or_(TorrentFlags.AUTO_MANAGED)
    }
    if (sequential) f = f.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD)
    return f
  }

  // ---- per-torrent controls (fire-and-forget onto the engine thread) ----

  private fun withHandle(hash: String, block: (TorrentHandle) -> Unit): Job = scope.launch {
    val h = handles[hash]?.takeIf { it.isValid } ?: return@launch
    try { block(h) } catch (e: Throwable) { Log.e("Torrent op failed for $hash", e) }
  }

  fun pause(hash: String): Job = withHandle(hash) { h ->
    h.unsetFlags(TorrentFlags.AUTO_MANAGED)
    h.pause()
    // persist "paused" state right away
    h.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
  }

  fun resume(hash: String): Job = withHandle(hash) { h ->
    runCatching { h.swig().clear_error() } // also retries a torrent that hit an error
    h.setFlags(TorrentFlags.AUTO_MANAGED)
    h.resume()
  }

  fun remove(hash: String, deleteFiles: Boolean): Job = scope.launch {
    // Only a hash still in handles is removed, so a second remove for the same hash does nothing.
    val h = handles.remove(hash) ?: return@launch
    // Marked before sm.remove, so a resume dump already in flight for this hash is dropped instead
    // of recreating its file.
    removed.add(hash)
    lastStatus.remove(hash)
    if (streaming.remove(hash) != null) saveStreaming()
    try {
      if (deleteFiles) sm.remove(h, SessionHandle.DELETE_FILES) else sm.remove(h)
    } catch (e: Throwable) {
      Log.e("Remove failed", e)
    }
    synchronized(removed) { File(AppPaths.resumeDir, "$hash.fastresume").delete() }
    pollOnce() // refresh the UI
  }

  fun recheck(hash: String): Job = withHandle(hash) { it.forceRecheck() }

  fun reannounce(hash: String): Job = withHandle(hash) { h ->
    h.forceReannounce()
    runCatching { h.forceDHTAnnounce() }
  }

  /**
   * Toggles sequential download and ends any active stream. Turning it OFF
   * also clears the playback piece deadlines and resets the file priorities.
   */
  fun setSequential(hash: String, enabled: Boolean): Job = withHandle(hash) { h ->
    // Manually toggling a stream ends it: the torrent is no longer "streaming".
    if (streaming.remove(hash) != null) saveStreaming()
    if (enabled) {
      h.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
    } else {
      h.unsetFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
      // Turning sequential off CANCELS the feature: deadlines and priorities
      // are reset, otherwise the old priorities just stay in effect.
      resetPlaybackPriorities(h)
    }
    h.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
  }

  // ---- streaming persistence + lifecycle ----

  private val streamingFile get() = File(AppPaths.dataDir, "streaming.properties")

  private fun loadStreaming() {
    val p = java.util.Properties()
    runCatching { if (streamingFile.exists()) streamingFile.inputStream().use { p.load(it) } }
    for ((k, v) in p) {
      val parts = v.toString().split(',')
      // Entries are "fileIndex,wasSequential", e.g. "2,true". Entries without a numeric index are
      // skipped, and a missing second part reads as false.
      val idx = parts.getOrNull(0)?.toIntOrNull() ?: continue
      streaming[k.toString()] = StreamState(idx, parts.getOrNull(1) == "true")
    }
  }

  private fun saveStreaming() {
    val p = java.util.Properties()
    for ((k, s) in streaming) p[k] = "${s.fileIndex},${s.wasSequential}"
    runCatching {
      // An empty map removes the file instead of writing an empty one.
      if (p.isEmpty()) streamingFile.delete()
      else atomicWrite(streamingFile, java.io.ByteArrayOutputStream().also { p.store(it, null) }.toByteArray())
    }
  }

  fun isStreaming(hash: String): Boolean = streaming.containsKey(hash)

  /** Ends streaming for [hash]: restores priorities + the original sequential state. */
  fun stopStreaming(hash: String): Job = withHandle(hash) { h -> endStreaming(hash, h, "by user") }

  private fun endStreaming(hash: String, h: TorrentHandle, reason: String) {
    val state = streaming.remove(hash) ?: return
    saveStreaming()
    // Sequential is only cleared if playback turned it on. A torrent that was already sequential
    // stays so.
    if (!state.wasSequential) h.unsetFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
    resetPlaybackPriorities(h)
    h.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
    Log.i("Streaming ended for $hash ($reason): back to normal download")
  }

  private fun resetPlaybackPriorities(h: TorrentHandle) {
    runCatching { h.clearPieceDeadlines() }
    runCatching {
      val v = h.swig().get_file_priorities2()
      val prios = try { Vectors.int_vector2ints(v) } finally { v.delete() }
      // Writing the current file priorities back also resets the per-piece priorities derived from
      // them, which drops the SEVEN pieces set for playback.
      if (prios.isNotEmpty()) h.prioritizeFiles(Array(prios.size) { Priority.fromSwig(prios[it]) })
    }
  }

  /**
   * Called from the poll loop for streaming torrents: once the torrent is done
   * or the file being played is fully downloaded, streaming mode ends.
   */
  private fun checkStreamingDone(hash: String, h: TorrentHandle, torrentDone: Boolean) {
    val state = streaming[hash] ?: return
    val fileDone = if (torrentDone) true else runCatching {
      val size = withTorrentInfo(h) { ti ->
        ti?.files()?.takeIf { state.fileIndex < it.numFiles() }?.fileSize(state.fileIndex)
      } ?: return
      // At piece granularity a file only reaches its full size once every piece overlapping it is
      // complete.
      val v = h.swig().file_progress(torrent_handle.piece_granularity)
      try {
        state.fileIndex < v.size() && v.get(state.fileIndex) >= size
      } finally {
        v.delete()
      }
    }.getOrDefault(false)
    if (fileDone) endStreaming(hash, h, "file finished")
  }

  /** "Don't Download" is priority 0 (IGNORE). */
  fun setFilePriority(hash: String, fileIndex: Int, priority: Int): Job = withHandle(hash) { h ->
    h.filePriority(fileIndex, Priority.fromSwig(priority))
    h.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
  }

  /** Sets every file of the torrent to [priority]. */
  fun setAllFilesPriority(hash: String, priority: Int): Job = withHandle(hash) { h ->
    val info = h.torrentFile() ?: return@withHandle
    val n = info.numFiles()
    h.prioritizeFiles(Array(n) { Priority.fromSwig(priority) })
    h.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
  }

  fun addTrackers(hash: String, urls: List<String>): Job = withHandle(hash) { h ->
    urls.map { it.trim() }.filter(String::isNotEmpty)
      .forEach { h.addTracker(AnnounceEntry(it)) }
    h.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
    h.forceReannounce()
  }

  /** Asynchronous: completes later via STORAGE_MOVED / STORAGE_MOVED_FAILED alerts. */
  fun moveStorage(hash: String, newPath: String): Job = withHandle(hash) { h ->
    File(newPath).mkdirs()
    h.moveStorage(newPath)
  }

  fun queueUp(hash: String): Job = withHandle(hash) { it.queuePositionUp() }
  fun queueDown(hash: String): Job = withHandle(hash) { it.queuePositionDown() }

  /** Streaming playback: make the torrent sequential and rush the given file's first and last pieces. */
  fun prepareForPlayback(hash: String, fileIndex: Int): Job = withHandle(hash) { h ->
    // Remember how the torrent was BEFORE the stream (only on the first open
    // of this download) so ending the stream restores it.
    if (!streaming.containsKey(hash)) {
      // Read before setFlags below turns sequential on, so wasSequential records the state before
      // playback.
      val flags = h.flags()
      val wasSequential = try { hasFlag(flags, TorrentFlags.SEQUENTIAL_DOWNLOAD) } finally { flags.delete() }
      streaming[hash] = StreamState(fileIndex, wasSequential)
    } else {
      // Switching the played file keeps the original sequential state.
      streaming[hash] = streaming.getValue(hash).copy(fileIndex = fileIndex)
    }
    saveStreaming()
    h.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
    h.setFlags(TorrentFlags.AUTO_MANAGED) // a paused torrent can't download
    h.resume()
    val ti = h.torrentFile() ?: return@withHandle
    val fs = ti.files()
    if (fileIndex !in 0 until fs.numFiles()) return@withHandle
    // A file marked "don't download" could never be played, so it is raised to the default
    // priority.
    if (h.filePriority(fileIndex) == Priority.IGNORE) h.filePriority(fileIndex, Priority.FOUR)

    // Critical pieces: up to 8 at the start of the file and up to 3 at its end
    val size = fs.fileSize(fileIndex)
    // An empty file has no last byte to map to a piece.
    if (size <= 0) return@withHandle
    val first = fs.mapFile(fileIndex, 0, 1).piece()
    val last = fs.mapFile(fileIndex, size - 1, 1).piece()
    // Example: a file spanning pieces 10..40 gives head 10..17 and tail 38..40. That is 11 pieces
    // with deadlines of 500, 600, ... 1500 ms in that order. For a file spanning pieces 10..12,
    // head and tail overlap, and distinct() leaves 3 pieces.
    val head = (first until minOf(first + 8, last + 1))
    val tail = (maxOf(last - 2, first)..last)
    (head + tail).distinct().forEachIndexed { i, piece ->
      h.piecePriority(piece, Priority.SEVEN)
      h.setPieceDeadline(piece, 500 + i * 100)
    }
  }

  fun pauseAll(): Job = scope.launch {
    handles.values.filter { it.isValid }.forEach { h ->
      runCatching { h.unsetFlags(TorrentFlags.AUTO_MANAGED); h.pause() }
    }
  }

  fun resumeAll(): Job = scope.launch {
    handles.values.filter { it.isValid }.forEach { h ->
      runCatching { h.swig().clear_error(); h.setFlags(TorrentFlags.AUTO_MANAGED); h.resume() }
    }
  }

  /** Synchronous call off the engine thread (for clipboard/UI actions). */
  fun magnetLink(hash: String): String? =
    handles[hash]?.takeIf { it.isValid }?.let { runCatching { it.makeMagnetUri() }.getOrNull() }

  /** Absolute path of a file (or the torrent root). */
  suspend fun contentPath(hash: String, fileIndex: Int? = null): File? = withContext(dispatcher) {
    val h = handles[hash]?.takeIf { it.isValid } ?: return@withContext null
    val st = freshStatus(h, TorrentHandle.QUERY_SAVE_PATH)
    val save = try { st.swig().save_path } finally { st.swig().delete() }
    if (save.isNullOrEmpty()) return@withContext null
    val ti = h.torrentFile() ?: return@withContext File(save)
    val storage = ti.files()
    if (fileIndex != null) {
      if (fileIndex !in 0 until storage.numFiles()) return@withContext null
      File(save, storage.filePath(fileIndex))
    } else {
      // A single-file torrent points at the file itself. A multi-file torrent points at its root
      // folder, named after the torrent.
      if (storage.numFiles() == 1) File(save, storage.filePath(0)) else File(save, ti.name())
    }
  }

  /** Index of the largest file in a torrent, e.g. the video for a quick "play best". */
  suspend fun largestFileIndex(hash: String): Int? = withContext(dispatcher) {
    val h = handles[hash]?.takeIf { it.isValid } ?: return@withContext null
    val storage = h.torrentFile()?.files() ?: return@withContext null
    (0 until storage.numFiles()).maxByOrNull { storage.fileSize(it) }
  }

  // ---- settings ----

  fun applySettings(new: AppSettings): Job = scope.launch {
    val old = settings
    settings = new
    if (!started) return@launch
    sm.applySettings(buildSettingsPack(new))
    // Ports changed - rebind the listen sockets
    if (old.listenPort != new.listenPort) runCatching { sm.reopenNetworkSockets() }
  }

  fun pauseSession(): Job = scope.launch { sm.pause() }
  fun resumeSession(): Job = scope.launch { sm.resume() }

  private fun buildSettingsPack(s: AppSettings): SettingsPack {
    val p = SettingsPack()
    // Ports below 1024 are raised to 1024, and anything above 65535 is capped.
    val port = s.listenPort.coerceIn(1024, 65535)
    // Listen on all IPv4 and IPv6 interfaces.
    p.setString(
      settings_pack.string_types.listen_interfaces.swigValue(),
      "0.0.0.0:$port,[::]:$port",
    )
    p.setString(settings_pack.string_types.user_agent.swigValue(), "${AppInfo.NAME}/${AppInfo.VERSION} libtorrent/2.0")

    // KiB to bytes. Negative values become 0, which libtorrent treats as unlimited.
    p.downloadRateLimit(s.downloadLimitKb.coerceAtLeast(0) * 1024)
    p.uploadRateLimit(s.uploadLimitKb.coerceAtLeast(0) * 1024)

    p.activeDownloads(s.maxActiveDownloads.coerceAtLeast(1))
    p.activeSeeds(s.maxActiveSeeds.coerceAtLeast(1))
    // At least 15. Example: 3 downloads + 5 seeds gives 8, raised to 15.
    p.activeLimit((s.maxActiveDownloads + s.maxActiveSeeds).coerceAtLeast(15))
    // Kept between 20 and 5000 connections.
    p.connectionsLimit(s.maxConnections.coerceIn(20, 5000))
    p.maxPeerlistSize(3000)

    p.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), s.upnp)
    // NAT-PMP follows the same switch as UPnP.
    p.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), s.upnp)
    p.setEnableDht(s.dht)
    p.setEnableLsd(s.lsd)
    // The same encryption policy applies to outgoing and incoming connections.
    val pe = when (s.encryption) {
      EncryptionMode.PREFER ->
        settings_pack.enc_policy.pe_enabled
      EncryptionMode.REQUIRE ->
        settings_pack.enc_policy.pe_forced
      EncryptionMode.DISABLE ->
        settings_pack.enc_policy.pe_disabled
    }.swigValue()
    p.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), pe)
    p.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), pe)
    return p
  }

  // ---- alerts -> state ----

  private val alertListener = object : AlertListener {
    override fun types(): IntArray = intArrayOf(
      AlertType.ADD_TORRENT.swig(),
      AlertType.METADATA_RECEIVED.swig(),
      AlertType.TORRENT_FINISHED.swig(),
      AlertType.SAVE_RESUME_DATA.swig(),
      AlertType.SAVE_RESUME_DATA_FAILED.swig(),
      AlertType.TORRENT_ERROR.swig(),
      AlertType.FILE_ERROR.swig(),
      AlertType.STORAGE_MOVED.swig(),
      AlertType.STORAGE_MOVED_FAILED.swig(),
      AlertType.LISTEN_FAILED.swig(),
    )

    // Runs on libtorrent's alert thread; failures are logged, never rethrown.
    override fun alert(alert: Alert<*>) {
      try {
        handleAlert(alert)
      } catch (e: Throwable) {
        Log.e("Alert handling failed: ${alert.type()}", e)
      }
    }
  }

  private fun handleAlert(alert: Alert<*>) {
    when (alert.type()) {
      AlertType.ADD_TORRENT -> {
        val a = alert as AddTorrentAlert
        if (a.error().isError) {
          Log.w("Add failed for ${a.torrentName()}: ${a.error().message()}")
          // tryEmit never blocks the alert thread. Events beyond the 64-slot buffer are dropped.
          _events.tryEmit(EngineEvent.Error("Couldn't add torrent: ${a.error().message()}"))
          return
        }
        // Take the handle from the session via info-hash.
        val hash = a.handle().infoHash().toHex()
        val ih = a.handle().swig().info_hashes()
        val handle = try {
          // Torrents with a v1 hash are found by SHA-1. v2-only torrents are found by their
          // SHA-256 hash.
          if (ih.has_v1()) sm.find(Sha1Hash(ih.v1)) else sm.find(Sha256Hash(ih.v2))
        } finally {
          ih.delete()
        }
        if (handle == null) {
          Log.w("Added torrent $hash not found in session")
          return
        }
        Log.i("Torrent added: ${a.torrentName()} ($hash)")
        handles[hash] = handle
        // Restored from disk: the resume file is fresh, don't re-dump it.
        // New/magnet-derived torrents get a dump under the real info-hash.
        if (!restored.remove(hash)) handle.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
        // Polls right away so the new torrent shows without waiting for the next 1 s tick.
        scope.launch { pollOnce() }
      }

      AlertType.METADATA_RECEIVED, AlertType.TORRENT_FINISHED -> {
        val a = alert as TorrentAlert<*>
        a.handle().saveResumeData(TorrentHandle.SAVE_INFO_DICT)
        // Only a torrent added without metadata (a magnet) receives it later.
        if (alert.type() == AlertType.METADATA_RECEIVED)
          _events.tryEmit(EngineEvent.MagnetResolved(a.handle().infoHash().toHex(), a.torrentName()))
      }

      AlertType.STORAGE_MOVED -> {
        val a = alert as TorrentAlert<*>
        a.handle().saveResumeData(TorrentHandle.SAVE_INFO_DICT) // save_path changed
        _events.tryEmit(EngineEvent.Info("Moved \"${a.torrentName()}\""))
      }

      AlertType.STORAGE_MOVED_FAILED -> {
        val a = alert as StorageMovedFailedAlert
        _events.tryEmit(EngineEvent.Error("Move failed: ${a.error().message()}"))
      }

      AlertType.SAVE_RESUME_DATA -> {
        val a = alert as SaveResumeDataAlert
        val hash = a.handle().infoHash().toHex()
        try {
          // A hash that was removed and then added again is back in handles, so its dumps are
          // written again; only a hash still absent is dropped. The check and the write hold the
          // lock that remove takes to delete the file, so a removed torrent's file stays deleted.
          synchronized(removed) {
            if (hash in removed && !handles.containsKey(hash)) return // a removed torrent - don't resurrect it
            val buf = add_torrent_params.write_resume_data_buf(a.params().swig())
            val bytes = try { Vectors.byte_vector2bytes(buf) } finally { buf.delete() }
            // Atomic write: a torn fastresume file would lose the torrent.
            atomicWrite(File(AppPaths.resumeDir, "$hash.fastresume"), bytes)
          }
        } finally {
          // Counts down on every path, including a skipped or failed write, so the shutdown wait
          // ends after one alert per torrent and never stalls on an error.
          countShutdownDump(hash)
        }
      }

      AlertType.SAVE_RESUME_DATA_FAILED -> {
        // Still counts for the shutdown wait: no dump will come for this torrent.
        countShutdownDump((alert as TorrentAlert<*>).handle().infoHash().toHex())
      }

      AlertType.TORRENT_ERROR -> {
        val a = alert as TorrentErrorAlert
        _events.tryEmit(EngineEvent.Error("${a.torrentName()}: ${a.error().message()}"))
      }

      AlertType.FILE_ERROR -> {
        val a = alert as FileErrorAlert
        _events.tryEmit(EngineEvent.Error("${a.torrentName()}: ${a.error().message()}"))
      }

      AlertType.LISTEN_FAILED -> {
        val a = alert as ListenFailedAlert
        Log.w("Listen failed on ${a.listenInterface()}: ${a.error().message()}")
      }

      else -> {}
    }
  }

  // ---- polling ----

  internal suspend fun pollLoop() {
    while (scope.isActive) {
      // A failed poll is logged, and the loop keeps going.
      runCatching { pollOnce() }.onFailure { Log.e("Poll failed", it) }
      delay(1000)
    }
  }

  /** Periodic resume-data + session-state sync: the safety net behind the shutdown save. */
  internal suspend fun periodicResumeSave() {
    while (scope.isActive) {
      // The delay comes first, so the first periodic save is 60 s after start.
      delay(60_000)
      handles.values.forEach { h ->
        runCatching { if (h.isValid && h.needSaveResumeData()) h.saveResumeData(TorrentHandle.SAVE_INFO_DICT) }
      }
      // Session state too.
      runCatching { atomicWrite(AppPaths.sessionStateFile, sm.saveState()) }
    }
  }

  /** and_() returns a new native object, which must be freed. */
  private fun hasFlag(flags: torrent_flags_t, flag: torrent_flags_t): Boolean {
    val r = flags.and_(flag)
    try {
      return r.nonZero()
    } finally {
      r.delete()
    }
  }

  private inline fun <T> withTorrentInfo(h: TorrentHandle, block: (TorrentInfo?) -> T): T =
    block(h.torrentFile())

  /**
   * Fresh status snapshot; [flags] selects which optional fields libtorrent
   * fills in. The caller must delete the native status.
   */
  private fun freshStatus(h: TorrentHandle, flags: status_flags_t = noStatusFlags): com.frostwire.jlibtorrent.TorrentStatus =
    com.frostwire.jlibtorrent.TorrentStatus(h.swig().status(flags))

  // Optional status fields the 1 Hz poll needs: name and save path.
  private val noStatusFlags = status_flags_t()
  private val pollStatusFlags: status_flags_t =
    TorrentHandle.QUERY_NAME.or_(TorrentHandle.QUERY_SAVE_PATH)

  private fun pollOnce() {
    if (!started) return
    val items = ArrayList<TorrentItem>(handles.size)
    var down = 0L
    var up = 0L
    val ratioLimit = settings.seedRatioLimit

    for ((hash, h) in handles) {
      // Handles that became invalid are dropped here. Iterating a ConcurrentHashMap tolerates
      // removal while iterating.
      if (!h.isValid) {
        handles.remove(hash)
        continue
      }
      // A torrent whose status can't be read is left out of this round's list instead of failing
      // the whole poll.
      val st = try { freshStatus(h, pollStatusFlags) } catch (_: Throwable) { continue }
      try {
        val flags = st.flags()
        val paused = hasFlag(flags, TorrentFlags.PAUSED)
        val auto = hasFlag(flags, TorrentFlags.AUTO_MANAGED)
        val sequential = hasFlag(flags, TorrentFlags.SEQUENTIAL_DOWNLOAD)
        val err = st.errorCode()
        val hasError = err.isError

        // Progress over the requested pieces (excludes "don't download" files)
        val wanted = st.totalWanted()
        val wantedDone = st.totalWantedDone()
        val progress = when {
          !st.hasMetadata() -> 0f
          // With metadata but nothing wanted (every file set to "don't download"), libtorrent's
          // overall progress is used. Otherwise the ratio applies: e.g. 300 MiB done of 1200 MiB
          // wanted gives 0.25.
          wanted <= 0L -> st.progress()
          else -> (wantedDone.toDouble() / wanted).toFloat()
        }.coerceIn(0f, 1f)
        val done = st.hasMetadata() && (st.isFinished || st.isSeeding || progress >= 1f)

        val status = when {
          hasError -> TorrentStatus.ERROR
          st.isMovingStorage -> TorrentStatus.MOVING
          // Checked before QUEUED, so a finished torrent that is paused while auto-managed shows
          // as completed rather than queued.
          paused && done -> TorrentStatus.COMPLETED
          // Paused while still auto-managed means the queue is holding it, not the user.
          paused && auto -> TorrentStatus.QUEUED
          paused -> TorrentStatus.PAUSED
          else -> when (st.state()) {
            com.frostwire.jlibtorrent.TorrentStatus.State.CHECKING_FILES,
            com.frostwire.jlibtorrent.TorrentStatus.State.CHECKING_RESUME_DATA -> TorrentStatus.CHECKING
            com.frostwire.jlibtorrent.TorrentStatus.State.DOWNLOADING_METADATA -> TorrentStatus.METADATA
            com.frostwire.jlibtorrent.TorrentStatus.State.FINISHED,
            com.frostwire.jlibtorrent.TorrentStatus.State.SEEDING -> TorrentStatus.SEEDING
            else -> TorrentStatus.DOWNLOADING
          }
        }

        val dRate = st.downloadPayloadRate()
        val uRate = st.uploadPayloadRate()
        down += dRate
        up += uRate
        val allUp = st.allTimeUpload()
        val allDown = st.allTimeDownload()
        // Using wantedDone as a floor gives a ratio to torrents whose data was already on disk.
        // Example: 2 GiB uploaded, 0 downloaded this session, 1 GiB wanted done gives a ratio of
        // 2.0.
        val base = maxOf(allDown, wantedDone)
        val ratio = if (base > 0) allUp.toFloat() / base else 0f
        // ETA in seconds: remaining wanted bytes divided by the current rate, e.g. 600 MB left at
        // 2 MB/s gives 300. -1 means done or stalled.
        val eta = if (done || dRate <= 0L) -1L else (wanted - wantedDone) / dRate

        val name = st.name()?.takeIf { it.isNotBlank() } ?: hash
        val savePath = st.swig().save_path ?: ""
        val item = TorrentItem(
          hash = hash,
          name = name,
          status = status,
          progress = progress,
          downloadRate = dRate.toLong(),
          uploadRate = uRate.toLong(),
          totalWanted = wanted,
          totalWantedDone = wantedDone,
          totalSize = st.total(),
          allTimeUpload = allUp,
          allTimeDownload = allDown,
          seeds = st.numSeeds(),
          // Peers = connected peers that aren't seeds.
          peers = (st.numPeers() - st.numSeeds()).coerceAtLeast(0),
          // Swarm size: the larger of the tracker's view and the peer list's.
          seedsInSwarm = st.numComplete().coerceAtLeast(st.listSeeds()),
          peersInSwarm = st.numIncomplete().coerceAtLeast((st.listPeers() - st.listSeeds())),
          eta = eta,
          ratio = ratio,
          savePath = savePath,
          addedTime = st.addedTime() * 1000L,
          completedTime = st.completedTime() * 1000L,
          error = if (hasError) err.message() else null,
          hasMetadata = st.hasMetadata(),
          sequential = sequential,
          streaming = streaming.containsKey(hash),
          queuePosition = st.queuePosition(),
        )
        items.add(item)

        // Streaming ends on its own once there's nothing left to play.
        if (streaming.containsKey(hash) && st.hasMetadata()) checkStreamingDone(hash, h, done)

        // Only a transition from downloading counts as finished.
        val prev = lastStatus.put(hash, status)
        // prev is null on the first poll after a restore, so torrents that were already complete
        // raise no Finished event.
        if (done && prev in setOf(TorrentStatus.DOWNLOADING, TorrentStatus.METADATA)) {
          _events.tryEmit(EngineEvent.Finished(hash, name))
        }

        // Pause at the seed ratio limit
        if (ratioLimit > 0f && status == TorrentStatus.SEEDING && ratio >= ratioLimit) {
          h.unsetFlags(TorrentFlags.AUTO_MANAGED)
          h.pause()
        }
      } finally {
        runCatching { st.swig().delete() }
      }
    }

    if (speedLog) {
      Log.i(
        "SPEED down=$down up=$up peers=${items.sumOf { it.seeds + it.peers }} " +
          "states=${items.joinToString(",") { it.status.name }}",
      )
    }

    // Newest first; torrents added at the same time are ordered by name.
    items.sortWith(ThenByNameComparator(AddedTimeDescendingComparator()))
    _torrents.value = items

    runCatching { sm.postSessionStats() }
    _session.value = SessionInfo(
      downloadRate = down,
      uploadRate = up,
      dhtNodes = runCatching { sm.dhtNodes() }.getOrDefault(0L),
      totalDownloaded = runCatching { sm.totalDownload() }.getOrDefault(0L),
      totalUploaded = runCatching { sm.totalUpload() }.getOrDefault(0L),
      listenPort = settings.listenPort,
      isPaused = runCatching { sm.isPaused }.getOrDefault(false),
    )
  }

  // ---- details (on demand) ----

  suspend fun details(hash: String): TorrentDetails? = withContext(dispatcher) {
    val h = handles[hash]?.takeIf { it.isValid } ?: return@withContext null
    try {
      val st = freshStatus(h, TorrentHandle.QUERY_PIECES)
      try {
        val ti = h.torrentFile()
        val files = if (ti != null) readFiles(h, ti) else emptyList()
        val peers = runCatching { readPeers(h) }.getOrDefault(emptyList())
        val trackers = runCatching { readTrackers(h) }.getOrDefault(emptyList())
        // Per-piece bitmap for the availability bar (n bools, read bit by bit)
        val bits = st.pieces()
        val n = ti?.numPieces() ?: 0
        // Bits that can't be read count as missing pieces.
        val pieces = BooleanArray(n) { runCatching { bits.getBit(it) }.getOrDefault(false) }
        TorrentDetails(
          hash = hash,
          infoHashV1 = runCatching { st.infoHashV1()?.toHex() }.getOrNull()
            ?.takeIf { it.trim('0').isNotEmpty() },
          infoHashV2 = runCatching { st.infoHashV2()?.toHex() }.getOrNull()
            ?.takeIf { it.trim('0').isNotEmpty() },
          comment = ti?.comment()?.takeIf { it.isNotBlank() },
          creator = ti?.creator()?.takeIf { it.isNotBlank() },
          creationDate = (ti?.creationDate() ?: 0L) * 1000L,
          pieceLength = ti?.pieceLength() ?: 0,
          numPieces = n,
          isPrivate = ti?.isPrivate() ?: false,
          magnet = runCatching { h.makeMagnetUri() }.getOrNull(),
          files = files,
          peers = peers,
          trackers = trackers,
          pieces = pieces,
          downloadedPieces = pieces.count { it },
          connections = st.numConnections(),
          // "Wasted": hash-failed plus redundant bytes.
          wasted = st.totalFailedBytes() + st.totalRedundantBytes(),
          activeSeconds = st.activeDuration() / 1000L,
          seedingSeconds = st.seedingDuration() / 1000L,
          availability = st.distributedCopies(),
        )
      } finally {
        runCatching { st.swig().delete() }
      }
    } catch (e: Throwable) {
      Log.e("details failed", e)
      null
    }
  }

  private fun readFiles(h: TorrentHandle, ti: TorrentInfo): List<FileEntry> {
    val fs = ti.files()
    val progressVec = h.swig().file_progress(torrent_handle.piece_granularity)
    val prioVec = h.swig().get_file_priorities2()
    try {
      val progress = LongArray(progressVec.size()) { progressVec.get(it) }
      val prios = Vectors.int_vector2ints(prioVec)
      return (0 until fs.numFiles())
        .filterNot { fs.padFileAt(it) } // BEP47 pad files are never shown to the user
        .map { i ->
          val size = fs.fileSize(i)
          FileEntry(
            index = i,
            path = fs.filePath(i),
            size = size,
            progress = if (size > 0) (progress.getOrElse(i) { 0L }.toDouble() / size).toFloat().coerceIn(0f, 1f) else 1f,
            priority = prios.getOrElse(i) { 4 },
          )
        }
    } finally {
      progressVec.delete()
      prioVec.delete()
    }
  }

  private fun readPeers(h: TorrentHandle): List<PeerEntry> {
    val v = peer_info_vector()
    try {
      h.swig().get_peer_info(v)
      return (0 until v.size().toInt()).map { i ->
        val p = PeerInfo(v.get(i))
        PeerEntry(
          ip = p.ip(),
          client = p.client().orEmpty().ifBlank { "Unknown" },
          downloadRate = p.downSpeed(),
          uploadRate = p.upSpeed(),
          progress = p.progress(),
          totalDownload = p.totalDownload(),
          totalUpload = p.totalUpload(),
          flags = p.flags(),
          source = p.source() and 0xFF,
        )
      }.sortedWith(PeerRateDescendingComparator())
    } finally {
      v.delete()
    }
  }

  private fun readTrackers(h: TorrentHandle): List<TrackerEntry> {
    val v = h.swig().trackers()
    try {
      return (0 until v.size().toInt()).map { i ->
        val t = AnnounceEntry(v.get(i))
        // Aggregate ALL v1/v2 infohash endpoints - an entry may have work only
        // on one of them, so first-match would misreport (and miss messages).
        var working = false
        var updating = false
        var failed = false
        var msg: String? = null
        for (ep in t.endpoints()) {
          val ihs = listOf(
            runCatching { ep.infohashV1() }.getOrNull(),
            runCatching { ep.infohashV2() }.getOrNull(),
          ).filterNotNull()
          for (ih in ihs) {
            if (ih.updating()) updating = true
            // fails == 0 also holds for a slot never announced on (the v2 slot of a v1-only
            // torrent): only one that has had a valid response (start sent) counts as working.
            if (ih.isWorking && ih.swig().start_sent) working = true
            if (ih.fails() > 0) failed = true
            // When several endpoints have a message, the last non-blank one wins.
            ih.message()?.takeIf { it.isNotBlank() }?.let { msg = it }
          }
        }
        TrackerEntry(
          url = t.url(),
          tier = t.tier(),
          // Precedence: an in-flight announce wins; 'working' beats stale 'fails'.
          kind = when {
            // updating is checked first, then working, so an active or healthy endpoint outweighs
            // a failure count on another.
            updating -> TrackerKind.UPDATING
            working -> TrackerKind.WORKING
            failed -> TrackerKind.NOT_WORKING
            else -> TrackerKind.NOT_CONTACTED
          },
          message = msg,
        )
      }
    } finally {
      v.delete()
    }
  }

  /** Crash-safe write: temp file + rename. A torn fastresume/session file would lose the torrent. */
  private fun atomicWrite(target: File, bytes: ByteArray) {
    // The temp file sits next to the target, so the move stays on one filesystem, where
    // ATOMIC_MOVE can apply.
    val tmp = File(target.parentFile, target.name + ".tmp")
    tmp.writeBytes(bytes)
    Files.move(tmp.toPath(), target.toPath(),
      StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }
}
