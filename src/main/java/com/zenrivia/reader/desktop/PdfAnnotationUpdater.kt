/*
 * Hands an annotation to updateAnnotation together with the zoom spec, the document, the document
 * handle id and the Compose state holders for reader state, ink stroke, eraser and text selection,
 * all captured at construction. Unlike the added-annotation callback, the annotation goes over as
 * it is and is not wrapped in a reader action.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

/**
 * The holders are kept as references, so updateAnnotation reads and writes the live states rather
 * than copies taken when this callback was built.
 */
private class PdfAnnotationUpdater(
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
) : (SharedPdfAnnotation) -> Unit {
    override fun invoke(annotation: SharedPdfAnnotation) {
        // Order matters here: the two index holders share a type, and so do the two hit holders,
        // so a swap would compile without error; the annotation must stay the final argument.
        updateAnnotation(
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
            annotation
        )
    }
}
