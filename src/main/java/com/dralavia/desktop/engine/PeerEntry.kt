/*
 * Immutable per-peer snapshot of rates, progress and transfer totals, with flags and source kept
 * as raw Int values.
 */
package com.dralavia.desktop.engine

data class PeerEntry(
    val ip: String,
    val client: String,
    val downloadRate: Int,
    val uploadRate: Int,
    val progress: Float,
    val totalDownload: Long,
    val totalUpload: Long,
    val flags: Int,
    val source: Int,
)
