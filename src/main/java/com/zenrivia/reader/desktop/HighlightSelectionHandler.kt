package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

/**
 * Implements the four-argument function type so it can be passed wherever a (page, selection,
 * size, colour) callback is expected, and callers must keep that argument order. The state
 * holders are shared by reference, so writes made through highlightSelection reach the same state
 * the caller reads.
 */
internal class HighlightSelectionHandler(
    private val document: DesktopPdfDocument,
    private val zoomSpec: PdfZoomSpec,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val activeStroke: MutableState<List<PdfPagePoint>>,
    private val eraserPosition: MutableState<Offset?>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) : (Int, DesktopPdfTextSelection, IntSize, Int) -> Unit {
    override fun invoke(
        pageIndex: Int,
        selection: DesktopPdfTextSelection,
        pageSize: IntSize,
        colorArgb: Int,
    ) {
        // The colour is forwarded as colorArgb unchanged; no scaling or clamping
        // happens here.
        highlightSelection(
            document = document,
            zoomSpec = zoomSpec,
            pdfState = pdfState,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            pageIndex = pageIndex,
            selection = selection,
            canvasSize = pageSize,
            colorArgb = colorArgb,
        )
    }
}
