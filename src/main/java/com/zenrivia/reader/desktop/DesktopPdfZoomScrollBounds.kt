/*
 * Four optional scroll positions and limits, horizontal and vertical; every field defaults to
 * null.
 */
package com.zenrivia.reader.desktop

data class DesktopPdfZoomScrollBounds(
    val currentHorizontalScroll: Int? = null,
    val maxHorizontalScroll: Int? = null,
    val currentVerticalScroll: Int? = null,
    val maxVerticalScroll: Int? = null,
)
