package com.dralavia.desktop.ui

internal object TrackersDefaultKey : (Any?) -> Any? {
    /**
     * Every item, of any type, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
