/*
 * Session-wide rates, totals, listen port and pause state. Every field defaults to zero or false,
 * so SessionInfo() can be built with no arguments.
 */
package com.dralavia.desktop.engine

data class SessionInfo(
    val downloadRate: Long = 0,
    val uploadRate: Long = 0,
    val dhtNodes: Long = 0,
    val totalDownloaded: Long = 0,
    val totalUploaded: Long = 0,
    val listenPort: Int = 0,
    val isPaused: Boolean = false
)
