/*
 * Makes an item-based content-type function work by index, passing items[index] to contentType.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfBookmark

private class BookmarkItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<SharedPdfBookmark>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
