package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

// Forwards a palette change to updatePdfHighlighterPalette together with the captured reader state.
private class PdfHighlighterPaletteUpdater(
    private val pdfHighlighterPalette: SharedPdfHighlighterPalette,
    private val onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    private val selectedTool: PdfInkTool,
    private val selectedColor: Int,
    private val zoomSpec: PdfZoomSpec,
    private val document: DesktopPdfDocument,
    private val documentHandleId: Long,
    private val pdfState: MutableState<SharedPdfReaderState?>,
    private val activeStroke: MutableState<List<PdfPagePoint>>,
    private val eraserPosition: MutableState<Offset?>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) : (SharedPdfHighlighterPalette) -> Unit {
    /**
     * The new palette comes in as the argument, while currentPalette is the one captured when this
     * object was built, so the callee sees both the old and the new value. Tool, color, zoom spec
     * and handle id are plain values fixed at construction, so an instance must be rebuilt when
     * any of them changes.
     */
    override fun invoke(palette: SharedPdfHighlighterPalette) {
        // The MutableState holders go through as references, not read values, so the callee works
        // on their values at call time.
        updatePdfHighlighterPalette(
            currentPalette = pdfHighlighterPalette,
            onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
            selectedTool = selectedTool,
            selectedColor = selectedColor,
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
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
            palette = palette,
        )
    }
}
