/*
 * Gives the content type for an index by applying contentType to the item at that position.
 */
package com.teldavia.courier.ui.screens

internal class ContentTypeAt2(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
