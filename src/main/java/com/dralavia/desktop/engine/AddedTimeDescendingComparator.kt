/*
 * Compares addedTime with operands swapped, so a larger addedTime sorts first.
 */
package com.dralavia.desktop.engine

/**
 * Orders torrents newest-added first.
 */
internal class AddedTimeDescendingComparator : Comparator<TorrentItem> {
    override fun compare(a: TorrentItem, b: TorrentItem): Int =
        compareValues(b.addedTime, a.addedTime)
}
