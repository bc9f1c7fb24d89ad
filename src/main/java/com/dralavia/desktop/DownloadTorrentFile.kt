/*
 * Fetches a torrent over HTTP by walking redirects itself with a client that never follows them.
 * This lets a redirect to a magnet link be caught and returned instead of fetched. A success
 * response is size-capped and checked for a leading 'd' before it is written to a temp file. Any
 * failure surfaces as a failed Result.
 */
package com.dralavia.desktop

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Downloads a .torrent from an http(s) URL into a temp file; returns its
 * absolute path. Magnet redirects are returned as the raw magnet.
 * Redirects are followed manually, at most 6 requests in total. */
internal suspend fun downloadTorrentFile(url: String): Result<String> =
    runCatching {
        val client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(15))
            .build()
        var target = URI(url)
        var hop = 0
        while (hop < 6) {
            val req = HttpRequest.newBuilder(target)
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "${AppInfo.NAME}/${AppInfo.VERSION}")
                .GET().build()
            val resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream())
            when (resp.statusCode()) {
                in 300..399 -> {
                    resp.body().close()
                    val loc = resp.headers().firstValue("location").orElse(null)
                        ?: error("Redirect without a location")
                    if (loc.startsWith("magnet:", ignoreCase = true)) return@runCatching loc
                    target = target.resolve(loc)
                    hop++
                }
                in 200..299 -> {
                    // Reading one byte past the limit lets the next line tell a body exactly at
                    // the limit from an oversized one.
                    val bytes = resp.body().use { it.readNBytes(AppController.MAX_TORRENT_FILE_BYTES + 1) }
                    if (bytes.size > AppController.MAX_TORRENT_FILE_BYTES) error("Not a .torrent file (too large)")
                    // A bencoded torrent is a dictionary and starts with 'd', so HTML pages and
                    // other content are rejected here.
                    if (bytes.isEmpty() || bytes[0] != 'd'.code.toByte()) error("Not a .torrent file")
                    val tmp = File.createTempFile("dralavia-", ".torrent")
                    tmp.writeBytes(bytes)
                    return@runCatching tmp.absolutePath
                }
                else -> {
                    resp.body().close()
                    error("HTTP ${resp.statusCode()}")
                }
            }
        }
        error("Too many redirects")
    }
