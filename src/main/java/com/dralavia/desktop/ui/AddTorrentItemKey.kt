/*
 * Gives each lazy-list index a key by passing the index and its file to the key function.
 */
package com.dralavia.desktop.ui

import com.dralavia.desktop.engine.PreviewFile

internal class AddTorrentItemKey(
    private val key: (Int, PreviewFile) -> Any,
    private val items: List<PreviewFile>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
