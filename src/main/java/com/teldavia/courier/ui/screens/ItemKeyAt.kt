/*
 * Gives the key for an index by applying key to the item there.
 */
package com.teldavia.courier.ui.screens

internal class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
