package com.dralavia.desktop.engine

/**
 * Composes a name tiebreak onto [previous]: the primary comparator runs first, and only when it's
 * `0` does it fall back to a case-insensitive (`lowercase()`, i.e. `Locale.ROOT`) name comparison.
 */
internal class ThenByNameComparator(
    private val previous: Comparator<TorrentItem>,
) : Comparator<TorrentItem> {
    override fun compare(a: TorrentItem, b: TorrentItem): Int {
        val primary = previous.compare(a, b)
        // Names differing only in case still compare as 0, which leaves their order to the sort.
        return if (primary != 0) primary else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
