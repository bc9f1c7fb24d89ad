/*
 * Lets the user confirm or cancel one pending add request from the controller's queue. The request
 * is either a magnet link, edited in a text field, or a parsed .torrent preview with per-file
 * selection. All dialog state is remembered per request, so when the controller moves to the next
 * request, that request starts again from the current settings. Confirm passes the edited link,
 * folder, flags and selection to controller.confirmAdd, while Cancel and dismissal both go to
 * controller.dismissAdd. FolderField and CheckRow are shared helpers that the settings dialog also
 * uses.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.AddRequest
import com.dralavia.desktop.AppController
import com.dralavia.desktop.platform.Platform
import com.dralavia.desktop.util.Format
import java.awt.Frame

/**
 * Confirms the head of the add queue: a magnet link or a loaded .torrent, with the save folder
 * and start options. [queued] counts every waiting request, this one included.
 */
@Composable
fun AddTorrentDialog(request: AddRequest, controller: AppController, queued: Int) {
    // Keyed on the request, so the next queued torrent starts from the defaults again.
    val defaults = remember(request) { controller.settings.current }
    var saveDir by remember(request) { mutableStateOf(defaults.downloadDir) }
    var startPaused by remember(request) { mutableStateOf(false) }
    var sequential by remember(request) { mutableStateOf(defaults.sequentialByDefault) }
    // A magnet request fills the field with its link. For a .torrent file the field stays empty
    // and is never sent, because confirm passes null for it.
    var magnet by remember(request) { mutableStateOf((request as? AddRequest.Magnet)?.uri.orEmpty()) }
    // One entry per file index, pad files included, as the engine expects.
    val selection = remember(request) {
        // A magnet request gives a size of 0 here, so its selection is empty and confirm sends
        // null instead. For a torrent with 5 files, this starts as five true entries, with every
        // file selected.
        List((request as? AddRequest.TorrentFile)?.preview?.numFiles ?: 0) { true }.toMutableStateList()
    }

    AlertDialog(
        onDismissRequest = { controller.dismissAdd(request) },
        title = {
            Text(
                (if (request is AddRequest.Magnet) "Add magnet link" else "Add torrent") +
                    (if (queued > 1) "  ·  ${queued - 1} more waiting" else ""),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (request) {
                    is AddRequest.Magnet -> {
                        OutlinedTextField(
                            magnet, { magnet = it.trim() }, Modifier.fillMaxWidth(),
                            label = { Text("Magnet link") }, singleLine = true,
                        )
                        // Shows the name that magnetName parses from the current text, if it finds
                        // one; otherwise nothing is shown.
                        AppController.magnetName(magnet)?.let {
                            Text(it, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    is AddRequest.TorrentFile -> TorrentContents(request, selection)
                }
                FolderField("Save to", saveDir) { saveDir = it }
                CheckRow("Start paused", startPaused) { startPaused = it }
                CheckRow("Sequential download", sequential) { sequential = it }
            }
        },
        confirmButton = {
            Button(onClick = {
                // A refusal comes back as a notice and keeps the request queued.
                controller.confirmAdd(
                    request, magnet.takeIf { request is AddRequest.Magnet }, saveDir, startPaused, sequential,
                    selection.toList().takeIf { request is AddRequest.TorrentFile },
                )
            }) { Text("Add") }
        },
        dismissButton = { OutlinedButton(onClick = { controller.dismissAdd(request) }) { Text("Cancel") } },
    )
}

/**
 * Shows the parsed .torrent: its name, total size and file count, the optional non-blank comment,
 * then a bounded list of addTorrentItem rows that share the selection list.
 */
@Composable
private fun TorrentContents(request: AddRequest.TorrentFile, selection: SnapshotStateList<Boolean>) {
    val preview = request.preview
    Text(preview.name, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    Text(
        "${Format.bytes(preview.totalSize)}  ·  ${preview.files.size} files",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    preview.comment?.takeIf { it.isNotBlank() }?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Files", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
        // Select all and Select none rewrite each entry in place rather than replacing the list,
        // so the list remembered by the dialog, which confirm reads, stays the same object.
        TextButton(onClick = { selection.indices.forEach { selection[it] = true } }) { Text("Select all") }
        TextButton(onClick = { selection.indices.forEach { selection[it] = false } }) { Text("Select none") }
    }
    val files = preview.files
    // The height is capped at 220 dp, so a long file list scrolls inside the dialog. Rows are
    // keyed by each file's own index rather than its position.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
        items(
            files.size,
            key = AddTorrentItemKey({ _, f -> f.index }, files),
            contentType = AddTorrentItemContentType(files),
        ) { i -> addTorrentItem(files[i], selection) }
    }
}

/** A path field with a Browse… button that opens the system folder chooser. */
@Composable
internal fun FolderField(label: String, value: String, onChange: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, onChange, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
        Spacer(Modifier.width(8.dp))
        OutlinedButton(onClick = {
            // The active frame parents the chooser, as for the .torrent chooser in Main.
            val parent = Frame.getFrames().firstOrNull { it.isActive }
            Platform.chooseFolder(parent, "Choose folder", value)?.let(onChange)
        }) { Text("Browse…") }
    }
}

/**
 * A checkbox followed by its label. Only the box takes clicks; clicking the label text does not
 * toggle it.
 */
@Composable
internal fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }
}
