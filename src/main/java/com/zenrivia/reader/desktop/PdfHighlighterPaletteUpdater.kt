/*
 * Binds the many inputs of updatePdfHighlighterPalette into a (SharedPdfHighlighterPalette) ->
 * Unit object, so the caller supplies only the next palette. Plain values are fixed when the
 * object is built. The MutableState holders are shared with the caller, so reads and writes
 * through them happen at call time.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

/**
 * selectedTool, selectedColor, zoomSpec, document, documentHandleId and the current palette are
 * captured as values, so a change to any of them needs a new instance. The ten state holders are
 * shared by reference and need no rebuild.
 */
internal class PdfHighlighterPaletteUpdater(
    private val pdfHighlighterPalette: SharedPdfHighlighterPalette,
    private val onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    private val selectedTool: PdfInkTool,
    private val selectedColor: Int,
    private val zoomSpec: PdfZoomSpec,
    private val document: DesktopPdfDocument,
    private val documentHandleId: Long,
    private val pdfStateDelegate: MutableState<SharedPdfReaderState>,
    private val activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    private val eraserPositionDelegate: MutableState<Offset?>,
    private val selectionStartIndexDelegate: MutableState<Int?>,
    private val selectionEndIndexDelegate: MutableState<Int?>,
    private val selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffsetDelegate: MutableState<Offset?>,
    private val activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>
) : (SharedPdfHighlighterPalette) -> Unit {
    override fun invoke(palette: SharedPdfHighlighterPalette) {
        // Both the palette captured at construction and the incoming one are passed, as
        // pdfHighlighterPalette and nextPalette. The change callback is forwarded without being
        // called here.
        updatePdfHighlighterPalette(pdfHighlighterPalette = pdfHighlighterPalette,
            onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
            selectedTool = selectedTool,
            selectedColor = selectedColor,
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            pdfState = pdfStateDelegate,
            activeStroke = activeStrokeDelegate,
            eraserPosition = eraserPositionDelegate,
            selectionStartIndex = selectionStartIndexDelegate,
            selectionEndIndex = selectionEndIndexDelegate,
            selectionStartHit = selectionStartHitDelegate,
            selectionEndHit = selectionEndHitDelegate,
            textSelection = textSelectionDelegate,
            selectionMenuOffset = selectionMenuOffsetDelegate,
            activeSelectionHandle = activeSelectionHandleDelegate,
            nextPalette = palette)
    }
}
