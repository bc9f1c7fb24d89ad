/*
 * Lists the torrent states and gives each one a fixed English display label.
 */
package com.dralavia.desktop.engine

enum class TorrentStatus {
    METADATA, CHECKING, DOWNLOADING, SEEDING, COMPLETED, PAUSED, QUEUED, MOVING, ERROR;

    /**
     * The when covers every constant, so adding a state without a label fails to compile.
     */
    val label: String get() = when (this) {
        METADATA -> "Fetching metadata"
        CHECKING -> "Checking"
        DOWNLOADING -> "Downloading"
        SEEDING -> "Seeding"
        COMPLETED -> "Completed"
        PAUSED -> "Paused"
        QUEUED -> "Queued"
        MOVING -> "Moving"
        ERROR -> "Error"
    }
}
