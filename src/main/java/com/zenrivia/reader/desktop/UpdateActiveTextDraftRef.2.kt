package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig

/**
 * Adapts updateActiveTextDraft to a (String, IntSize) callback. Its constructor puts
 * textStyleConfigDelegate second, while the sibling adapters take it last, so positional
 * construction must follow this class's own order.
 */
internal class UpdateActiveTextDraftRef(
    private val activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
    private val textStyleConfigDelegate: MutableState<SharedPdfTextStyleConfig>,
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
) : Function2<String, IntSize, Unit> {
    /**
     * p1 is the draft text and p2 the page size. Both are forwarded unchanged, so an empty string
     * reaches updateActiveTextDraft as it is.
     */
    override fun invoke(p1: String, p2: IntSize) {
        updateActiveTextDraft(
            activeTextDraftDelegate = activeTextDraftDelegate,
            textStyleConfigDelegate = textStyleConfigDelegate,
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            pdfStateDelegate = pdfStateDelegate,
            activeStrokeDelegate = activeStrokeDelegate,
            eraserPositionDelegate = eraserPositionDelegate,
            selectionStartIndexDelegate = selectionStartIndexDelegate,
            selectionEndIndexDelegate = selectionEndIndexDelegate,
            selectionStartHitDelegate = selectionStartHitDelegate,
            selectionEndHitDelegate = selectionEndHitDelegate,
            textSelectionDelegate = textSelectionDelegate,
            selectionMenuOffsetDelegate = selectionMenuOffsetDelegate,
            activeSelectionHandleDelegate = activeSelectionHandleDelegate,
            text = p1,
            pageSize = p2
        )
    }
}
