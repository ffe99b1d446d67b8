package com.zenrivia.reader.desktop

/**
 * Immutable snapshot of a zoom level and its horizontal and vertical scroll offsets.
 */
internal data class DesktopPdfNavigationZoomSnapshot(
    val zoom: Float,
    val horizontalScroll: Int,
    val verticalScroll: Int
)
