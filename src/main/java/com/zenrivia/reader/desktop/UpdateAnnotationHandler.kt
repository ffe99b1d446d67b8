/*
 * Turns updateAnnotation into a (SharedPdfAnnotation) -> Unit value by capturing the zoom spec,
 * the document, its handle id and ten Compose state holders. Only the annotation is supplied at
 * call time. zoomSpec, document and documentHandleId are fixed when the handler is built, so a
 * different zoom or document needs a new instance. The MutableState holders are shared by
 * reference, so updateAnnotation always works on their current values.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

// Callable reference to the reader screen's updateAnnotation with its captured state.
private class UpdateAnnotationHandler(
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
) : (SharedPdfAnnotation) -> Unit {
    /**
     * This is not a data class, so equality is identity. Two handlers built from the same state
     * still compare unequal.
     */
    override fun invoke(annotation: SharedPdfAnnotation) {
        // The annotation goes last, after the captured state in declaration order. The same-typed
        // start and end holders must keep their positions, because a swap would compile unnoticed.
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
