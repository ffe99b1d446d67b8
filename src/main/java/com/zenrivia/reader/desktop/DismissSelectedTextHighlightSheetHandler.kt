/*
 * Packages a call to dismissSelectedTextHighlightSheet as a plain () -> Unit value, so a caller
 * can run it with no arguments. It holds the zoom spec and eleven Compose state holders. The
 * holders are kept as MutableState objects, not as their values, so the callee reads and writes
 * the live state at each call. zoomSpec stays the value it had when the handler was built.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

// Callable reference to the reader screen's dismissSelectedTextHighlightSheet with its captured state.
private class DismissSelectedTextHighlightSheetHandler(
    val zoomSpec: PdfZoomSpec,
    val activeStrokeDelegate: androidx.compose.runtime.MutableState<List<PdfPagePoint>>,
    val eraserPositionDelegate: androidx.compose.runtime.MutableState<Offset?>,
    val selectionStartIndexDelegate: androidx.compose.runtime.MutableState<Int?>,
    val selectionEndIndexDelegate: androidx.compose.runtime.MutableState<Int?>,
    val selectionStartHitDelegate: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>,
    val selectionEndHitDelegate: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>,
    val textSelectionDelegate: androidx.compose.runtime.MutableState<DesktopPdfTextSelection?>,
    val selectionMenuOffsetDelegate: androidx.compose.runtime.MutableState<Offset?>,
    val activeSelectionHandleDelegate: androidx.compose.runtime.MutableState<DesktopPdfSelectionHandle?>,
    val pdfStateDelegate: androidx.compose.runtime.MutableState<SharedPdfReaderState>,
    val pdfReaderFocusRestoreRequestDelegate: androidx.compose.runtime.MutableIntState
) : () -> Unit {
    /**
     * Every call forwards the same captured objects, so repeated calls act on one shared set of
     * holders.
     */
    override fun invoke() {
        // Arguments are positional and must follow the callee's parameter order. Swapping the two
        // Int? index holders or the two hit holders would still compile but mix up start and end.
        dismissSelectedTextHighlightSheet(
            zoomSpec,
            activeStrokeDelegate,
            eraserPositionDelegate,
            selectionStartIndexDelegate,
            selectionEndIndexDelegate,
            selectionStartHitDelegate,
            selectionEndHitDelegate,
            textSelectionDelegate,
            selectionMenuOffsetDelegate,
            activeSelectionHandleDelegate,
            pdfStateDelegate,
            pdfReaderFocusRestoreRequestDelegate
        )
    }
}
