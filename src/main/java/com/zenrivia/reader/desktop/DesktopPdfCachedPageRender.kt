/*
 * Pairs a page render with a Float scale; data-class equality and hashing compare both fields.
 */
package com.zenrivia.reader.desktop

internal data class DesktopPdfCachedPageRender(
    val render: DesktopPdfPageRender,
    val scale: Float,
)
