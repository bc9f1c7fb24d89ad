/*
 * Writes timestamped diagnostic lines, each as timestamp, level and message plus any stack trace,
 * to stderr and appends them to the log file. One lock guards the shared SimpleDateFormat, which
 * is not thread-safe, and serializes file appends. Failures while writing the file are swallowed.
 */
package com.dralavia.desktop.util

import com.dralavia.desktop.AppPaths
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date

/**
 * File + stderr diagnostics. Every line goes to stderr and is appended to [AppPaths.logFile].
 */
object Log {
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    private val lock = Any()

    /**
     * Runs once on first use of Log: a file over 2,000,000 bytes is deleted whole, not trimmed.
     */
    init {
        // Keep the log from growing forever.
        try {
            if (AppPaths.logFile.length() > 2_000_000L) AppPaths.logFile.delete()
        } catch (_: Throwable) {}
    }

    fun i(msg: String) = write("I", msg, null)
    fun w(msg: String) = write("W", msg, null)
    fun e(msg: String, t: Throwable? = null) = write("E", msg, t)

    private fun write(level: String, msg: String, t: Throwable?) {
        val line = buildString {
            append(synchronized(lock) { fmt.format(Date()) }).append(' ').append(level).append(' ').append(msg)
            if (t != null) {
                val sw = StringWriter()
                t.printStackTrace(PrintWriter(sw))
                append('\n').append(sw)
            }
        }
        System.err.println(line)
        // Stderr printing happens outside the lock, so stderr order across threads may differ from
        // file order.
        synchronized(lock) {
            try {
                AppPaths.logFile.appendText(line + "\n")
            } catch (_: Throwable) {}
        }
    }
}
