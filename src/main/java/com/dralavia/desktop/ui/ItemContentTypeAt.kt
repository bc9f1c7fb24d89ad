/*
 * Turns a per-item content-type function into an index-based one by applying it to items[index].
 */
package com.dralavia.desktop.ui

import com.dralavia.desktop.engine.TorrentItem

internal class ItemContentTypeAt(
    private val contentType: (TorrentItem) -> Any?,
    private val items: List<TorrentItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
