package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation

/**
 * Makes an item-based key function work by index, passing items[index] to key.
 */
private class HighlightItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<SharedPdfAnnotation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
