package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Click handlers that move to the previous and next PDF page, and the handler
// that collapses or expands the PDF text-to-speech overlay.

// Navigates to the page before the current one for the active display mode.
private fun pdfReaderScreenOnPreviousPage(
    displayMode: PdfDisplayMode,
    displayPageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfReaderScope: CoroutineScope,
    pdfState: MutableState<*>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<*>,
    pdfZoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<*>,
    pdfEraserPosition: MutableState<Offset?>,
    pdfSelectionStart: MutableState<Int?>,
    pdfSelectionEnd: MutableState<Int?>,
    pdfSelectionStartHit: MutableState<DesktopPdfTextHit?>,
    pdfSelectionEndHit: MutableState<DesktopPdfTextHit?>,
    pdfTextSelection: MutableState<DesktopPdfTextSelection?>,
    pdfSelectionMenuOffset: MutableState<Offset?>,
    pdfDraggingSelectionHandle: MutableState<DesktopPdfSelectionHandleDrag?>,
    jumpHistory: MutableState<List<DesktopPdfJumpCheckpoint>>,
    pdfPageHorizontalScrollState: ScrollState,
    pdfPageVerticalScrollState: ScrollState,
    pdfZoomCommitJob: AtomicReference<Job?>,
    pdfZoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<PdfZoomSpec?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfNavigationScrollRestore?>,
    pdfPageListState: LazyListState,
) {
    // Arguments are positional and follow goToPage's order, not this function's: document comes
    // before displayMode, and displayPageIndex sits after pdfZoomPreview. Several are
    // MutableState<*>, so swapping two of them would still compile, so keep this order when
    // editing. The target is the last argument. It comes from previousPdfPageTarget, which also
    // takes the display mode, the document and the settings, so the step back is not fixed at one
    // page.
    goToPage(
        document,
        displayMode,
        richTextController,
        pdfReaderScope,
        pdfReaderSettings,
        pdfState,
        isRichTextMode,
        activeTextDraft,
        pdfZoomSpec,
        documentHandleId,
        activeStroke,
        pdfEraserPosition,
        pdfSelectionStart,
        pdfSelectionEnd,
        pdfSelectionStartHit,
        pdfSelectionEndHit,
        pdfTextSelection,
        pdfSelectionMenuOffset,
        pdfDraggingSelectionHandle,
        jumpHistory,
        pdfPageHorizontalScrollState,
        pdfPageVerticalScrollState,
        pdfZoomCommitJob,
        pdfZoomAnchorJob,
        pdfZoomPreview,
        displayPageIndex,
        pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore,
        pdfPageListState,
        previousPdfPageTarget(displayMode, displayPageIndex, document, pdfReaderSettings),
    )
}

// Navigates to the page after the current one for the active display mode.
private fun pdfReaderScreenOnNextPage(
    displayMode: PdfDisplayMode,
    displayPageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfReaderScope: CoroutineScope,
    pdfState: MutableState<*>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<*>,
    pdfZoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<*>,
    pdfEraserPosition: MutableState<Offset?>,
    pdfSelectionStart: MutableState<Int?>,
    pdfSelectionEnd: MutableState<Int?>,
    pdfSelectionStartHit: MutableState<DesktopPdfTextHit?>,
    pdfSelectionEndHit: MutableState<DesktopPdfTextHit?>,
    pdfTextSelection: MutableState<DesktopPdfTextSelection?>,
    pdfSelectionMenuOffset: MutableState<Offset?>,
    pdfDraggingSelectionHandle: MutableState<DesktopPdfSelectionHandleDrag?>,
    jumpHistory: MutableState<List<DesktopPdfJumpCheckpoint>>,
    pdfPageHorizontalScrollState: ScrollState,
    pdfPageVerticalScrollState: ScrollState,
    pdfZoomCommitJob: AtomicReference<Job?>,
    pdfZoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<PdfZoomSpec?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfNavigationScrollRestore?>,
    pdfPageListState: LazyListState,
) {
    // This is the same call as in the previous-page handler except for the target from
    // nextPdfPageTarget. Change both calls together so that moving in either direction passes the
    // same state to goToPage.
    goToPage(
        document,
        displayMode,
        richTextController,
        pdfReaderScope,
        pdfReaderSettings,
        pdfState,
        isRichTextMode,
        activeTextDraft,
        pdfZoomSpec,
        documentHandleId,
        activeStroke,
        pdfEraserPosition,
        pdfSelectionStart,
        pdfSelectionEnd,
        pdfSelectionStartHit,
        pdfSelectionEndHit,
        pdfTextSelection,
        pdfSelectionMenuOffset,
        pdfDraggingSelectionHandle,
        jumpHistory,
        pdfPageHorizontalScrollState,
        pdfPageVerticalScrollState,
        pdfZoomCommitJob,
        pdfZoomAnchorJob,
        pdfZoomPreview,
        displayPageIndex,
        pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore,
        pdfPageListState,
        nextPdfPageTarget(displayMode, displayPageIndex, document, pdfReaderSettings),
    )
}

/**
 * Stores the collapsed flag exactly as requested, with no toggling. Passing the current value
 * again leaves the overlay as it is.
 */
private fun pdfReaderScreenOnTtsOverlayCollapsedChange(
    isPdfTtsOverlayCollapsed: MutableState<Boolean>,
    collapsed: Boolean,
) {
    isPdfTtsOverlayCollapsed.value = collapsed
}
