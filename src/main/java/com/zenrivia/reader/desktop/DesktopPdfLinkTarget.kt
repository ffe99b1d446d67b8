/*
 * Holds where a link points: an external URI, a page index, or neither.
 */
package com.zenrivia.reader.desktop

internal data class DesktopPdfLinkTarget(
    val uri: String? = null,
    val destPageIndex: Int? = null
)
