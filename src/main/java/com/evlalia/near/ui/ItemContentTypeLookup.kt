/*
 * Maps a lazy-list index to the content type of the item there.
 */
package com.evlalia.near.ui

internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
