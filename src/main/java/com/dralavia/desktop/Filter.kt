/*
 * Sorts a TorrentItem into the list's filter tabs, with each Filter entry judging membership from
 * the item's status or its isDone flag.
 */
package com.dralavia.desktop

import com.dralavia.desktop.engine.TorrentItem
import com.dralavia.desktop.engine.TorrentStatus

// ------------------------- Фильтры списка -------------------------

enum class Filter(val label: String) {
    ALL("All"), DOWNLOADING("Downloading"), SEEDING("Seeding"),
    COMPLETED("Completed"), PAUSED("Paused"), ERROR("Errors");

    fun matches(t: TorrentItem): Boolean = when (this) {
        ALL -> true
        // Finished items are left out even while checking or queued, so they show only under
        // COMPLETED.
        DOWNLOADING -> !t.isDone && t.status in setOf(TorrentStatus.DOWNLOADING, TorrentStatus.METADATA,
            TorrentStatus.CHECKING, TorrentStatus.QUEUED)
        SEEDING -> t.status == TorrentStatus.SEEDING
        COMPLETED -> t.isDone
        PAUSED -> t.status == TorrentStatus.PAUSED
        ERROR -> t.status == TorrentStatus.ERROR
    }
}
