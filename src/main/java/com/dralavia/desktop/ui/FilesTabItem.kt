/*
 * Draws one file of a torrent as a table row, reading the FileEntry at the given index from the
 * list the owner supplies on each recomposition. The checkbox writes a file priority through the
 * controller's engine and then calls onChanged, so the owner can reload the list. Opening and
 * closing the dropdown is the only state the row keeps itself. The play, open and folder icons
 * pass the torrent and the file's index to the controller.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.AppController
import com.dralavia.desktop.engine.FileEntry
import com.dralavia.desktop.engine.TorrentItem
import com.dralavia.desktop.util.Format

/**
 * One row in the [FilesTab]'s lazy list: checkbox, icon, name, size,
 * progress bar, a dropdown menu, and open-file / show-in-folder
 * actions.
 */
internal class FilesTabItem(
    private val items: List<FileEntry>,
    private val controller: AppController,
    private val torrent: TorrentItem,
    private val onChanged: () -> Unit,
) {
    /**
     * Making this an invoke operator lets an instance be called like a composable; idx must lie
     * within items, or items[idx] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val f = items[idx]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checked means priority above zero, so a priority of 1 also shows as ticked. Toggling
            // writes 4 or 0 for this torrent hash and file index. The box only changes once the
            // owner supplies a refreshed list, because f is read from items and is not local
            // state.
            Checkbox(
                checked = f.priority > 0,
                onCheckedChange = { checked ->
                    controller.engine.setFilePriority(torrent.hash, f.index, if (checked) 4 else 0)
                    onChanged()
                },
            )
            // The movie icon appears for paths AppController.isMedia accepts, and the file icon
            // for all others. A null description marks the icon as decorative.
            Icon(
                if (AppController.isMedia(f.path)) Icons.Outlined.Movie
                else Icons.AutoMirrored.Outlined.InsertDriveFile,
                null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name whatever width the fixed 90, 150, 100 and 80 dp columns,
            // the icon and the spacer leave. Long paths are cut to one line with an ellipsis.
            Text(
                f.path,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                Format.bytes(f.size),
                modifier = Modifier.width(90.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.width(150.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The lambda reads f.progress, the same value the play label compares against
                // 1.0f. A zero gap and an empty stop indicator draw the bar as one plain track.
                LinearProgressIndicator(
                    progress = { f.progress },
                    modifier = Modifier
                        .weight(1f)
                        .height(5.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    trackColor = MaterialTheme.colorScheme.outline,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    Format.percent(f.progress),
                    modifier = Modifier.width(44.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Box(
                modifier = Modifier.width(100.dp),
            ) {
                // open is remembered for this row's place in the composition. The menu closes on a
                // dismiss request, or through the callback passed to MenuItems.
                var open by remember {
                    mutableStateOf(false)
                }
                TextButton(onClick = { open = true }) { ButtonLabel(f) }
                DropdownMenu(
                    expanded = open,
                    onDismissRequest = { open = false },
                ) { MenuItems(controller, torrent, f, onChanged) { open = false } }
            }
            Row(
                modifier = Modifier.width(80.dp),
            ) {
                // Both labels call controller.play with the same arguments; only the tooltip text
                // depends on whether progress has reached 1.0f. For example, 0.99f shows Stream
                // and 1.0f shows Play.
                if (AppController.isMedia(f.path)) {
                    TooltipIcon(
                        if (f.progress >= 1.0f) "Play" else "Stream",
                        Icons.Default.PlayArrow,
                        { controller.play(torrent, f.index) },
                    )
                } else {
                    TooltipIcon(
                        "Open",
                        Icons.AutoMirrored.Filled.OpenInNew,
                        { controller.openFile(torrent, f.index) },
                    )
                }
                // This icon is shown for every file, media or not, after the play or open icon.
                TooltipIcon(
                    "Show in folder",
                    Icons.Outlined.FolderOpen,
                    { controller.revealContent(torrent, f.index) },
                )
            }
        }
    }
}
