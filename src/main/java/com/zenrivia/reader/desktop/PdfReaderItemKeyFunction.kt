/*
 * Looks up the item at a list index and returns key(item).
 */
package com.zenrivia.reader.desktop

internal class PdfReaderItemKeyFunction(
    private val key: ((Int) -> Any),
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
