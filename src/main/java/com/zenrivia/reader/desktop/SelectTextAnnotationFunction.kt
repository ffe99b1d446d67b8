/*
 * Binds the state that selecting a text annotation works with into one object called with just the
 * annotation. That state includes the rich text controller, the active draft holder, the text
 * style config and the selection and drawing holders. Each call hands the captured values to
 * selectTextAnnotation, with the annotation placed last.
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
 * Fields hold the state holders themselves rather than snapshots, so selectTextAnnotation works on
 * their values at call time. Only documentHandleId, a Long, is a plain value fixed at
 * construction.
 */
private class SelectTextAnnotationFunction(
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
) {
    /**
     * Parameter order must match selectTextAnnotation exactly. The selection index and hit holders
     * come in same-typed start and end pairs, so swapping them would compile silently and mix up
     * the two ends.
     */
    operator fun invoke(annotation: SharedPdfAnnotation) {
        selectTextAnnotation(
            pdfScope,
            isRichTextModeDelegate,
            richTextController,
            activeTextDraftDelegate,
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
            textStyleConfigDelegate,
            annotation,
        )
    }
}
