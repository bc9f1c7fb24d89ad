/*
 * Groups one torrent's metadata, file, peer and tracker lists, piece flags and transfer counters
 * into one value.
 */
package com.dralavia.desktop.engine

/**
 * Generated equals and hashCode compare the pieces BooleanArray by reference, not by content.
 */
data class TorrentDetails(
    val hash: String,
    val infoHashV1: String?,
    val infoHashV2: String?,
    val comment: String?,
    val creator: String?,
    val creationDate: Long,
    val pieceLength: Int,
    val numPieces: Int,
    val isPrivate: Boolean,
    val magnet: String?,
    val files: List<FileEntry>,
    val peers: List<PeerEntry>,
    val trackers: List<TrackerEntry>,
    val pieces: BooleanArray,
    val downloadedPieces: Int,
    val connections: Int,
    val wasted: Long,
    val activeSeconds: Long,
    val seedingSeconds: Long,
    val availability: Float
)
