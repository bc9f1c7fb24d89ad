/*
 * Content-type function that maps every item to null, giving all items one type.
 */
package com.dralavia.desktop.ui

internal object DefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
