/*
 * Edits the app settings in a scrolling dialog that has no Cancel. Every change goes straight to
 * controller.settings.update as a copy with one field replaced, and the checkboxes and chips read
 * their values back from the settings state flow. The dialog also shows which app opens magnet
 * links, re-reads that status each time window focus changes, and offers to register this app as
 * the handler. The updates section appears only outside store builds. NumberField, RatioField and
 * Choice filter the user's input before anything reaches the settings.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.AppController
import com.dralavia.desktop.AppInfo
import com.dralavia.desktop.AppSettings
import com.dralavia.desktop.EncryptionMode
import com.dralavia.desktop.ThemeMode
import com.dralavia.desktop.platform.Platform

/** Edits every [AppSettings] field; each change is saved and applied at once. */
@Composable
fun SettingsDialog(controller: AppController, onDismiss: () -> Unit) {
    // Collected here, so any update, whether from this dialog or elsewhere, redraws the checkboxes
    // and chips with the saved values.
    val s by controller.settings.state.collectAsState()
    val magnetStatus by controller.magnetStatus.collectAsState()
    // Read once when the dialog first composes and not read again while it stays open.
    val canRegister = remember { Platform.canRegisterMagnetHandler }
    // Re-read on opening and whenever the window regains focus, e.g. back from the Windows chooser.
    val focused = LocalWindowInfo.current.isWindowFocused
    // The effect restarts every time focused flips, both when focus is gained and when it is lost.
    LaunchedEffect(focused) { settingsRefreshMagnetStatus(controller) }
    // Each setter passes a copy of the current settings with one field replaced, e.g. set {
    // it.copy(dht = v) }.
    fun set(transform: (AppSettings) -> AppSettings) = controller.settings.update(transform)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Settings") },
        text = {
            Column(
                Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Section("Downloads")
                FolderField("Download folder", s.downloadDir) { v -> set { it.copy(downloadDir = v) } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NumberField("Download limit, KB/s", s.downloadLimitKb, Modifier.weight(1f)) { v ->
                        set { it.copy(downloadLimitKb = v) }
                    }
                    NumberField("Upload limit, KB/s", s.uploadLimitKb, Modifier.weight(1f)) { v ->
                        set { it.copy(uploadLimitKb = v) }
                    }
                }
                Text("0 = unlimited", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                NumberField("Listen port", s.listenPort) { v -> set { it.copy(listenPort = v) } }

                Section("Queue")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NumberField("Active downloads", s.maxActiveDownloads, Modifier.weight(1f)) { v ->
                        set { it.copy(maxActiveDownloads = v) }
                    }
                    NumberField("Active seeds", s.maxActiveSeeds, Modifier.weight(1f)) { v ->
                        set { it.copy(maxActiveSeeds = v) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NumberField("Connections", s.maxConnections, Modifier.weight(1f)) { v ->
                        set { it.copy(maxConnections = v) }
                    }
                    RatioField(s.seedRatioLimit, Modifier.weight(1f)) { v -> set { it.copy(seedRatioLimit = v) } }
                }

                Section("Network")
                CheckRow("UPnP / NAT-PMP port forwarding", s.upnp) { v -> set { it.copy(upnp = v) } }
                CheckRow("DHT", s.dht) { v -> set { it.copy(dht = v) } }
                CheckRow("Local peer discovery", s.lsd) { v -> set { it.copy(lsd = v) } }
                // Choice lists every constant of the enum, in declaration order.
                Choice("Encryption", EncryptionMode.entries, s.encryption) { v -> set { it.copy(encryption = v) } }

                Section("Interface")
                Choice("Theme", ThemeMode.entries, s.theme) { v -> set { it.copy(theme = v) } }
                CheckRow("Closing the window keeps DralaViaDesk in the tray", s.closeToTray) { v ->
                    set { it.copy(closeToTray = v) }
                }
                CheckRow("Notify when a download completes", s.notifyOnComplete) { v ->
                    set { it.copy(notifyOnComplete = v) }
                }
                CheckRow("Ask where to save each torrent", s.askWhereToSave) { v -> set { it.copy(askWhereToSave = v) } }
                CheckRow("Sequential download for new torrents", s.sequentialByDefault) { v ->
                    set { it.copy(sequentialByDefault = v) }
                }
                CheckRow("Offer magnet links found in the clipboard", s.watchClipboard) { v ->
                    set { it.copy(watchClipboard = v) }
                }

                Section("Magnet links")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        when (magnetStatus) {
                            Platform.MagnetStatus.OURS -> "Magnet links open in DralaViaDesk."
                            Platform.MagnetStatus.OTHER_APP -> "Magnet links open in another app."
                            Platform.MagnetStatus.NONE -> "No app is set to open magnet links."
                            Platform.MagnetStatus.UNAVAILABLE -> "Opening magnet links can't be set up from this copy of DralaViaDesk."
                        },
                        Modifier.weight(1f),
                    )
                    // The button shows whenever registration is possible and the status is
                    // anything other than OURS.
                    if (canRegister && magnetStatus != Platform.MagnetStatus.OURS) {
                        // The label follows magnetStatus, which is read again at the next change
                        // of window focus.
                        OutlinedButton(onClick = { controller.makeDefaultMagnetHandler() }) { Text("Make default") }
                    }
                }

                // Store builds are updated by the store.
                if (!AppInfo.isStoreBuild()) {
                    Section("Updates")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            CheckRow("Check for updates automatically", s.autoCheckUpdates) { v ->
                                set { it.copy(autoCheckUpdates = v) }
                            }
                        }
                        OutlinedButton(onClick = { controller.checkForUpdates(true) }) { Text("Check now") }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Done") } },
    )
}

/**
 * A small heading whose top padding separates each group from the one above.
 */
@Composable
private fun Section(title: String) {
    Text(
        title, Modifier.padding(top = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** Digits only; an empty field leaves the setting as it was. */
@Composable
private fun NumberField(label: String, value: Int, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (Int) -> Unit) {
    // Filled from value only on first composition; after that the field keeps its own text.
    var text by remember { mutableStateOf(value.toString()) }
    OutlinedTextField(
        text,
        { t -> text = t.filter(Char::isDigit); text.toIntOrNull()?.let(onChange) },
        modifier, label = { Text(label) }, singleLine = true,
    )
}

/** Digits and one decimal point; 0 means no ratio limit. */
@Composable
private fun RatioField(value: Float, modifier: Modifier, onChange: (Float) -> Unit) {
    // Filled through Float.toString, so a limit of 2 shows as "2.0".
    var text by remember { mutableStateOf(value.toString()) }
    OutlinedTextField(
        text,
        { t ->
            val kept = t.filter { it.isDigit() || it == '.' }
            if (kept.count { it == '.' } <= 1) { text = kept; kept.toFloatOrNull()?.let(onChange) }
        },
        modifier, label = { Text("Seed ratio limit (0 = none)") }, singleLine = true,
    )
}

/**
 * Shows a row of chips, one per enum option, with the selected one highlighted. Clicking a chip
 * reports that option, even when it is already selected.
 */
@Composable
private fun <T : Enum<T>> Choice(label: String, options: List<T>, selected: T, onSelect: (T) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, Modifier.width(110.dp))
        options.forEach { o ->
            FilterChip(
                selected = o == selected, onClick = { onSelect(o) },
                label = { Text(o.name.lowercase().replaceFirstChar(Char::uppercase)) },
            )
        }
    }
}
