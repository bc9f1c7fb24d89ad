/*
 * Maps a list index to the key computed for that item.
 */
package com.dralavia.desktop.ui

internal class TrackersKeyByIndex<T>(
    private val items: List<T>,
    private val key: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
