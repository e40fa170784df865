/*
 * Content type function that returns null for whatever item it receives.
 */
package com.teldavia.courier.ui.screens

internal object DefaultContentType2 : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
