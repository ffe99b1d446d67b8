/*
 * Packages a highlighter-palette change as a function value that takes the new palette. The
 * constructor captures the current palette, the change callback, the selected tool and color, the
 * zoom spec, the document and its handle id, plus the reader-state, stroke, eraser, selection,
 * menu-offset and handle holders. Each call forwards all of these, together with the incoming
 * palette, to updatePdfHighlighterPalette. The MutableState holders are shared with the caller, so
 * updates made by the callee show up wherever those states are read.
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
 * Plain values such as selectedTool, selectedColor and documentHandleId are fixed when the
 * instance is built, so picking up later changes needs a new instance.
 */
private class UpdatePdfHighlighterPalette(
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
    private val activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>,
) : (SharedPdfHighlighterPalette) -> Unit {
    /**
     * The new palette goes last, after the held pdfHighlighterPalette. The callee gets both the
     * held palette and the incoming one, plus the stroke, eraser and selection state.
     */
    override fun invoke(palette: SharedPdfHighlighterPalette) {
        // Eighteen arguments are passed by position, and several neighbours share a type, so a
        // reordering would still compile.
        updatePdfHighlighterPalette(
            pdfHighlighterPalette,
            onPdfHighlighterPaletteChange,
            selectedTool,
            selectedColor,
            zoomSpec,
            document,
            documentHandleId,
            pdfStateDelegate,
            activeStrokeDelegate,
            eraserPositionDelegate,
            selectionStartIndexDelegate,
            selectionEndIndexDelegate,
            selectionStartHitDelegate,
            selectionEndHitDelegate,
            textSelectionDelegate,
            selectionMenuOffsetDelegate,
            activeSelectionHandleDelegate,
            palette,
        )
    }
}
