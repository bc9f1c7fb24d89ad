/*
 * Shows a tabbed details card for the selected torrent: general facts, files with priorities,
 * peers, trackers and a piece map. DetailsPane polls controller.engine.details once a second in a
 * coroutine and keeps the latest snapshot. Tabs that change the torrent call onChanged, which
 * bumps a counter; that restarts the polling loop, so the next read happens at once. Switching
 * torrents drops the old snapshot, so "Loading…" shows until the first read for the new hash
 * arrives.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.AppController
import com.dralavia.desktop.engine.FileEntry
import com.dralavia.desktop.engine.PeerEntry
import com.dralavia.desktop.engine.PeerFlags
import com.dralavia.desktop.engine.PeerSource
import com.dralavia.desktop.engine.TorrentDetails
import com.dralavia.desktop.engine.TorrentItem
import com.dralavia.desktop.ui.theme.StatusGreen
import com.dralavia.desktop.ui.theme.cardBorder
import com.dralavia.desktop.ui.theme.cardColor
import com.dralavia.desktop.util.Format
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.sqrt

/** Tabs for the selected torrent, refreshed from engine.details every second while shown. */
@Composable
fun DetailsPane(torrent: TorrentItem, controller: AppController, modifier: Modifier = Modifier) {
    // The chosen tab is not keyed on the torrent, so it stays the same when the selection changes.
    var tab by remember { mutableStateOf(DetailTab.GENERAL) }
    var details by remember(torrent.hash) { mutableStateOf<TorrentDetails?>(null) }
    // Bumped after a change so the next read follows it at once.
    var refresh by remember { mutableIntStateOf(0) }
    // A change to either key cancels the running loop and starts a new one. The new loop reads
    // immediately, then every 1000 ms, and ends only when the pane leaves composition.
    LaunchedEffect(torrent.hash, refresh) {
        while (true) {
            details = controller.engine.details(torrent.hash)
            delay(1_000)
        }
    }
    val onChanged: () -> Unit = { refresh++ }
    Surface(modifier.padding(horizontal = 16.dp, vertical = 6.dp), RoundedCornerShape(14.dp), cardColor(), border = cardBorder()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PrimaryTabRow(tab.ordinal, Modifier.weight(1f), containerColor = cardColor()) {
                    DetailTab.entries.forEach { t -> Tab(t == tab, { tab = t }, text = { Text(t.label) }) }
                }
                // Clearing the selection through the controller is what hides this pane; the pane
                // holds no visibility state of its own.
                TooltipIcon("Close details", Icons.Default.Close) { controller.select(null) }
            }
            // The value is copied to a local so the null check can smart-cast; the delegated state
            // property can't be smart-cast.
            val d = details
            if (d == null) {
                Text("Loading…", Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall)
                // Returning from the Column lambda keeps the tab row visible while the body waits
                // for data.
                return@Column
            }
            when (tab) {
                DetailTab.GENERAL -> GeneralTab(torrent, d)
                DetailTab.FILES -> FilesTab(d.files, controller, torrent, onChanged)
                DetailTab.PEERS -> PeersTab(d.peers)
                DetailTab.TRACKERS -> TrackersTab(d, controller, onChanged)
                DetailTab.PIECES -> PiecesTab(d)
            }
        }
    }
}

@Composable
private fun GeneralTab(t: TorrentItem, d: TorrentDetails) {
    // Missing optional values show as "-"; formatting of dates, sizes and durations is left to
    // Format.
    val rows = listOf(
        "Info hash v1" to (d.infoHashV1 ?: "-"),
        "Info hash v2" to (d.infoHashV2 ?: "-"),
        "Save path" to t.savePath,
        "Comment" to (d.comment ?: "-"),
        "Created by" to (d.creator ?: "-"),
        "Created on" to Format.date(d.creationDate),
        "Added on" to Format.date(t.addedTime),
        "Completed on" to Format.date(t.completedTime),
        "Pieces" to "${d.numPieces} × ${Format.bytes(d.pieceLength.toLong())}",
        "Private" to if (d.isPrivate) "Yes" else "No",
        "Connections" to d.connections.toString(),
        "Downloaded / uploaded" to "${Format.bytes(t.allTimeDownload)} / ${Format.bytes(t.allTimeUpload)} (ratio ${Format.ratio(t.ratio)})",
        "Wasted" to Format.bytes(d.wasted),
        "Active time" to Format.duration(d.activeSeconds),
        "Seeding time" to Format.duration(d.seedingSeconds),
        "Availability" to "%.2f".format(d.availability),
        "Magnet link" to (d.magnet ?: "-"),
    )
    // SelectionContainer lets the user select and copy values such as the hashes and the magnet
    // link.
    SelectionContainer {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            rows.forEach { (label, value) ->
                Row(Modifier.padding(vertical = 2.dp)) {
                    Text(label, Modifier.width(180.dp), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                    Text(value, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** The files of a torrent as [FilesTabItem] rows, with select all / none. */
@Composable
fun FilesTab(files: List<FileEntry>, controller: AppController, torrent: TorrentItem, onChanged: () -> Unit) {
    // The row builder is rebuilt whenever the files list or the torrent changes, so rows always
    // act on the current snapshot.
    val row = remember(files, torrent) { FilesTabItem(files, controller, torrent, onChanged) }
    Column {
        Row(Modifier.padding(horizontal = 8.dp)) {
            // The values 4 and 0 match the Normal and Skip choices in each file's menu. onChanged
            // forces an immediate re-read, so the rows show the new priorities without waiting a
            // second.
            TextButton({ controller.engine.setAllFilesPriority(torrent.hash, 4); onChanged() }) { Text("Select all") }
            TextButton({ controller.engine.setAllFilesPriority(torrent.hash, 0); onChanged() }) { Text("Select none") }
        }
        // Rows are keyed by the engine's file index, not by their position in the list.
        LazyColumn { items(files.size, key = { files[it].index }) { row(this, it) } }
    }
}

/** Label of a file's priority button: 0 skips the file, 7 is the top priority. */
@Composable
fun ButtonLabel(f: FileEntry) {
    Text(priorityLabel(f.priority), style = MaterialTheme.typography.labelMedium)
}

private val priorities = listOf(0 to "Skip", 4 to "Normal", 7 to "Max")
/**
 * Maps any engine value onto the three menu labels: 0 or below is Skip, 7 or above is Max, and 1
 * to 6 are all Normal. For example, priority 2 shows as Normal.
 */
private fun priorityLabel(p: Int) = when {
    p <= 0 -> "Skip"
    p >= 7 -> "Max"
    else -> "Normal"
}

/** Priority choices of a file's menu. */
@Composable
fun MenuItems(controller: AppController, torrent: TorrentItem, f: FileEntry, onChanged: () -> Unit, onClose: () -> Unit) {
    // Choosing an entry sets that exact priority, asks for an immediate refresh and then closes
    // the menu through onClose.
    priorities.forEach { (p, label) ->
        DropdownMenuItem(text = { Text(label) }, onClick = {
            controller.engine.setFilePriority(torrent.hash, f.index, p)
            onChanged()
            onClose()
        })
    }
}

@Composable
private fun PeersTab(peers: List<PeerEntry>) {
    // Returns early with a message, so no header row is drawn for an empty list.
    if (peers.isEmpty()) return Text("No peers connected.", Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall)
    val row = remember(peers) { PeerRowItem(peers) }
    // The header cells have fixed dp widths; only Client takes the remaining width through weight.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp)) {
        Cell("Address", 190.dp)
        Text("Client", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        listOf("Flags" to 120, "Progress" to 80, "Down" to 100, "Up" to 100, "Downloaded" to 100, "Uploaded" to 100)
            .forEach { (h, w) -> Cell(h, w.dp) }
    }
    LazyColumn { items(peers.size) { row(this, it) } }
}

/**
 * Peer flag letters: D we want its pieces, C we choke it, S seed, O we connected out, P µTP,
 * E RC4-encrypted, e encrypted handshake; its sources: T tracker, H DHT, X PEX, L LSD, I incoming.
 */
fun peerFlags(p: PeerEntry): String = buildList {
    // The local helper appends a letter when any bit of bits is set in mask, in the order of the
    // calls below. For example, flags with CHOKED and SEED set and the source DHT give "C S H".
    fun add(mask: Int, bits: Int, letter: String) { if (mask and bits != 0) add(letter) }
    add(p.flags, PeerFlags.INTERESTING, "D")
    add(p.flags, PeerFlags.CHOKED, "C")
    add(p.flags, PeerFlags.SEED, "S")
    add(p.flags, PeerFlags.OUTGOING, "O")
    add(p.flags, PeerFlags.UTP, "P")
    add(p.flags, PeerFlags.RC4, "E")
    add(p.flags, PeerFlags.PLAINTEXT_ENCRYPTED, "e")
    add(p.source, PeerSource.TRACKER, "T")
    add(p.source, PeerSource.DHT, "H")
    add(p.source, PeerSource.PEX, "X")
    add(p.source, PeerSource.LSD, "L")
    add(p.source, PeerSource.INCOMING, "I")
}.joinToString(" ")

@Composable
private fun TrackersTab(d: TorrentDetails, controller: AppController, onChanged: () -> Unit) {
    // The input is remembered without a key, so the typed text survives the recompositions caused
    // by the refresh every second.
    var urls by remember { mutableStateOf("") }
    val trackers = d.trackers
    val row = remember(trackers) { TrackerItemContent(trackers) }
    // Looks up each row's key from its tracker's url; when that gives null, the position itself is
    // used as the key.
    val keyOf = remember(trackers) { TrackersKeyByIndex(trackers) { it.url } }
    Column {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(urls, { urls = it }, Modifier.weight(1f), placeholder = { Text("Add trackers, one URL per line") },
                textStyle = MaterialTheme.typography.bodySmall, maxLines = 3)
            Spacer(Modifier.width(8.dp))
            // Each line of the field becomes one URL passed to addTrackers; the field is then
            // cleared and an immediate refresh is requested. The button is enabled only while the
            // text has non-blank content.
            Button({ controller.engine.addTrackers(d.hash, urls.lines()); urls = ""; onChanged() }, enabled = urls.isNotBlank()) { Text("Add") }
        }
        LazyColumn {
            items(trackers.size, key = { keyOf(it) ?: it }, contentType = TrackersContentTypeByIndex(trackers, TrackersDefaultContentType)) { row(it) }
        }
    }
}

@Composable
private fun PiecesTab(d: TorrentDetails) {
    val have = StatusGreen
    val missing = MaterialTheme.colorScheme.outline
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${d.downloadedPieces} of ${d.numPieces} pieces · ${Format.bytes(d.pieceLength.toLong())} each", style = MaterialTheme.typography.bodySmall)
        Canvas(Modifier.fillMaxSize()) {
            // For a 700×350 px area and 2000 pieces, side is sqrt(245000 / 2000) ≈ 11.07,
            // truncated to 11, which gives 63 columns and 1 px gaps. With 200000 pieces, side
            // comes to 1 and the cells touch.
            val n = d.pieces.size
            if (n == 0) return@Canvas
            // Square cells as large as fit the area, at most 14 px, with a 1 px gap once they are big enough.
            val side = sqrt(size.width * size.height / n).coerceIn(1f, 14f).toInt().toFloat()
            // At least one column, so i % cols and i / cols below stay defined on very narrow
            // areas.
            val cols = max(1, (size.width / side).toInt())
            val gap = if (side >= 4f) 1f else 0f
            for (i in 0 until n) {
                // Piece i sits in row i / cols and column i % cols. The gap is taken from each
                // cell's size, so the grid pitch stays at side.
                drawRect(if (d.pieces[i]) have else missing, Offset(i % cols * side, i / cols * side), Size(side - gap, side - gap))
            }
        }
    }
}
