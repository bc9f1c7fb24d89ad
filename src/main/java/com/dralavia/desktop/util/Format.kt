/*
 * Turns raw numbers into short display strings: byte counts in 1024-based units, transfer rates,
 * durations, dates, ratios and percentages. The functions are independent except that speed reuses
 * bytes. Numbers are formatted with Locale.US so the decimal separator is always a dot, while date
 * follows the default locale.
 */
package com.dralavia.desktop.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Format {
    fun bytes(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val k = 1024.0
        val m = k * k
        val g = m * k
        val t = g * k
        // Units are checked largest first and the first match wins, e.g. 1536 bytes gives 1.5 KB.
        return when {
            bytes >= t -> "%.2f TB".format(Locale.US, bytes / t)
            bytes >= g -> "%.2f GB".format(Locale.US, bytes / g)
            bytes >= m -> "%.2f MB".format(Locale.US, bytes / m)
            bytes >= k -> "%.1f KB".format(Locale.US, bytes / k)
            else -> "$bytes B"
        }
    }

    fun speed(bytesPerSecond: Long): String = "${bytes(bytesPerSecond)}/s"

    fun duration(seconds: Long): String {
        // A negative value is shown as the infinity sign.
        if (seconds < 0) return "\u221e"
        if (seconds == 0L) return "0s"
        val d = seconds / 86400
        val h = (seconds % 86400) / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        // Only the two largest units are shown, e.g. 3725 seconds gives h=1, m=2, so "1h 2m" and
        // the 5 seconds are dropped.
        return when {
            d > 0 -> "%dd %dh".format(d, h)
            h > 0 -> "%dh %dm".format(h, m)
            m > 0 -> "%dm %ds".format(m, s)
            else -> "%ds".format(s)
        }
    }

    fun date(millis: Long): String {
        if (millis <= 0) return "-"
        return SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(Date(millis))
    }

    fun ratio(r: Float): String = "%.2f".format(Locale.US, r)

    /**
     * For example, 0.456 prints "45.6%".
     */
    fun percent(progress: Float): String = if (progress >= 1f) "100%" else "%.1f%%".format(Locale.US, progress * 100)
}
