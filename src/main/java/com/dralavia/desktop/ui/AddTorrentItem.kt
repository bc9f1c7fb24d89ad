/*
 * Renders one row of the add-torrent file list. The row holds a checkbox bound to this file's
 * entry in a shared selection list, and an icon chosen by whether the controller counts the path
 * as media. It then shows the path cut to one line and the formatted size. The selection list is
 * indexed by the file's own index, not by the row's position.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.AppController
import com.dralavia.desktop.engine.PreviewFile
import com.dralavia.desktop.util.Format

@Composable
internal fun LazyItemScope.addTorrentItem(
    f: PreviewFile,
    selection: SnapshotStateList<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(end = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A file whose index lies past the end of the list shows as checked. Toggling writes
        // selection[f.index], so an entry must already exist at that index.
        Checkbox(selection.getOrElse(f.index) { true }, { selection[f.index] = it })
        Icon(
            if (AppController.isMedia(f.path)) Icons.Outlined.Movie
            else Icons.AutoMirrored.Outlined.InsertDriveFile,
            null,
            Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        // The weight gives the path all leftover width, so a long path ends in an ellipsis and the
        // size text stays visible.
        Text(
            f.path, Modifier.weight(1f), maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(Format.bytes(f.size), style = MaterialTheme.typography.bodySmall)
    }
}
