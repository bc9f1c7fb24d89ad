/*
 * Returns null as the content type for any item given.
 */
package com.dralavia.desktop.ui

internal object TrackersDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
