/*
 * Draws one tracker row from a list the class holds, chosen by index when the instance is invoked
 * as a composable. The tracker's kind picks the colour of a small dot beside its status text, and
 * fixed column widths keep rows aligned.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dralavia.desktop.engine.TrackerEntry
import com.dralavia.desktop.engine.TrackerKind
import com.dralavia.desktop.ui.theme.StatusAmber
import com.dralavia.desktop.ui.theme.StatusGreen
import com.dralavia.desktop.ui.theme.StatusGrey
import com.dralavia.desktop.ui.theme.StatusRed

// One row of the trackers list: tier, URL, status dot with text, and last message.
internal class TrackerItemContent(
    private val items: List<TrackerEntry>,
) {
    @Composable
    operator fun invoke(index: Int) {
        // The index must lie within the list's bounds, since indexing outside them throws rather
        // than drawing an empty row.
        val tr = items[index]
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cell(tr.tier.toString(), 50.dp)
            // The URL takes whatever width remains after the fixed 50, 140 and 260 dp columns, and
            // is cut to one line with an ellipsis.
            Text(
                tr.url,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                Modifier.width(140.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Used as an expression, this when must cover every kind, so a new kind needs a
                // colour here before it compiles.
                val c = when (tr.kind) {
                    TrackerKind.WORKING -> StatusGreen
                    TrackerKind.UPDATING -> StatusAmber
                    TrackerKind.NOT_WORKING -> StatusRed
                    TrackerKind.NOT_CONTACTED -> StatusGrey
                }
                // Clipping comes before the background, so the colour fills a circle instead of a
                // 7 dp square.
                Box(Modifier.size(7.dp).clip(CircleShape).background(c))
                Spacer(Modifier.width(6.dp))
                Text(tr.statusText, style = MaterialTheme.typography.bodySmall)
            }
            // A null message shows as empty text, but its 260 dp column is still laid out, so rows
            // stay aligned.
            Cell(tr.message ?: "", 260.dp)
        }
    }
}
