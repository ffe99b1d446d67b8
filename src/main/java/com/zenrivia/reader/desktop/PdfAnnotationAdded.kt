/*
 * Turns a newly created annotation into a reader action. An instance holds the zoom spec, the
 * document, the document handle id and ten Compose state holders. Each call wraps the given
 * SharedPdfAnnotation in SharedPdfReaderAction.AnnotationAdded and passes it, with every captured
 * value, to dispatchPdf. The holders go over as objects, not as their current values, so
 * dispatchPdf works on the live states as they stand at call time.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

/**
 * Because it implements the function type, an instance can be passed to any parameter typed
 * (SharedPdfAnnotation) -> Unit.
 */
private class PdfAnnotationAdded(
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
        // The arguments are positional, and the start and end index holders share a type, as do
        // the two hit holders, so swapping either pair would still compile; keep the order in step
        // with dispatchPdf's parameters and the action last.
        dispatchPdf(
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
            SharedPdfReaderAction.AnnotationAdded(annotation)
        )
    }
}
