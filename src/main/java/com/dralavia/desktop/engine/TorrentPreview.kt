/*
 * Holds a torrent's name, total size, file count, file list and optional comment.
 */
package com.dralavia.desktop.engine

data class TorrentPreview(
    val name: String,
    val totalSize: Long,
    val numFiles: Int,
    val files: List<PreviewFile>,
    val comment: String?,
)
