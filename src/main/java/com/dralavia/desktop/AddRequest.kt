/*
 * Models an add-torrent request as either a magnet URI or a previewed torrent file.
 */
package com.dralavia.desktop

import com.dralavia.desktop.engine.TorrentPreview
import java.io.File

sealed class AddRequest {
    data class Magnet(val uri: String) : AddRequest()
    data class TorrentFile(val file: File, val preview: TorrentPreview, val isTemp: Boolean) : AddRequest()
}
