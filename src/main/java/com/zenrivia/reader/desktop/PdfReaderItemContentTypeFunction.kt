/*
 * Turns a lazy-list index into the item at that index, then returns its content type.
 */
package com.zenrivia.reader.desktop

internal class PdfReaderItemContentTypeFunction(
    private val contentType: ((Int) -> Any?),
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
