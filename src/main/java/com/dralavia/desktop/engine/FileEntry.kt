package com.dralavia.desktop.engine

/** 种子内文件。 */
data class FileEntry(
    val index: Int,
    val path: String,
    val size: Long,
    val progress: Float,
    val priority: Int,
)
