package com.dralavia.desktop

import com.dralavia.desktop.engine.TorrentEngine
import com.dralavia.desktop.engine.TorrentItem
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.fail
import org.junit.Assume.assumeTrue
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.libtorrent4j.LibTorrent
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TcpEndpoint
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentInfo

/**
 * Shared fixture. Surefire starts one JVM per test class, and each JVM gets its own scratch
 * home (data dir, downloads), one real engine and one controller, as Main.kt joins them.
 */
object TestApp {
    val home: File = Files.createTempDirectory("dralavia-test").toFile()
        .also { System.setProperty("user.home", it.path) }
    val downloads = File(home, "Downloads")
    val settings: SettingsStore by lazy {
        home
        SettingsStore().apply {
            update {
                it.copy(listenPort = freePort(), dht = false, lsd = false, upnp = false, maxActiveSeeds = 50,
                    maxActiveDownloads = 50, autoCheckUpdates = false, downloadDir = downloads.path)
            }
        }
    }
    val engine: TorrentEngine by lazy { assumeEngine(); TorrentEngine(settings.current).also { it.start() } }
    val controller: AppController by lazy { AppController(settings, engine) }
    /** Every notice the controller shows, from the first use on. */
    val notices: MutableList<Notice> by lazy {
        CopyOnWriteArrayList<Notice>().also { list ->
            CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { controller.notices.collect { list.add(it) } }
        }
    }
}

/** A second libtorrent session on this machine, as a peer of the engine. */
fun startPeer(): SessionManager = SessionManager(false).apply {
    start(SessionParams(SettingsPack().listenInterfaces("127.0.0.1:${freePort()}").apply { setEnableDht(false); setEnableLsd(false) }))
}

/** Adds [torrent] with its data folder [dir] to the peer, which then connects to the engine. */
fun SessionManager.share(torrent: File, dir: File) = download(TorrentInfo(torrent), dir, null, null,
    listOf(TcpEndpoint("127.0.0.1", TestApp.settings.current.listenPort)), TorrentFlags.AUTO_MANAGED)

/** libtorrent4j serves its native library for x86_64 Linux only. */
fun assumeEngine() = assumeTrue("libtorrent native library", runCatching { LibTorrent.version() }.isSuccess)

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Writes [files] (path → size) under dir/name and returns a .torrent describing them (hybrid unless [v1Only]). */
fun makeTorrent(dir: File, name: String, files: Map<String, Int>, tracker: String? = null, v1Only: Boolean = false): File {
    assumeEngine()
    val root = File(dir, name)
    files.forEach { (path, size) ->
        File(root, path).apply { parentFile.mkdirs() }.writeBytes(ByteArray(size) { (it * 7 + name.hashCode()).toByte() })
    }
    val builder = TorrentBuilder().path(root).comment("test $name")
    tracker?.let { builder.addTracker(it) }
    if (v1Only) builder.flags(TorrentBuilder.V1_ONLY)
    return File(dir, "$name.torrent").apply { writeBytes(builder.generate().entry().bencode()) }
}

fun <T> runOnUi(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        Thread.sleep(100)
    }
}

fun TorrentEngine.named(name: String): TorrentItem? = torrents.value.find { it.name == name }

fun TorrentEngine.waitFor(name: String, what: String = name, timeoutMs: Long = 20_000, test: (TorrentItem) -> Boolean = { true }): TorrentItem {
    waitUntil(what, timeoutMs) { named(name)?.let(test) == true }
    return named(name)!!
}
