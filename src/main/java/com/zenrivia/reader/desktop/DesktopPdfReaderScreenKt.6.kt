package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// Moves to the page before the current one, using the default navigation options.
private fun pdfReaderScreenGoToPreviousPage(
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfStateDelegate: MutableState<*>,
    isRichTextModeDelegate: MutableState<Boolean>,
    activeTextDraftDelegate: MutableState<*>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeDelegate: MutableState<*>,
    eraserPositionDelegate: MutableState<*>,
    selectionStartIndexDelegate: MutableState<*>,
    selectionEndIndexDelegate: MutableState<*>,
    selectionStartHitDelegate: MutableState<*>,
    selectionEndHitDelegate: MutableState<*>,
    textSelectionDelegate: MutableState<*>,
    selectionMenuOffsetDelegate: MutableState<*>,
    activeSelectionHandleDelegate: MutableState<*>,
    jumpHistoryDelegate: MutableState<*>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<*>,
    zoomAnchorJob: AtomicReference<*>,
    pdfZoomPreviewDelegate: MutableState<*>,
    pdfZoomSettleSequenceDelegate: MutableIntState,
    pdfNavigationScrollRestoreSequenceDelegate: MutableIntState,
    pendingPdfNavigationScrollRestoreDelegate: MutableState<*>,
    verticalListState: LazyListState,
): Unit {
    // The target page comes from pdfReaderScreenPreviousPdfPageTarget, which also receives the
    // display mode, document and settings. This function never subtracts from pageIndex itself.
    // pageIndex is passed twice: once as the current position for pdfReaderScreenGoToPage and once
    // to compute the target. All reader state is forwarded unchanged, and this wrapper reads or
    // writes none of it.
    pdfReaderScreenGoToPage(document, displayMode, richTextController, pdfScope, pdfReaderSettingsDelegate, pdfStateDelegate, isRichTextModeDelegate, activeTextDraftDelegate, zoomSpec, documentHandleId, activeStrokeDelegate, eraserPositionDelegate, selectionStartIndexDelegate, selectionEndIndexDelegate, selectionStartHitDelegate, selectionEndHitDelegate, textSelectionDelegate, selectionMenuOffsetDelegate, activeSelectionHandleDelegate, jumpHistoryDelegate, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreviewDelegate, pageIndex, pdfZoomSettleSequenceDelegate, pdfNavigationScrollRestoreSequenceDelegate, pendingPdfNavigationScrollRestoreDelegate, verticalListState, pdfReaderScreenPreviousPdfPageTarget(displayMode, pageIndex, document, pdfReaderSettingsDelegate), false, false, false, false, Int.MIN_VALUE, 7, null)
    return Unit
}

// Moves to the page after the current one, using the default navigation options.
private fun pdfReaderScreenGoToNextPage(
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfStateDelegate: MutableState<*>,
    isRichTextModeDelegate: MutableState<Boolean>,
    activeTextDraftDelegate: MutableState<*>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeDelegate: MutableState<*>,
    eraserPositionDelegate: MutableState<*>,
    selectionStartIndexDelegate: MutableState<*>,
    selectionEndIndexDelegate: MutableState<*>,
    selectionStartHitDelegate: MutableState<*>,
    selectionEndHitDelegate: MutableState<*>,
    textSelectionDelegate: MutableState<*>,
    selectionMenuOffsetDelegate: MutableState<*>,
    activeSelectionHandleDelegate: MutableState<*>,
    jumpHistoryDelegate: MutableState<*>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<*>,
    zoomAnchorJob: AtomicReference<*>,
    pdfZoomPreviewDelegate: MutableState<*>,
    pdfZoomSettleSequenceDelegate: MutableIntState,
    pdfNavigationScrollRestoreSequenceDelegate: MutableIntState,
    pendingPdfNavigationScrollRestoreDelegate: MutableState<*>,
    verticalListState: LazyListState,
): Unit {
    // The target page comes from pdfReaderScreenNextPdfPageTarget, so any bound check or
    // display-mode step size lives there, not here. pageIndex is passed both as the current
    // position and as input for the target. The trailing arguments match the ones in
    // pdfReaderScreenGoToPreviousPage, so both directions navigate with the same options.
    pdfReaderScreenGoToPage(document, displayMode, richTextController, pdfScope, pdfReaderSettingsDelegate, pdfStateDelegate, isRichTextModeDelegate, activeTextDraftDelegate, zoomSpec, documentHandleId, activeStrokeDelegate, eraserPositionDelegate, selectionStartIndexDelegate, selectionEndIndexDelegate, selectionStartHitDelegate, selectionEndHitDelegate, textSelectionDelegate, selectionMenuOffsetDelegate, activeSelectionHandleDelegate, jumpHistoryDelegate, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreviewDelegate, pageIndex, pdfZoomSettleSequenceDelegate, pdfNavigationScrollRestoreSequenceDelegate, pendingPdfNavigationScrollRestoreDelegate, verticalListState, pdfReaderScreenNextPdfPageTarget(displayMode, pageIndex, document, pdfReaderSettingsDelegate), false, false, false, false, Int.MIN_VALUE, 7, null)
    return Unit
}

/**
 * Takes the state first and the new value second, so a caller can bind the state and pass this
 * where a Boolean callback is expected.
 */
private fun pdfReaderScreenOnTtsOverlayCollapsedChange(isPdfTtsOverlayCollapsedDelegate: MutableState<Boolean>, it: Boolean): Unit {
    // The flag is forwarded as received, with no comparison against the current value, so a
    // repeated value still reaches the setter.
    pdfReaderScreenSetPdfTtsOverlayCollapsed(isPdfTtsOverlayCollapsedDelegate, it)
    return Unit
}
