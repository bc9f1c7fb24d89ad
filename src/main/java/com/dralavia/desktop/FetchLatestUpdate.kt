/*
 * Asks Updater for the latest update info, returning any failure inside the Result.
 */
package com.dralavia.desktop

import com.dralavia.desktop.update.UpdateInfo
import com.dralavia.desktop.update.Updater

internal suspend fun fetchLatestUpdate(): Result<UpdateInfo> =
    runCatching { Updater.fetchLatest() }
