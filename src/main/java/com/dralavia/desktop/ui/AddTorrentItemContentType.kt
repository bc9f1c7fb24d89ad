package com.dralavia.desktop.ui

import com.dralavia.desktop.engine.PreviewFile

// All rows share a single content type.
internal class AddTorrentItemContentType(
    private val items: List<PreviewFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the result is always null.
        items[index]
        return null
    }
}
