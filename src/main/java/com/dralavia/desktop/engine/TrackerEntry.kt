/*
 * Pairs a tracker URL, tier, state and optional message with display text derived from the state.
 */
package com.dralavia.desktop.engine

data class TrackerEntry(
    val url: String,
    val tier: Int,
    val kind: TrackerKind,
    val message: String?,
) {
    /**
     * Only kind picks the text; message is not used here.
     */
    val statusText: String get() = when (kind) {
        TrackerKind.WORKING -> "Working"
        TrackerKind.UPDATING -> "Updating…"
        TrackerKind.NOT_WORKING -> "Not working"
        TrackerKind.NOT_CONTACTED -> "Not contacted yet"
    }
}
