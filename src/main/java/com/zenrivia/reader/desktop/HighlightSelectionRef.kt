/*
 * Packs the document, zoom spec and the reader's Compose state holders into a function object.
 * When it is called with a page index, selection, viewport size and color, it forwards all of them
 * to highlightSelection. The MutableState holders themselves are passed, not their values. So the
 * callee reads and writes whatever each holder contains at call time.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

/**
 * Several parameters share a type, such as the start and end index holders and the start and end
 * hit holders. Swapping two of them at construction compiles but crosses their roles.
 */
private class HighlightSelectionRef(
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
    /**
     * The captured values go first in the call and the four call arguments go last. This
     * positional order has to line up with highlightSelection's parameter list.
     */
    override fun invoke(
        pageIndex: Int,
        selection: DesktopPdfTextSelection,
        viewportSize: IntSize,
        color: Int,
    ) = highlightSelection(
        document, zoomSpec, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle, pageIndex, selection, viewportSize, color
    )
}
