/*
 * Turns updatePdfHighlighterPalette into a (SharedPdfHighlighterPalette) -> Unit value. It
 * captures the current palette, a palette-change callback, the selected tool and colour, the zoom
 * spec, the document with its handle id, and ten Compose state holders. The plain values are fixed
 * at construction, while the MutableState holders are shared by reference and reflect whatever
 * they hold when invoked. Because the class is internal rather than private, any code in the
 * module can build one.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

// Callable reference to the reader screen's updatePdfHighlighterPalette with its captured state.
internal class UpdatePdfHighlighterPaletteHandler(
    val pdfHighlighterPalette: SharedPdfHighlighterPalette,
    val onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    val selectedTool: PdfInkTool,
    val selectedColor: Int,
    val zoomSpec: PdfZoomSpec,
    val document: DesktopPdfDocument,
    val documentHandleId: Long,
    val pdfStateDelegate: androidx.compose.runtime.MutableState<SharedPdfReaderState>,
    val activeStrokeDelegate: androidx.compose.runtime.MutableState<List<PdfPagePoint>>,
    val eraserPositionDelegate: androidx.compose.runtime.MutableState<Offset?>,
    val selectionStartIndexDelegate: androidx.compose.runtime.MutableState<Int?>,
    val selectionEndIndexDelegate: androidx.compose.runtime.MutableState<Int?>,
    val selectionStartHitDelegate: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>,
    val selectionEndHitDelegate: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>,
    val textSelectionDelegate: androidx.compose.runtime.MutableState<DesktopPdfTextSelection?>,
    val selectionMenuOffsetDelegate: androidx.compose.runtime.MutableState<Offset?>,
    val activeSelectionHandleDelegate: androidx.compose.runtime.MutableState<DesktopPdfSelectionHandle?>
) : (SharedPdfHighlighterPalette) -> Unit {
    /**
     * The palette argument is separate from the captured pdfHighlighterPalette, and both reach the
     * callee. The captured field keeps the value from construction, even if a newer palette is
     * passed here.
     */
    override fun invoke(palette: SharedPdfHighlighterPalette) {
        // The captured palette is passed first and the argument last. Both have the same type, so
        // swapping them would compile silently. The other arguments follow the field order, which
        // must match the callee's parameters.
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
            palette
        )
    }
}
