/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.teldavia.courier.ui.screens

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
