package com.zenrivia.reader.desktop

/**
 * A prediction of how far the PDF layout can scroll.
 */
internal interface DesktopPdfLayoutScrollPrediction {
    /**
     * Predicted maximum vertical scroll offset.
     */
    val maxVerticalScroll: Int

    /**
     * Predicted maximum horizontal scroll offset.
     */
    val maxHorizontalScroll: Int
}
