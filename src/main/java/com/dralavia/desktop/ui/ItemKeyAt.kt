/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package com.dralavia.desktop.ui

import com.dralavia.desktop.engine.TorrentItem

internal class ItemKeyAt(
    private val key: (TorrentItem) -> Any,
    private val items: List<TorrentItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
