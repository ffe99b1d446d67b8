package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEvent
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Keyboard-command handling for the desktop PDF reader: scrolling, paging, zooming and
// search key commands, and the routing of a key event to the matching command.

private fun runPdfKeyCommand(
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    isFullscreenState: MutableState<Boolean>,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettingsState: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfStateState: MutableState<SharedPdfReaderState>,
    isRichTextModeState: MutableState<Boolean>,
    activeTextDraftState: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeState: MutableState<List<PdfPagePoint>>,
    eraserPositionState: MutableState<Offset?>,
    selectionStartIndexState: MutableState<Int>,
    selectionEndIndexState: MutableState<Int>,
    selectionStartHitState: MutableState<DesktopPdfCharHit?>,
    selectionEndHitState: MutableState<DesktopPdfCharHit?>,
    textSelectionState: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetState: MutableState<Offset?>,
    activeSelectionHandleState: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistoryState: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreviewState: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequenceState: MutableIntState,
    pdfNavigationScrollRestoreSequenceState: MutableIntState,
    pendingPdfNavigationScrollRestoreState: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    command: DesktopPdfKeyCommand,
): Boolean = when (command) {
    // This only leaves fullscreen. It never turns fullscreen on.
    DesktopPdfKeyCommand.EXIT_FULLSCREEN -> {
        setPdfFullscreen(onFullscreenChange, isFullscreenState, enabled = false)
        true
    }
    // The target comes from previousPdfPageTarget, which takes the display mode and reader
    // settings as well as the current index. A step may therefore be more than one page, so do not
    // swap it for pageIndex - 1.
    DesktopPdfKeyCommand.PREVIOUS_PAGE -> {
        // goToPage receives the whole reader state, including both scroll states, jump history and
        // zoom jobs, not just the target.
        goToPage(
            document = document,
            pdfReaderDisplayMode = displayMode,
            richTextController = richTextController,
            pdfScope = pdfScope,
            pdfReaderSettingsState = pdfReaderSettingsState,
            pdfStateState = pdfStateState,
            isRichTextModeState = isRichTextModeState,
            activeTextDraftState = activeTextDraftState,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStrokeState = activeStrokeState,
            eraserPositionState = eraserPositionState,
            selectionStartIndexState = selectionStartIndexState,
            selectionEndIndexState = selectionEndIndexState,
            selectionStartHitState = selectionStartHitState,
            selectionEndHitState = selectionEndHitState,
            textSelectionState = textSelectionState,
            selectionMenuOffsetState = selectionMenuOffsetState,
            activeSelectionHandleState = activeSelectionHandleState,
            jumpHistoryState = jumpHistoryState,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfZoomPreviewState = pdfZoomPreviewState,
            pageIndex = pageIndex,
            pdfZoomSettleSequenceState = pdfZoomSettleSequenceState,
            pdfNavigationScrollRestoreSequenceState = pdfNavigationScrollRestoreSequenceState,
            pendingPdfNavigationScrollRestoreState = pendingPdfNavigationScrollRestoreState,
            verticalListState = verticalListState,
            target = previousPdfPageTarget(
                displayMode = displayMode,
                pageIndex = pageIndex,
                document = document,
                pdfReaderSettingsState = pdfReaderSettingsState,
            )
        )
        // The key counts as handled whatever target was computed.
        true
    }
    // Mirrors PREVIOUS_PAGE with nextPdfPageTarget, and is subject to the same rule about using
    // the helper rather than plain index arithmetic.
    DesktopPdfKeyCommand.NEXT_PAGE -> {
        goToPage(
            document = document,
            pdfReaderDisplayMode = displayMode,
            richTextController = richTextController,
            pdfScope = pdfScope,
            pdfReaderSettingsState = pdfReaderSettingsState,
            pdfStateState = pdfStateState,
            isRichTextModeState = isRichTextModeState,
            activeTextDraftState = activeTextDraftState,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStrokeState = activeStrokeState,
            eraserPositionState = eraserPositionState,
            selectionStartIndexState = selectionStartIndexState,
            selectionEndIndexState = selectionEndIndexState,
            selectionStartHitState = selectionStartHitState,
            selectionEndHitState = selectionEndHitState,
            textSelectionState = textSelectionState,
            selectionMenuOffsetState = selectionMenuOffsetState,
            activeSelectionHandleState = activeSelectionHandleState,
            jumpHistoryState = jumpHistoryState,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfZoomPreviewState = pdfZoomPreviewState,
            pageIndex = pageIndex,
            pdfZoomSettleSequenceState = pdfZoomSettleSequenceState,
            pdfNavigationScrollRestoreSequenceState = pdfNavigationScrollRestoreSequenceState,
            pendingPdfNavigationScrollRestoreState = pendingPdfNavigationScrollRestoreState,
            verticalListState = verticalListState,
            target = nextPdfPageTarget(
                displayMode = displayMode,
                pageIndex = pageIndex,
                document = document,
                pdfReaderSettingsState = pdfReaderSettingsState,
            )
        )
        true
    }
    // Arrow keys scroll by a fixed step instead of changing pages.
    DesktopPdfKeyCommand.SCROLL_UP -> scrollPdfVertically(
        pdfScope = pdfScope,
        readerDisplayMode = displayMode,
        verticalListState = verticalListState,
        pageVerticalScrollState = pageVerticalScrollState,
        delta = -96f,
    )
    // Same step as SCROLL_UP with the opposite sign: 96 down against -96 up.
    DesktopPdfKeyCommand.SCROLL_DOWN -> scrollPdfVertically(
        pdfScope = pdfScope,
        readerDisplayMode = displayMode,
        verticalListState = verticalListState,
        pageVerticalScrollState = pageVerticalScrollState,
        delta = 96f,
    )
    // Jumps to index 0 in every display mode, without going through the page-target helpers.
    DesktopPdfKeyCommand.FIRST_PAGE -> {
        goToPage(
            document = document,
            pdfReaderDisplayMode = displayMode,
            richTextController = richTextController,
            pdfScope = pdfScope,
            pdfReaderSettingsState = pdfReaderSettingsState,
            pdfStateState = pdfStateState,
            isRichTextModeState = isRichTextModeState,
            activeTextDraftState = activeTextDraftState,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStrokeState = activeStrokeState,
            eraserPositionState = eraserPositionState,
            selectionStartIndexState = selectionStartIndexState,
            selectionEndIndexState = selectionEndIndexState,
            selectionStartHitState = selectionStartHitState,
            selectionEndHitState = selectionEndHitState,
            textSelectionState = textSelectionState,
            selectionMenuOffsetState = selectionMenuOffsetState,
            activeSelectionHandleState = activeSelectionHandleState,
            jumpHistoryState = jumpHistoryState,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfZoomPreviewState = pdfZoomPreviewState,
            pageIndex = pageIndex,
            pdfZoomSettleSequenceState = pdfZoomSettleSequenceState,
            pdfNavigationScrollRestoreSequenceState = pdfNavigationScrollRestoreSequenceState,
            pendingPdfNavigationScrollRestoreState = pendingPdfNavigationScrollRestoreState,
            verticalListState = verticalListState,
            target = 0,
        )
        true
    }
    // The last page is index pageCount - 1, for example 11 for a 12-page document.
    DesktopPdfKeyCommand.LAST_PAGE -> {
        goToPage(
            document = document,
            pdfReaderDisplayMode = displayMode,
            richTextController = richTextController,
            pdfScope = pdfScope,
            pdfReaderSettingsState = pdfReaderSettingsState,
            pdfStateState = pdfStateState,
            isRichTextModeState = isRichTextModeState,
            activeTextDraftState = activeTextDraftState,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStrokeState = activeStrokeState,
            eraserPositionState = eraserPositionState,
            selectionStartIndexState = selectionStartIndexState,
            selectionEndIndexState = selectionEndIndexState,
            selectionStartHitState = selectionStartHitState,
            selectionEndHitState = selectionEndHitState,
            textSelectionState = textSelectionState,
            selectionMenuOffsetState = selectionMenuOffsetState,
            activeSelectionHandleState = activeSelectionHandleState,
            jumpHistoryState = jumpHistoryState,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfZoomPreviewState = pdfZoomPreviewState,
            pageIndex = pageIndex,
            pdfZoomSettleSequenceState = pdfZoomSettleSequenceState,
            pdfNavigationScrollRestoreSequenceState = pdfNavigationScrollRestoreSequenceState,
            pendingPdfNavigationScrollRestoreState = pendingPdfNavigationScrollRestoreState,
            verticalListState = verticalListState,
            target = document.pageCount - 1,
        )
        true
    }
    // Opening search only dispatches SearchOpened. It does not cancel a pending zoom preview or
    // touch navigation state.
    DesktopPdfKeyCommand.SEARCH -> {
        dispatchPdf(
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            pdfStateState = pdfStateState,
            activeStrokeState = activeStrokeState,
            eraserPositionState = eraserPositionState,
            selectionStartIndexState = selectionStartIndexState,
            selectionEndIndexState = selectionEndIndexState,
            selectionStartHitState = selectionStartHitState,
            selectionEndHitState = selectionEndHitState,
            textSelectionState = textSelectionState,
            selectionMenuOffsetState = selectionMenuOffsetState,
            activeSelectionHandleState = activeSelectionHandleState,
            action = SharedPdfReaderAction.SearchOpened,
        )
        true
    }
    // The pending zoom preview is cancelled before the zoom action is dispatched. This stops a
    // preview still settling, or its commit job, from being applied after, or on top of, the
    // keyboard zoom step.
    DesktopPdfKeyCommand.ZOOM_IN -> {
        cancelPendingPdfZoomPreview(
            pdfZoomSettleSequenceState = pdfZoomSettleSequenceState,
            pdfZoomCommitJob = zoomCommitJob,
            pdfZoomPreviewState = pdfZoomPreviewState,
        )
        // ZoomBy takes a relative step. Zoom in uses 0.15 and zoom out uses -0.15, so one press of
        // each returns to the same step count.
        dispatchPdf(
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            pdfStateState = pdfStateState,
            activeStrokeState = activeStrokeState,
            eraserPositionState = eraserPositionState,
            selectionStartIndexState = selectionStartIndexState,
            selectionEndIndexState = selectionEndIndexState,
            selectionStartHitState = selectionStartHitState,
            selectionEndHitState = selectionEndHitState,
            textSelectionState = textSelectionState,
            selectionMenuOffsetState = selectionMenuOffsetState,
            activeSelectionHandleState = activeSelectionHandleState,
            action = SharedPdfReaderAction.ZoomBy(0.15f),
        )
        true
    }
    // Same order as ZOOM_IN: cancel the preview first, then dispatch the negative step.
    DesktopPdfKeyCommand.ZOOM_OUT -> {
        cancelPendingPdfZoomPreview(
            pdfZoomSettleSequenceState = pdfZoomSettleSequenceState,
            pdfZoomCommitJob = zoomCommitJob,
            pdfZoomPreviewState = pdfZoomPreviewState,
        )
        // The step is the negated ZOOM_IN amount. Keep the two values in sync.
        dispatchPdf(
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            pdfStateState = pdfStateState,
            activeStrokeState = activeStrokeState,
            eraserPositionState = eraserPositionState,
            selectionStartIndexState = selectionStartIndexState,
            selectionEndIndexState = selectionEndIndexState,
            selectionStartHitState = selectionStartHitState,
            selectionEndHitState = selectionEndHitState,
            textSelectionState = textSelectionState,
            selectionMenuOffsetState = selectionMenuOffsetState,
            activeSelectionHandleState = activeSelectionHandleState,
            action = SharedPdfReaderAction.ZoomBy(-0.15f),
        )
        true
    }
}

/**
 * Scrolls one fixed step in the direction given by delta's sign. Returns true as soon as the
 * scroll is launched, before it runs. So the key is consumed even when the view is already at an
 * edge and cannot move. The scroll runs in pdfScope because scrollBy is a suspend function and key
 * handling is not.
 */
private fun scrollPdfVertically(
    pdfScope: CoroutineScope,
    readerDisplayMode: PdfDisplayMode,
    verticalListState: LazyListState,
    pageVerticalScrollState: ScrollState,
    delta: Float,
): Boolean {
    // Continuous mode scrolls the page list; paginated modes scroll within the current page.
    pdfScope.launch {
        // Only VERTICAL_SCROLL moves the page list. Every other display mode scrolls inside the
        // current page's own vertical scroll state, so paging never happens here.
        if (readerDisplayMode == PdfDisplayMode.VERTICAL_SCROLL) {
            verticalListState.scrollBy(delta)
        } else {
            pageVerticalScrollState.scrollBy(delta)
        }
    }
    return true
}

/**
 * True while a text draft exists, while rich-text mode is on, or while the TEXT tool is selected
 * together with a TEXT annotation. The tool alone does not count, and a null annotation fails that
 * clause. The result is passed to the key mapping so keys can be left to text input during
 * editing.
 */
private fun isPdfTextEditingActive(
    selectedTool: PdfInkTool,
    selectedAnnotation: SharedPdfAnnotation?,
    activeTextDraftState: MutableState<SharedPdfTextDraft?>,
    isRichTextModeState: MutableState<Boolean>,
): Boolean =
    activeTextDraftState.value != null ||
        (selectedTool == PdfInkTool.TEXT && selectedAnnotation?.kind == PdfAnnotationKind.TEXT) ||
        isRichTextModeState.value

/**
 * Returns false when the event maps to no command, so the caller can let the event go elsewhere.
 * Otherwise it returns whatever the command handler reports.
 */
private fun handlePdfReaderKeyEvent(
    rightToLeftPdfPaginationActive: Boolean,
    isFullscreenState: MutableState<Boolean>,
    selectedTool: PdfInkTool,
    selectedAnnotation: SharedPdfAnnotation?,
    activeTextDraftState: MutableState<SharedPdfTextDraft?>,
    isRichTextModeState: MutableState<Boolean>,
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettingsState: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfStateState: MutableState<SharedPdfReaderState>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeState: MutableState<List<PdfPagePoint>>,
    eraserPositionState: MutableState<Offset?>,
    selectionStartIndexState: MutableState<Int>,
    selectionEndIndexState: MutableState<Int>,
    selectionStartHitState: MutableState<DesktopPdfCharHit?>,
    selectionEndHitState: MutableState<DesktopPdfCharHit?>,
    textSelectionState: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetState: MutableState<Offset?>,
    activeSelectionHandleState: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistoryState: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreviewState: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequenceState: MutableIntState,
    pdfNavigationScrollRestoreSequenceState: MutableIntState,
    pendingPdfNavigationScrollRestoreState: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    event: KeyEvent,
): Boolean {
    // The mapping also takes the fullscreen flag, text-editing state and right-to-left flag, so
    // one key can map to different commands, or to none, depending on them.
    val command = desktopPdfKeyCommandOrNull(
        event,
        isFullscreenState.value,
        isPdfTextEditingActive(
            selectedTool = selectedTool,
            selectedAnnotation = selectedAnnotation,
            activeTextDraftState = activeTextDraftState,
            isRichTextModeState = isRichTextModeState,
        ),
        rightToLeftPdfPaginationActive,
    ) ?: return false
    // pageIndex and displayMode are the values captured by the caller. Page targets are worked out
    // from them, not from live scroll position.
    return runPdfKeyCommand(
        document = document,
        onFullscreenChange = onFullscreenChange,
        isFullscreenState = isFullscreenState,
        displayMode = displayMode,
        pageIndex = pageIndex,
        pdfReaderSettingsState = pdfReaderSettingsState,
        richTextController = richTextController,
        pdfScope = pdfScope,
        pdfStateState = pdfStateState,
        isRichTextModeState = isRichTextModeState,
        activeTextDraftState = activeTextDraftState,
        zoomSpec = zoomSpec,
        documentHandleId = documentHandleId,
        activeStrokeState = activeStrokeState,
        eraserPositionState = eraserPositionState,
        selectionStartIndexState = selectionStartIndexState,
        selectionEndIndexState = selectionEndIndexState,
        selectionStartHitState = selectionStartHitState,
        selectionEndHitState = selectionEndHitState,
        textSelectionState = textSelectionState,
        selectionMenuOffsetState = selectionMenuOffsetState,
        activeSelectionHandleState = activeSelectionHandleState,
        jumpHistoryState = jumpHistoryState,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreviewState = pdfZoomPreviewState,
        pdfZoomSettleSequenceState = pdfZoomSettleSequenceState,
        pdfNavigationScrollRestoreSequenceState = pdfNavigationScrollRestoreSequenceState,
        pendingPdfNavigationScrollRestoreState = pendingPdfNavigationScrollRestoreState,
        verticalListState = verticalListState,
        command = command,
    )
}
