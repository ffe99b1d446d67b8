/*
 * Turns a new annotation list into a reader action. The handler captures the zoom spec, the
 * document and its handle id. It also captures the state holders for reader state, the active
 * stroke, the eraser position and the text selection. On each call it wraps the list in
 * SharedPdfReaderAction.AnnotationsChanged and passes everything to dispatchPdf. The holders are
 * captured as MutableState objects rather than their values, so dispatchPdf works with whatever
 * those states hold when the callback fires.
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
 * Implements the function type (List<SharedPdfAnnotation>) -> Unit, so an instance can be passed
 * directly wherever a callback of that shape is expected.
 */
internal class AnnotationsChangedHandler(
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
) : (List<SharedPdfAnnotation>) -> Unit {
    /**
     * The list is forwarded unchanged, so an empty list still produces an AnnotationsChanged
     * action.
     */
    override fun invoke(annotations: List<SharedPdfAnnotation>) {
        dispatchPdf(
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
            action = SharedPdfReaderAction.AnnotationsChanged(annotations)
        )
    }
}
