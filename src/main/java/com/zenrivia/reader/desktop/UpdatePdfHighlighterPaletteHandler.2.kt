package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

/**
 * selectedTool, selectedColor, documentHandleId and the captured palette are plain values fixed at
 * construction, unlike the MutableState holders, which are read when the handler runs. If the
 * tool, color or palette changes, build a new handler, or the update runs with the values it was
 * built with.
 */
internal class UpdatePdfHighlighterPaletteHandler(
    private val pdfHighlighterPalette: SharedPdfHighlighterPalette,
    private val onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    private val selectedTool: PdfInkTool,
    private val selectedColor: Int,
    private val zoomSpec: PdfZoomSpec,
    private val document: DesktopPdfDocument,
    private val documentHandleId: Long,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val activeStroke: MutableState<List<PdfPagePoint>?>,
    private val eraserPosition: MutableState<Offset?>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) : (SharedPdfHighlighterPalette) -> Unit {
    override fun invoke(palette: SharedPdfHighlighterPalette) {
        // The palette captured at construction and the incoming palette are both passed, so the
        // callee sees each.
        updatePdfHighlighterPalette(
            pdfHighlighterPalette = pdfHighlighterPalette,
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
