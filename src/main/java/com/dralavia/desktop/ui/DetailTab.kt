/*
 * Lists the five detail tabs in declaration order, each carrying its display label.
 */
package com.dralavia.desktop.ui

internal enum class DetailTab(val label: String) {
    GENERAL("General"),
    FILES("Files"),
    PEERS("Peers"),
    TRACKERS("Trackers"),
    PIECES("Pieces"),
}
