package com.dralavia.desktop.platform

import com.dralavia.desktop.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.io.use

/**
 * Keeps one running copy of DralaViaDesk. A second launch forwards its
 * arguments (for example a `magnet:` link or a `.torrent` path) to the running
 * copy over a fixed loopback port instead of starting a duplicate.
 *
 * The port can be overridden with the `TORRENTXDESK_INSTANCE_PORT` environment
 * variable.
 */
object SingleInstance {

    /**
     * A missing or non-numeric value falls back to 47391. Both copies must resolve the same port,
     * or a second launch finds no listener and runs alongside.
     */
    private val PORT = System.getenv("TORRENTXDESK_INSTANCE_PORT")?.toIntOrNull() ?: 47391
    private const val HELLO = "DRALAVIA-1"

    private var server: ServerSocket? = null

    @Volatile
    private var quitting = false

    /**
     * Marks this copy as shutting down. Handoffs that arrive afterwards are
     * answered with [Reply.BYE], so the sending copy waits to take over instead
     * of delegating to this one. The listener itself stays bound.
     */
    fun markQuitting() {
        quitting = true
    }

    /**
     * Claim the single instance. Returns true when this process should run;
     * false when the arguments were handed to the instance already running.
     * [onMessage] fires for each forwarded argument list (one launch's args per
     * call) on a background thread.
     */
    fun acquire(args: List<String>, onMessage: (List<String>) -> Unit): Boolean {
        if (tryListen(onMessage)) return true
        return when (forward(args)) {
            Reply.OK -> false
            Reply.BYE -> {
                // The running copy is shutting down: keep trying to bind the
                // port for up to 30 seconds, then run anyway.
                Log.i("Running copy is quitting; waiting for it to exit")
                // At 300 ms per attempt, this allows about 100 bind attempts.
                val deadline = System.currentTimeMillis() + 30_000
                while (System.currentTimeMillis() < deadline) {
                    Thread.sleep(300)
                    if (tryListen(onMessage)) return true
                }
                true
            }
            // No running copy accepted the handoff; run anyway.
            Reply.NONE -> true
        }
    }

    /** Close the listening socket so the port is free for the next instance. */
    fun release() = runCatching { server?.close() }

    private fun tryListen(onMessage: (List<String>) -> Unit): Boolean {
        val socket = try {
            // Binds loopback only, with a backlog of 10. Any bind failure, such as the port
            // already being held, is treated as another copy owning it.
            ServerSocket(PORT, 10, InetAddress.getLoopbackAddress())
        } catch (_: Exception) {
            return false
        }
        server = socket
        // Serves handoffs until the server socket is closed.
        thread(name = "single-instance", isDaemon = true) {
            while (!socket.isClosed) {
                try {
                    socket.accept().use { c ->
                        c.soTimeout = 3000
                        val reader = BufferedReader(InputStreamReader(c.getInputStream(), Charsets.UTF_8))
                        val out = c.getOutputStream().bufferedWriter().let { PrintWriter(it, true) }
                        // A connection that doesn't open with HELLO gets no reply, so its sender
                        // reads null and treats that as no listener.
                        if (reader.readLine() != HELLO) return@use
                        // Reading stops at the END line or at end of stream. The 3-second timeout
                        // ends a stalled sender with an exception that the catch below absorbs.
                        val args = generateSequence { reader.readLine() }
                            .takeWhile { it != "END" }
                            .toList()
                        if (quitting) {
                            out.println("BYE")
                        } else {
                            // Acknowledge before handling so the sender returns promptly.
                            out.println("OK")
                            // This runs on the listener thread, so further handoffs queue until it
                            // returns. An exception from it is logged and the loop continues.
                            onMessage(args)
                        }
                    }
                } catch (e: Exception) {
                    // A bad client must not take the listener down.
                    if (!socket.isClosed) Log.w("single-instance: ${e.message}")
                }
            }
        }
        return true
    }

    /**
     * What the listener on the port answered when we connected. [NONE] covers
     * a failed connection as well as a missing or unknown answer.
     */
    private enum class Reply { OK, BYE, NONE }

    private fun forward(args: List<String>): Reply = try {
        Socket(InetAddress.getLoopbackAddress(), PORT).use { s ->
            s.soTimeout = 5000
            val out = PrintWriter(s.getOutputStream().bufferedWriter(), true)
            out.println(HELLO)
            args.forEach(out::println)
            out.println("END")
            out.flush()
            // "BYE" means the running copy is shutting down; anything other
            // than "OK" or "BYE" counts as no listener.
            when (BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine()) {
                "OK" -> Reply.OK
                "BYE" -> Reply.BYE
                else -> Reply.NONE
            }
        }
    } catch (e: Exception) {
        Log.w("single-instance unavailable: ${e.message}")
        Reply.NONE
    }
}
