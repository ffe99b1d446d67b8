/*
 * Packages a dismiss action as a no-argument function value. The constructor captures the zoom
 * spec plus the stroke, eraser, selection, menu, handle, reader-state and focus-restore holders,
 * and each call forwards all twelve to dismissSelectedTextHighlightSheet in constructor order. The
 * holders are shared MutableState objects, so writes made by the callee land in the same state the
 * caller reads.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

private class DismissSelectedTextHighlightSheet(
    private val zoomSpec: PdfZoomSpec,
    private val activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    private val eraserPositionDelegate: MutableState<Offset?>,
    private val selectionStartIndexDelegate: MutableState<Int?>,
    private val selectionEndIndexDelegate: MutableState<Int?>,
    private val selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffsetDelegate: MutableState<Offset?>,
    private val activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>,
    private val pdfStateDelegate: MutableState<SharedPdfReaderState>,
    private val pdfReaderFocusRestoreRequestDelegate: MutableIntState,
) : () -> Unit {
    /**
     * Argument order must match the callee's parameter list; the Int? and DesktopPdfCharHit? pairs
     * share types, so swapping a start and end argument would still compile.
     */
    override fun invoke() {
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
            pdfReaderFocusRestoreRequestDelegate,
        )
    }
}
