/*
 * Holds an immutable snapshot of one torrent's state, transfer rates, sizes, swarm counts and
 * queue position, plus two flags derived from those fields.
 */
package com.dralavia.desktop.engine

data class TorrentItem(
    val hash: String,
    val name: String,
    val status: TorrentStatus,
    val progress: Float,
    val downloadRate: Long,
    val uploadRate: Long,
    val totalWanted: Long,
    val totalWantedDone: Long,
    val totalSize: Long,
    val allTimeUpload: Long,
    val allTimeDownload: Long,
    val seeds: Int,
    val peers: Int,
    val seedsInSwarm: Int,
    val peersInSwarm: Int,
    val eta: Long,
    val ratio: Float,
    val savePath: String,
    val addedTime: Long,
    val completedTime: Long,
    val error: String?,
    val hasMetadata: Boolean,
    val sequential: Boolean,
    val streaming: Boolean = false,
    val queuePosition: Int,
) {
    /**
     * Needs metadata as well as full progress, so a progress of 1 without metadata is not done.
     */
    val isDone: Boolean get() = progress >= 1f && hasMetadata
    /**
     * ERROR also counts as paused, so errored torrents read as stopped.
     */
    val isPaused: Boolean get() = status == TorrentStatus.PAUSED || status == TorrentStatus.ERROR
}
