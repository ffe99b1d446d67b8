/*
 * Turns the choice of a single text annotation into a call to selectTextAnnotation. The handler
 * captures the coroutine scope, the rich text controller, the zoom spec, the document and its
 * handle id. It also captures state holders for rich text mode, the active text draft, reader
 * state, stroke, eraser, text selection and the text style config. On each call it forwards all of
 * them together with the chosen annotation. The holders are passed as MutableState objects, not
 * values, so the callee works against the state current at call time and has access to update it.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig

import kotlinx.coroutines.CoroutineScope

/**
 * Implements (SharedPdfAnnotation) -> Unit so it can be handed out as a select-annotation
 * callback. Beyond what the annotations-changed handler captures, it also carries pdfScope, the
 * rich text controller and the mode, draft and style states.
 */
internal class SelectTextAnnotationRef(
    private val pdfScope: CoroutineScope,
    private val isRichTextModeDelegate: MutableState<Boolean>,
    private val richTextController: SharedPdfRichTextController,
    private val activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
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
    private val textStyleConfigDelegate: MutableState<SharedPdfTextStyleConfig>,
) : (SharedPdfAnnotation) -> Unit {
    override fun invoke(annotation: SharedPdfAnnotation) {
        // Every argument is passed by name, so the constructor's parameter order does not have to
        // match selectTextAnnotation's parameter order.
        selectTextAnnotation(
            pdfScope = pdfScope,
            isRichTextMode = isRichTextModeDelegate,
            richTextController = richTextController,
            activeTextDraft = activeTextDraftDelegate,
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
            textStyleConfig = textStyleConfigDelegate,
            annotation = annotation
        )
    }
}
