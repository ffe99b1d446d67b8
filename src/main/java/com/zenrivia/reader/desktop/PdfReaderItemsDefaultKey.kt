/*
 * Returns null as the key for any item it is given.
 */
package com.zenrivia.reader.desktop

internal object PdfReaderItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
