package com.dralavia.desktop.engine

/**
 * Orders peers busiest-first by combined download + upload rate.
 */
internal class PeerRateDescendingComparator : Comparator<PeerEntry> {
    /**
     * Comparing b's total before a's puts the busiest peer first; equal totals give 0.
     */
    override fun compare(a: PeerEntry, b: PeerEntry): Int =
        compareValues(b.downloadRate + b.uploadRate, a.downloadRate + a.uploadRate)
}
