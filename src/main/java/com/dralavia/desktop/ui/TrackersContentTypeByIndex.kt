/*
 * Maps a list index to the content type computed for that item.
 */
package com.dralavia.desktop.ui

internal class TrackersContentTypeByIndex<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
