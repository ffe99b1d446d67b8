/*
 * Holds zoom preview values with no behaviour: two zoom levels, an optional anchor and page index,
 * root offsets, optional scroll targets and a sequence counter.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode

data class DesktopPdfZoomPreview(
    val baseZoom: Float,
    val zoom: Float,
    val anchor: Offset?,
    val displayMode: PdfDisplayMode,
    val pageIndex: Int?,
    val viewportRootOffset: Offset = Offset.Zero,
    val pageRootOffset: Offset? = null,
    val commitTargetHorizontalScroll: Int? = null,
    val commitTargetVerticalScroll: Int? = null,
    val diagnosticSequence: Int = 0,
)
