package com.zenrivia.reader.shared.opds

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Where a streamed catalog book lives, written as a book path: the catalog it came from, the page
 * image URL template ({pageNumber} counts from 0, {maxWidth} is optional) and the page count.
 */
data class SharedOpdsStreamUri(
    val catalogId: String,
    val pageUrlTemplate: String,
    val pageCount: Int,
) {
    fun pageUrl(pageIndex: Int, maxWidth: Int = DEFAULT_MAX_WIDTH): String =
        pageUrlTemplate.replace("{pageNumber}", pageIndex.toString()).replace("{maxWidth}", maxWidth.toString())

    override fun toString(): String =
        "$SCHEME${encode(catalogId)}/$pageCount?${encode(pageUrlTemplate)}"

    companion object {
        private const val SCHEME = "opds-stream://"
        const val DEFAULT_MAX_WIDTH = 1600

        /** The stream a book path names, or null when the path is not an OPDS stream URI. */
        fun parse(value: String): SharedOpdsStreamUri? {
            if (!value.startsWith(SCHEME)) return null
            val catalogId = value.removePrefix(SCHEME).substringBefore('/')
            val pageCount = value.substringAfter(SCHEME).substringAfter('/').substringBefore('?').toIntOrNull()
            val template = value.substringAfter('?', "")
            if (catalogId.isEmpty() || pageCount == null || template.isEmpty()) return null
            return SharedOpdsStreamUri(decode(catalogId), decode(template), pageCount)
        }

        private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8)
        private fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)
    }
}
