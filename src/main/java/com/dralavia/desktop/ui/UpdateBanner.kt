/*
 * Renders an update card from two controller flows, the update state and a dismissed flag. Only
 * the Available, Downloading and Failed states carry update info. The state also picks the second
 * line of the card: a progress bar while downloading, the error message after a failure, or a
 * short note otherwise. The buttons hand the shown info to the controller's skip and install
 * calls, or call dismiss, and none of them appear while a download runs.
 */
package com.dralavia.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.AppController
import com.dralavia.desktop.AppInfo
import com.dralavia.desktop.AppPaths
import com.dralavia.desktop.ui.theme.cardBorder
import com.dralavia.desktop.update.UpdateState

/**
 * Update notification shown while an update is available, downloading, or has
 * failed. Mandatory updates and running downloads stay visible even after the
 * banner was dismissed.
 */
@Composable
fun UpdateBanner(controller: AppController) {
    // Both flows are collected, so a change in either one recomposes the banner.
    val state by controller.update.collectAsState()
    val dismissed by controller.updateDismissed.collectAsState()

    // Every other state gives null, which makes the banner invisible whatever the dismissed flag
    // says.
    val info = when (val s = state) {
        is UpdateState.Available -> s.info
        is UpdateState.Downloading -> s.info
        is UpdateState.Failed -> s.info
        else -> null
    }
    // Example: if the flag is dismissed and an Available update is not mandatory, the banner is
    // hidden; once that same info moves to Downloading, it shows again.
    val visible = info != null && (!dismissed || info.isMandatory || state is UpdateState.Downloading)

    AnimatedVisibility(visible = visible) {
        // After info becomes null, visible turns false, but the content can still be composed
        // while the exit animation runs. Returning early then draws nothing. It also lets the
        // compiler treat info as non-null below.
        if (info == null) return@AnimatedVisibility
        val shape = RoundedCornerShape(18.dp)
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            shape = shape,
            color = MaterialTheme.colorScheme.primaryContainer,
            border = cardBorder(),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.SystemUpdateAlt, contentDescription = null, modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(14.dp))
                // Weight 1 gives the text column whatever width the icon and buttons leave, so
                // long text is cut off instead of pushing the buttons out.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = when {
                            info.isMandatory -> "Update required — DralaViaDesk ${info.version}"
                            else -> "DralaViaDesk ${info.version} is available"
                        },
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The state is matched again to smart-cast s. In the else branch, the note is
                    // the first non-blank line of the release notes, trimmed and with a leading "-
                    // " removed, so "  - Faster peers" becomes "Faster peers". When the notes are
                    // null, empty or all blank, the installed-version sentence is used instead.
                    when (val s = state) {
                        is UpdateState.Downloading -> {
                            Spacer(Modifier.height(6.dp))
                            // Progress is passed as a lambda, so it is read when the bar is drawn.
                            // A zero gap and an empty stop indicator draw one solid bar.
                            LinearProgressIndicator(
                                progress = { s.progress },
                                modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)),
                                trackColor = MaterialTheme.colorScheme.outline,
                                gapSize = 0.dp,
                                drawStopIndicator = {},
                            )
                            // The percentage is cut off, not rounded: a progress of 0.456 shows as
                            // 45%.
                            Text(
                                "Downloading… ${(s.progress * 100).toInt()}%  ·  DralaViaDesk will close to install it. Your torrents are kept.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        is UpdateState.Failed -> Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                        else -> Text(
                            info.notes?.lines()?.firstOrNull { it.isNotBlank() }?.trim()?.removePrefix("- ")
                                ?: "You have ${AppInfo.VERSION}. Updating keeps your torrents and settings.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                // During a download no button is drawn, so the install cannot be started again
                // from this card.
                if (state !is UpdateState.Downloading) {
                    // A mandatory update offers no Skip or Later, which leaves the install button
                    // as the only action.
                    if (!info.isMandatory) {
                        // Skip passes the specific update to the controller, while Later calls
                        // dismiss without it.
                        TextButton(onClick = { controller.skipUpdate(info) }) { Text("Skip") }
                        TextButton(onClick = { controller.dismissUpdate() }) { Text("Later") }
                    }
                    Spacer(Modifier.width(4.dp))
                    Button(onClick = { controller.installUpdate(info) }, shape = RoundedCornerShape(12.dp)) {
                        Text(
                            when {
                                // Failed is checked first, so the retry label replaces the
                                // platform label on every system.
                                state is UpdateState.Failed -> "Try again"
                                AppPaths.isWindows() -> "Update now"
                                else -> "Download update"
                            },
                        )
                    }
                }
            }
        }
    }
}
