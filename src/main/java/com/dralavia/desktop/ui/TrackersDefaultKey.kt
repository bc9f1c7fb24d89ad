package com.dralavia.desktop.ui

private object TrackersDefaultKey : (Any?) -> Any? {
    /**
     * Every item, of any type, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
