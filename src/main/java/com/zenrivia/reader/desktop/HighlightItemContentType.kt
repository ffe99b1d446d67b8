/*
 * Makes an item-based content-type function work by index, passing items[index] to contentType.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation

private class HighlightItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<SharedPdfAnnotation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
