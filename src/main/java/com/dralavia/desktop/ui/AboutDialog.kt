/*
 * Shows the app's name, version and maker from AppInfo in a modal dialog. The caller owns its
 * visibility: both the Close button and a dismiss request from outside the dialog call onDismiss.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.AppInfo
import com.dralavia.desktop.platform.Platform

/** Name, version and maker, with a link to the releases page. */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // The icon is loaded from the application resources by file name; the null content description
    // marks it as decorative.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Image(painterResource("icon.png"), null, Modifier.size(72.dp)) },
        title = { Text(AppInfo.NAME) },
        text = {
            Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp), Alignment.CenterHorizontally) {
                Text("Version ${AppInfo.VERSION}")
                Text("© ${AppInfo.MAKER}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Opens the releases page through Platform without closing the dialog; only Close
                // or a dismiss request ends it.
                TextButton(onClick = { Platform.openUrl(AppInfo.RELEASES_PAGE) }) { Text("Release notes and downloads") }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Close") } },
    )
}
