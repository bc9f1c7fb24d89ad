/*
 * Value-compared record pairing a file's index with its path and size.
 */
package com.dralavia.desktop.engine

data class PreviewFile(
    val index: Int,
    val path: String,
    val size: Long,
)
