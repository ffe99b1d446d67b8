package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfSpreadLayout
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextLog
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun goToPage(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    target: Int,
    scrollVertical: Boolean = true,
    recordJump: Boolean = false,
    saveRichTextBeforePageChange: Boolean = true,
    commitPendingZoomPreview: Boolean = true
) {
    // coerceIn throws when the upper bound is below the lower one, so an empty document falls back
    // to 0 as the bound. With 10 pages, a target of 12 becomes 9 and a target of -3 becomes 0.
    val boundedTarget = target.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0))
    // In pagination the target is normalized by PdfSpreadLayout against the current reader
    // settings.
    val clampedTarget = if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.normalizePageIndex(boundedTarget, document.pageCount, pdfReaderSettings.value)
    } else {
        boundedTarget
    }
    // Read before dispatchPdf changes the state, so the change check and the jump record both see
    // the page being left.
    val currentPage = pdfState.value.pageIndex
    // In pagination, picking the other page of the current spread still counts as a page change.
    val selectingDifferentPageInSpread = displayMode == PdfDisplayMode.PAGINATION &&
        boundedTarget != currentPage
    SharedPdfRichTextLog.d(
        "desktop.goToPage target=$target clamped=$clampedTarget current=$currentPage" +
            " richMode=${isRichTextMode.value} scrollVertical=$scrollVertical recordJump=$recordJump" +
            " saveRich=$saveRichTextBeforePageChange activePage=${richTextController.activePageIndex}"
    )
    if (clampedTarget != currentPage || selectingDifferentPageInSpread) {
        // The open text draft is committed while pdfState still points at the old page, before
        // anything else moves.
        commitActiveTextDraft(
            activeTextDraft, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
            selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
            selectionMenuOffset, activeSelectionHandle
        )
        if (isRichTextMode.value && saveRichTextBeforePageChange) {
            SharedPdfRichTextLog.d(
                "desktop.goToPage savingRichTextBeforePageChange from=$currentPage to=$clampedTarget"
            )
            // The save is launched and not awaited, so navigation goes ahead while it runs. It
            // only happens in rich-text mode when the caller allows it.
            pdfScope.launch {
                richTextController.saveImmediate()
            }
        }
    }
    if (recordJump) {
        jumpHistory.value = jumpHistory.value.record(currentPage, clampedTarget, document.pageCount)
    }
    if (commitPendingZoomPreview) {
        // Any pending zoom preview is committed toward the new target before the page change is
        // dispatched.
        commitPendingPdfZoomPreviewForNavigation(
            pageHorizontalScrollState, pageVerticalScrollState, zoomSpec, zoomCommitJob, zoomAnchorJob,
            displayMode, document, pdfScope, pdfZoomPreview, pageIndex, pdfZoomSettleSequence,
            documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
            pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, clampedTarget
        )
    }
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, SharedPdfReaderAction.GoToPage(clampedTarget)
    )
    // Only vertical-scroll mode has a list to move. scrollToItem suspends, so it is launched on
    // pdfScope.
    if (scrollVertical && displayMode == PdfDisplayMode.VERTICAL_SCROLL) {
        pdfScope.launch {
            verticalListState.scrollToItem(clampedTarget)
        }
    }
}

private fun updatePdfPageScrub(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pageScrubStartPage: MutableState<Int?>,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pageScrubPreview: MutableState<Int?>,
    value: Float
) {
    // Remember where the scrub started so the jump can be recorded when it finishes.
    if (pageScrubStartPage.value == null) {
        pageScrubStartPage.value = pdfState.value.pageIndex
    }
    // This only sets the preview. The page does not change until finishPdfPageScrub.
    val targetPage = desktopPdfPageScrubTarget(value, document.pageCount, displayMode, pdfReaderSettings.value)
    pageScrubPreview.value = targetPage
}

private fun finishPdfPageScrub(
    document: DesktopPdfDocument,
    pageScrubStartPage: MutableState<Int?>,
    pageScrubPreview: MutableState<Int?>,
    pdfState: MutableState<SharedPdfReaderState>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState
) {
    // Captured before the scrub state is cleared below.
    val startPage = pageScrubStartPage.value
    // The commit target is worked out from the preview, the current page and the page count. The
    // preview may be null if no update happened.
    val targetPage = desktopPdfPageScrubCommitTarget(
        pageScrubPreview.value,
        pdfState.value.pageIndex,
        document.pageCount
    )
    // Cleared before navigating, so the next update begins a new scrub with a fresh start page.
    pageScrubStartPage.value = null
    pageScrubPreview.value = null
    if (startPage != null) {
        // The scrub's jump is recorded here, from the page where the scrub began. goToPage below
        // keeps recordJump false, so the move is not recorded a second time from the
        // already-updated current page.
        jumpHistory.value = jumpHistory.value.record(startPage, targetPage, document.pageCount)
    }
    goToPage(
        document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode,
        activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob,
        zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore, verticalListState, targetPage
    )
}

private fun previousPdfPageTarget(
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>
): Int =
    if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.previousPageIndex(pageIndex, document.pageCount, pdfReaderSettings.value)
    } else {
        // In non-paginated mode this can be -1 on the first page. It is not clamped here.
        pageIndex - 1
    }

private fun nextPdfPageTarget(
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>
): Int =
    if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.nextPageIndex(pageIndex, document.pageCount, pdfReaderSettings.value)
    } else {
        // This can equal pageCount on the last page. It is not clamped here.
        pageIndex + 1
    }

private fun goBackInJumpHistory(
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState
) {
    // With no back entry, nothing changes.
    val backPage = jumpHistory.value.backPage ?: return
    // History is stepped back before navigating. goToPage runs with recordJump left false, so
    // going back does not push a fresh entry that would undo the step.
    jumpHistory.value = jumpHistory.value.stepBack()
    goToPage(
        document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode,
        activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob,
        zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore, verticalListState, backPage
    )
}
