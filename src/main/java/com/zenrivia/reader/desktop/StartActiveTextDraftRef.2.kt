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
 * Adapts startActiveTextDraft to a three-argument callback. Callers pass arguments by position, so
 * the order page index, point, page size is part of the contract.
 */
internal class StartActiveTextDraftRef(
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
) : Function3<Int, Offset, IntSize, Unit> {
    /**
     * p1 maps to pageIndex, p2 to point and p3 to pageSize. The three types differ, so swapped
     * arguments fail to compile.
     */
    override fun invoke(p1: Int, p2: Offset, p3: IntSize) {
        // Unlike selectTextAnnotation, this gets no coroutine scope or rich-text controller, so
        // starting a draft runs without them.
        startActiveTextDraft(
            activeTextDraftDelegate = activeTextDraftDelegate,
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
            textStyleConfigDelegate = textStyleConfigDelegate,
            pageIndex = p1,
            point = p2,
            pageSize = p3
        )
    }
}
