package com.dralavia.desktop

import com.dralavia.desktop.engine.TorrentEngine
import com.dralavia.desktop.engine.TorrentItem
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.fail
import org.junit.Assume.assumeTrue
import org.libtorrent4j.LibTorrent
import org.libtorrent4j.TorrentBuilder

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
}

/** libtorrent4j serves its native library for x86_64 Linux only. */
fun assumeEngine() = assumeTrue("libtorrent native library", runCatching { LibTorrent.version() }.isSuccess)

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Writes [files] (path → size) under dir/name and returns a .torrent describing them. */
fun makeTorrent(dir: File, name: String, files: Map<String, Int>, tracker: String? = null): File {
    val root = File(dir, name)
    files.forEach { (path, size) ->
        File(root, path).apply { parentFile.mkdirs() }.writeBytes(ByteArray(size) { (it * 7 + name.hashCode()).toByte() })
    }
    val builder = TorrentBuilder().path(root).comment("test $name")
    tracker?.let { builder.addTracker(it) }
    return File(dir, "$name.torrent").apply { writeBytes(builder.generate().entry().bencode()) }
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
