package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfSpreadLayout
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfReaderViewport
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun goToEmbeddedAnnotation(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    selectedEmbeddedAnnotationId: MutableState<String?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController?,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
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
    annotation: SharedPdfEmbeddedAnnotation,
) {
    // The shared annotation selection is cleared before navigating, so no annotation stays
    // selected after the jump.
    dispatchPdf(
        zoomSpec = zoomSpec,
        document = document,
        documentHandleId = documentHandleId,
        pdfState = pdfState,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        action = SharedPdfReaderAction.AnnotationSelected(null),
    )
    // The embedded selection id is also cleared, so the reader moves to the annotation's page
    // without leaving it selected.
    setSelectedEmbeddedAnnotationId(selectedEmbeddedAnnotationId, null)
    // Navigation goes through goToPage, the same path used for other jumps.
    // restorePreviousRichTextMode is true here.
    goToPage(
        document = document,
        displayMode = displayMode,
        richTextController = richTextController,
        pdfScope = pdfScope,
        pdfReaderSettings = pdfReaderSettings,
        pdfState = pdfState,
        isRichTextMode = isRichTextMode,
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        documentHandleId = documentHandleId,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        jumpHistory = jumpHistory,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreview = pdfZoomPreview,
        pageIndex = pageIndex,
        pdfZoomSettleSequence = pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
        verticalListState = verticalListState,
        targetPageIndex = annotation.pageIndex,
        restorePreviousRichTextMode = true,
    )
}

internal fun selectEmbeddedAnnotation(
    selectedEmbeddedAnnotationId: MutableState<String?>,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode?,
    richTextController: SharedPdfRichTextController?,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>?>,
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
    annotation: SharedPdfEmbeddedAnnotation?,
) {
    // The id is set before navigating. Passing null clears the selection and skips the goToPage
    // call below.
    setSelectedEmbeddedAnnotationId(selectedEmbeddedAnnotationId, annotation?.id)
    annotation?.let {
        // Only a non-null annotation causes navigation, to its own page index rather than to
        // pageIndex.
        goToPage(
            document = document,
            displayMode = displayMode,
            richTextController = richTextController,
            pdfScope = pdfScope,
            pdfReaderSettings = pdfReaderSettings,
            pdfState = pdfState,
            isRichTextMode = isRichTextMode,
            activeTextDraft = activeTextDraft,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            jumpHistory = jumpHistory,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfZoomPreview = pdfZoomPreview,
            pageIndex = pageIndex,
            pdfZoomSettleSequence = pdfZoomSettleSequence,
            pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
            pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
            verticalListState = verticalListState,
            targetPageIndex = it.pageIndex,
            restorePreviousRichTextMode = true,
        )
    }
}

internal fun dismissSelectedTextHighlightSheet(
    zoomSpec: PdfZoomSpec,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfReaderFocusRestoreRequest: MutableIntState,
) {
    // Any in-progress stroke, eraser position or text selection is dropped before the sheet
    // closes.
    clearPdfInteractionState(
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
    )
    // The sheet is dismissed through the current state value combined with zoomSpec, not through a
    // dispatched action.
    setPdfState(pdfState, withDesktopPdfTextHighlightSheetDismissed(pdfStateValue(pdfState), zoomSpec))
    // Focus is requested back for the reader only after the sheet state has been updated.
    requestPdfReaderFocusRestore(pdfReaderFocusRestoreRequest)
}

private fun deleteSelectedTextHighlight(
    zoomSpec: PdfZoomSpec,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfState: MutableState<SharedPdfReaderState>,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfReaderFocusRestoreRequest: MutableIntState,
    annotation: SharedPdfAnnotation,
) {
    // Interaction state is cleared first, the same as when the sheet is simply dismissed.
    clearPdfInteractionState(
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
    )
    // The sheet is dismissed before the deletion is dispatched. The sheet therefore never shows an
    // annotation that has already been removed.
    setPdfState(pdfState, withDesktopPdfTextHighlightSheetDismissed(pdfStateValue(pdfState), zoomSpec))
    // The deletion is addressed by annotation.id, so only that id is passed in the action.
    dispatchPdf(
        zoomSpec = zoomSpec,
        document = document,
        documentHandleId = documentHandleId,
        pdfState = pdfState,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        action = SharedPdfReaderAction.AnnotationDeleted(annotation.id),
    )
    // As with a plain dismissal, reader focus is requested last.
    requestPdfReaderFocusRestore(pdfReaderFocusRestoreRequest)
}

private fun goToSearchResult(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode?,
    pdfScope: CoroutineScope,
    searchResults: MutableState<List<SharedPdfSearchResult>>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfState: MutableState<SharedPdfReaderState>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    verticalListState: LazyListState,
    targetIndex: Int,
) {
    // With no results there is nothing to normalize or jump to. Returning here also keeps the
    // wrap-around below from indexing into an empty list, where lastIndex would be -1.
    if (readSearchResults(searchResults).isEmpty()) return
    // Wrap around: before the first result goes to the last, past the last goes to the first.
    val normalizedIndex = when {
        targetIndex < 0 -> readSearchResults(searchResults).lastIndex
        targetIndex > readSearchResults(searchResults).lastIndex -> 0
        else -> targetIndex
    }
    // The page comes from the wrapped index. With 5 results, targetIndex -1 reads result 4 and
    // targetIndex 5 reads result 0.
    val targetPage = readSearchResults(searchResults)[normalizedIndex].pageIndex
    // The jump is recorded from the current page to the result's page before any state changes, so
    // the entry holds the page the reader was on at the time.
    setJumpHistory(
        jumpHistory,
        jumpHistoryValue(jumpHistory).record(pdfStateValue(pdfState).pageIndex, targetPage, document.pageCount),
    )
    // The active text draft is committed only when the result is on another page. A result on the
    // current page leaves the draft open for further editing.
    if (targetPage != pdfStateValue(pdfState).pageIndex) {
        commitActiveTextDraft(
            activeTextDraft = activeTextDraft,
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            pdfState = pdfState,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
        )
    }
    // The shared state is told about the result first. The page change or scroll for the current
    // display mode is applied after it.
    dispatchPdf(
        zoomSpec = zoomSpec,
        document = document,
        documentHandleId = documentHandleId,
        pdfState = pdfState,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        action = SharedPdfReaderAction.GoToSearchResult(targetIndex, readSearchResults(searchResults)),
    )
    when (displayMode) {
        PdfDisplayMode.PAGINATION -> {
            // In pagination the target is normalized with the reader settings, so the requested
            // page may map to a different page index under the spread layout. That normalized
            // index is what gets compared with the current page.
            val normalizedTarget = PdfSpreadLayout.normalizePageIndex(targetPage, document.pageCount, readerSettings(pdfReaderSettings))
            // GoToPage is sent only when the normalized page differs from the current one. This
            // avoids a second dispatch when the result is already on screen.
            if (normalizedTarget != pdfStateValue(pdfState).pageIndex) {
                dispatchPdf(
                    zoomSpec = zoomSpec,
                    document = document,
                    documentHandleId = documentHandleId,
                    pdfState = pdfState,
                    activeStroke = activeStroke,
                    eraserPosition = eraserPosition,
                    selectionStartIndex = selectionStartIndex,
                    selectionEndIndex = selectionEndIndex,
                    selectionStartHit = selectionStartHit,
                    selectionEndHit = selectionEndHit,
                    textSelection = textSelection,
                    selectionMenuOffset = selectionMenuOffset,
                    activeSelectionHandle = activeSelectionHandle,
                    action = SharedPdfReaderAction.GoToPage(normalizedTarget),
                )
            }
        }

        PdfDisplayMode.VERTICAL_SCROLL -> {
            // scrollToItem suspends, so it runs in pdfScope. The lazy list is indexed by page
            // here, so the result's page is used directly as the item index.
            pdfScope.launch {
                verticalListState.scrollToItem(targetPage)
            }
        }

        // With no display mode, only the GoToSearchResult dispatch above takes effect.
        null -> Unit
    }
}

/**
 * Of the parameters, only pdfState and latestOnPageStateChange are read when the effect is
 * disposed.
 */
private fun DisposableEffectScope.onDisposePdfReader(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    verticalListState: LazyListState,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    latestPdfViewport: MutableState<SharedPdfReaderViewport?>,
    latestOnPageStateChange: State<((SharedPdfReaderState) -> Unit)?>,
    displayMode: PdfDisplayMode?,
    pdfReaderSettings: MutableState<ReaderSettings>,
): DisposableEffectResult = onDispose {
    // The final reader state is reported on dispose. The callback is read through State, so the
    // newest callback is used without restarting the effect. A null callback means nothing is
    // reported.
    latestOnPageStateChange.value?.invoke(pdfStateValue(pdfState))
}

/**
 * This returns the viewport currently stored in the pending-restore state, or null if none is set.
 */
private fun readPendingInitialViewport(
    pendingInitialViewportRestore: MutableState<SharedPdfReaderViewport?>,
): SharedPdfReaderViewport? = pendingInitialViewportRestore.value

private fun setPendingInitialViewport(
    pendingInitialViewportRestore: MutableState<SharedPdfReaderViewport?>,
    viewport: SharedPdfReaderViewport?,
) {
    // Writing null here clears any stored pending initial viewport.
    pendingInitialViewportRestore.value = viewport
}
