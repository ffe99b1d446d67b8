/*
 * Makes an item-based key function work by index, passing items[index] to key.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfBookmark

private class BookmarkItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<SharedPdfBookmark>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
