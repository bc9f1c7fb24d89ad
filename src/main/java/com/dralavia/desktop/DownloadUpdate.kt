/*
 * Downloads an update through Updater, publishing each progress value as a Downloading state and
 * wrapping any thrown failure in the Result.
 */
package com.dralavia.desktop

import com.dralavia.desktop.update.UpdateInfo
import com.dralavia.desktop.update.UpdateState
import com.dralavia.desktop.update.Updater
import java.io.File

internal suspend fun downloadUpdate(
    controller: AppController,
    info: UpdateInfo,
): Result<File> =
    runCatching {
        Updater.download(info) { p ->
            controller._update.value = UpdateState.Downloading(info, p)
        }
    }
