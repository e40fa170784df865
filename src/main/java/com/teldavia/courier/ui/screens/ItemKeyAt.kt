package com.teldavia.courier.ui.screens

internal class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Returns the key of items[index]; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
