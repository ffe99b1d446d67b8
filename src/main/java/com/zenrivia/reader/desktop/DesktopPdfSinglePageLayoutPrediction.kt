/*
 * Holds a predicted single-page layout: a root offset plus the maximum scroll values exposed
 * through DesktopPdfLayoutScrollPrediction.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset

data class DesktopPdfSinglePageLayoutPrediction(
    val rootOffset: Offset,
    override val maxHorizontalScroll: Int,
    override val maxVerticalScroll: Int,
) : DesktopPdfLayoutScrollPrediction
