/*
 * Renders one peer entry as a single table row. The entry is looked up by index in the list given
 * at construction. Its fields are formatted into cells left to right: address, client, flags,
 * progress, download and upload rates, then totals. Every cell has a fixed width except the client
 * column.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.engine.PeerEntry
import com.dralavia.desktop.util.Format

/** Zeile der Peer-Tabelle. */
internal class PeerRowItem(private val items: List<PeerEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index lies outside items, so indices must come from this same list.
        val p = items[index]
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Cell(p.ip, 190.dp, true)
            // Weight 1f lets the client column take the width the fixed cells leave. The single
            // ellipsized line keeps the row one line high.
            Text(p.client, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Cell(peerFlags(p), 120.dp)
            Cell(Format.percent(p.progress), 80.dp)
            Cell(Format.speed(p.downloadRate.toLong()), 100.dp)
            Cell(Format.speed(p.uploadRate.toLong()), 100.dp)
            Cell(Format.bytes(p.totalDownload), 100.dp)
            Cell(Format.bytes(p.totalUpload), 100.dp)
        }
    }
}
