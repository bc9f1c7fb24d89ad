/*
 * Lays out the main window from the controller's flows. From top to bottom it shows a toolbar with
 * the add actions, search, settings and about, then filter chips with counts, the update and
 * safe-mode banners, the filtered torrent list, the details pane for the selected torrent and a
 * status bar. Filter and search are applied here on every recomposition, while the controller
 * holds the chosen filter, the query and the selection. The list rows receive the remove and move
 * targets as mutable state, and a non-null target opens the matching confirmation dialog, which
 * clears it again when it closes.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.AppController
import com.dralavia.desktop.CrashGuard
import com.dralavia.desktop.Filter
import com.dralavia.desktop.engine.TorrentItem
import com.dralavia.desktop.platform.Platform
import com.dralavia.desktop.ui.theme.StatusAmber
import com.dralavia.desktop.ui.theme.cardBorder
import com.dralavia.desktop.ui.theme.cardColor
import com.dralavia.desktop.util.Format
import java.awt.Frame

/** The main window's content: toolbar, search and filters, banners, torrent list, details and status bar. */
@Composable
fun MainScreen(
    controller: AppController,
    onOpenTorrentFile: () -> Unit,
    onOpenSettings: () -> Unit,
    onShowAbout: () -> Unit,
) {
    val torrents by controller.torrents.collectAsState()
    val filter by controller.filter.collectAsState()
    val query by controller.query.collectAsState()
    // Kept as a State rather than delegated, so it can be handed to the row content and read
    // there.
    val selectedState: State<String?> = controller.selected.collectAsState()
    // Passed to the row content; a non-null value shows RemoveDialog or MoveDialog below, and
    // closing that dialog sets it back to null.
    val removeTarget = remember { mutableStateOf<TorrentItem?>(null) }
    val moveTarget = remember { mutableStateOf<TorrentItem?>(null) }
    // A torrent is shown when the chosen filter matches and, if the query is not blank, its name
    // contains the trimmed query, ignoring case. For example, the query " linux " finds a torrent
    // named "Linux ISO".
    val shown = torrents.filter { filter.matches(it) && (query.isBlank() || it.name.contains(query.trim(), ignoreCase = true)) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Opening a .torrent is left to the caller through onOpenTorrentFile, while the magnet
            // button asks the controller directly.
            Button(onOpenTorrentFile, shape = RoundedCornerShape(12.dp)) {
                Icon(Icons.Default.Add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Open torrent")
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton({ controller.openAddMagnetDialog() }, shape = RoundedCornerShape(12.dp)) {
                Icon(Icons.Default.Link, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Paste magnet link")
            }
            Spacer(Modifier.weight(1f))
            OutlinedTextField(
                query, controller::setQuery, Modifier.width(300.dp), singleLine = true,
                placeholder = { Text("Search torrents") }, leadingIcon = { Icon(Icons.Default.Search, null) },
                shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.width(8.dp))
            TooltipIcon("Settings", Icons.Outlined.Settings, onOpenSettings)
            TooltipIcon("About", Icons.Outlined.Info, onShowAbout)
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Filter.entries.forEach { f ->
                FilterChip(f == filter, { controller.setFilter(f) }, { Text("${f.label} (${torrents.count(f::matches)})") })
            }
        }
        UpdateBanner(controller)
        SafeModeBanner(controller)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The empty message tells apart having no torrents at all from having none that match
            // the filter or search.
            if (shown.isEmpty()) {
                Text(
                    if (torrents.isEmpty()) "No torrents yet. Open a .torrent file or paste a magnet link." else "No torrents match.",
                    Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Rebuilt on each recomposition with the current shown list. The list's keys and
            // content types are looked up from shown by position, and each key is the torrent's
            // hash.
            val content = MainScreenItemContent(shown, controller, selectedState, removeTarget, moveTarget)
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 6.dp)) {
                items(shown.size, ItemKeyAt({ it.hash }, shown), ItemContentTypeAt(DefaultContentType, shown)) { content(this, it) }
            }
        }
        // The pane is drawn only while the selected hash is still among the torrents, so removing
        // the selected torrent hides it.
        torrents.find { it.hash == selectedState.value }?.let { DetailsPane(it, controller, Modifier.fillMaxWidth().height(300.dp)) }
        // The status bar stays at the bottom, below the optional details pane.
        StatusBar(controller)
    }

    // At most one remove dialog and one move dialog show at a time, each for the torrent held in
    // its target.
    removeTarget.value?.let { t -> RemoveDialog(t, controller) { removeTarget.value = null } }
    moveTarget.value?.let { t -> MoveDialog(t, controller) { moveTarget.value = null } }
}

/** Shown after an unclean exit: SAFE restored everything paused, RESCUE set the torrents aside. */
@Composable
private fun SafeModeBanner(controller: AppController) {
    val visible by controller.safeBannerVisible.collectAsState()
    val held by controller.heldCount.collectAsState()
    if (!visible) return
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), RoundedCornerShape(18.dp),
        MaterialTheme.colorScheme.primaryContainer, border = cardBorder(),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.WarningAmber, null, tint = StatusAmber)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("The app didn't close properly last time.", fontWeight = FontWeight.SemiBold)
                // The message depends on the crash guard level, and the held count is mentioned
                // only for RESCUE.
                Text(
                    if (controller.safety == CrashGuard.Level.RESCUE)
                        "It closed unexpectedly several times in a row, so $held torrent(s) were set aside and nothing was loaded."
                    else "Your torrents were restored paused, in case one of them caused it.",
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Offered whenever any torrents are held back, at either level.
            if (held > 0) TextButton({ controller.loadHeldTorrents() }) { Text("Load them back") }
            // In RESCUE nothing was loaded, so there is nothing to resume.
            if (controller.safety != CrashGuard.Level.RESCUE) TextButton({ controller.resumeAllFromSafeMode() }) { Text("Resume all") }
            TooltipIcon("Dismiss", Icons.Default.Close) { controller.dismissSafeBanner() }
        }
    }
}

@Composable
private fun StatusBar(controller: AppController) {
    // The bar redraws each time the session flow emits, and a paused session adds an amber label.
    val s by controller.session.collectAsState()
    Column {
        HorizontalDivider()
        Row(
            Modifier.fillMaxWidth().height(32.dp).background(cardColor()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            val style = MaterialTheme.typography.labelMedium
            Text("↓ ${Format.speed(s.downloadRate)}", style = style)
            Text("↑ ${Format.speed(s.uploadRate)}", style = style)
            Text("DHT: ${s.dhtNodes} nodes", style = style)
            Text("Port ${s.listenPort}", style = style)
            if (s.isPaused) Text("Paused", style = style, color = StatusAmber, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun RemoveDialog(t: TorrentItem, controller: AppController, onClose: () -> Unit) {
    // Cancel and a dismiss request only close the dialog; nothing is removed.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Remove \"${t.name}\"?") },
        text = { Text("Remove keeps the downloaded files on disk; the other choice deletes them too.") },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons call remove and then close the dialog; the outlined, error-coloured
                // one also deletes the files.
                OutlinedButton(
                    { controller.remove(t.hash, deleteFiles = true); onClose() },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Remove and delete files") }
                Button({ controller.remove(t.hash, deleteFiles = false); onClose() }) { Text("Remove") }
            }
        },
        dismissButton = { TextButton(onClose) { Text("Cancel") } },
    )
}

@Composable
private fun MoveDialog(t: TorrentItem, controller: AppController, onClose: () -> Unit) {
    // Starts from the current save path. It is remembered without a key, and the dialog leaves
    // composition once moveTarget is cleared.
    var path by remember { mutableStateOf(t.savePath) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Move \"${t.name}\"") },
        text = {
            Column {
                Text("Currently in ${t.savePath}", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(path, { path = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("New folder") },
                    trailingIcon = {
                        TooltipIcon("Browse…", Icons.Outlined.FolderOpen) {
                            // Cancelling the chooser returns null, which keeps the typed path.
                            Platform.chooseFolder(Frame.getFrames().firstOrNull { it.isActive }, "Move to", path)?.let { path = it }
                        }
                    })
            }
        },
        confirmButton = {
            Button({ controller.engine.moveStorage(t.hash, path.trim()); onClose() }, enabled = path.isNotBlank() && path.trim() != t.savePath) { Text("Move") }
        },
        dismissButton = { TextButton(onClose) { Text("Cancel") } },
    )
}
