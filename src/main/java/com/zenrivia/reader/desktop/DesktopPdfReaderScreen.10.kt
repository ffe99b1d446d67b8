package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderExternalLookupAction
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.externalLookupUrl
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotationDefaults
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun goForwardInJumpHistory(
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
    // Returns without changing history when there is no forward page. History is stepped before
    // goToPage runs. Unlike link activation, no recordJump argument is passed here.
    val targetPage = jumpHistory.value.forwardPage ?: return
    jumpHistory.value = jumpHistory.value.stepForward()
    goToPage(
        document, displayMode, richTextController, pdfScope,
        pdfReaderSettings, pdfState, isRichTextMode, activeTextDraft,
        zoomSpec, documentHandleId, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit,
        selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, jumpHistory, pageHorizontalScrollState,
        pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex,
        pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore, verticalListState, targetPage
    )
}

internal fun activatePdfLink(
    pageIndex: Int,
    document: DesktopPdfDocument,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    featurePolicy: SharedFeaturePolicy,
    externalLinkDialogUrl: MutableState<String?>,
    target: DesktopPdfLinkTarget
) {
    // Only a destination inside 0 until pageCount is treated as internal. A missing or
    // out-of-range destination falls through to the URI branch, so an internal target always wins
    // over a URI on the same link.
    target.destPageIndex?.takeIf { it in 0 until document.pageCount }?.let { targetPage ->
        logPdfLink("activate_internal fromPage=${pageIndex + 1} targetPage=${targetPage + 1}")
        clearPdfInteractionState(
            activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
            activeSelectionHandle
        )
        // Internal link jumps are recorded so they can be undone with jump back.
        goToPage(
            document, displayMode, richTextController, pdfScope,
            pdfReaderSettings, pdfState, isRichTextMode,
            activeTextDraft, zoomSpec, documentHandleId, activeStroke,
            eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection,
            selectionMenuOffset, activeSelectionHandle, jumpHistory,
            pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob,
            pdfZoomPreview, pageIndex, pdfZoomSettleSequence,
            pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore,
            verticalListState, targetPage, recordJump = true
        )
        return
    }
    // A null or blank URI skips this branch and reaches the ignored-link log below.
    target.uri?.takeIf { it.isNotBlank() }?.let { rawUrl ->
        val url = normalizedExternalUrl(rawUrl)
        logPdfLink("activate_external fromPage=${pageIndex + 1} url=\"${logPreview(url)}\"")
        // Interaction state is cleared even when the policy blocks external lookup, so clicking a
        // blocked link still drops any selection or stroke in progress.
        clearPdfInteractionState(
            activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
            activeSelectionHandle
        )
        // The URL is only handed to the dialog state here; nothing opens it at this point.
        if (featurePolicy.externalLookup) {
            externalLinkDialogUrl.value = url
        }
        return
    }
    logPdfLink(
        "activate_ignored fromPage=${pageIndex + 1} dest=${target.destPageIndex} uri=\"${logPreview(target.uri.orEmpty())}\""
    )
}

private fun toggleBookmark(
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    targetPage: Int
) {
    // Clamps to a valid page. With pageCount 10, a targetPage of 12 becomes 9. With pageCount 0,
    // the upper bound is coerced to 0, so the page is 0.
    val page = targetPage.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0))
    // The bookmark label is one-based, so page 9 is stored as "Page 10".
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke,
        eraserPosition, selectionStartIndex, selectionEndIndex,
        selectionStartHit, selectionEndHit, textSelection,
        selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.BookmarkToggled(page, "Page ${page + 1}", System.currentTimeMillis())
    )
}

internal fun copySelection(clipboardManager: ClipboardManager, selection: DesktopPdfTextSelection) {
    // Blank selected text leaves the clipboard unchanged.
    selection.text.takeIf { it.isNotBlank() }?.let {
        clipboardManager.setText(AnnotatedString(it))
    }
}

internal fun highlightSelection(
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pageIndex: Int,
    selection: DesktopPdfTextSelection,
    canvasSize: IntSize,
    colorArgb: Int = SharedPdfAnnotationDefaults.configFor(PdfInkTool.HIGHLIGHTER).colorArgb
) {
    // The same timestamp is used as the annotation id suffix and as createdAt.
    val now = System.currentTimeMillis()
    // Prefer freshly measured text rects merged per line; fall back to the selection's own line bounds.
    val highlightBounds = mergePdfBoundsByLine(
        DesktopPdfium.textRectsForRange(
            document,
            pageIndex,
            selection.startIndex,
            selection.endIndex,
            canvasSize.width,
            canvasSize.height
        )
            .map { it.toPdfPageBounds() }
            .filter { it.right > it.left && it.bottom > it.top }
    ).ifEmpty { selection.lineBounds }
    logPdfSelection(
        "highlight_create page=${pageIndex + 1} range=${selection.startIndex}..${selection.endIndex} " +
            "chars=${selection.text.length} lines=${highlightBounds.size} text=\"${logPreview(selection.text)}\""
    )
    logPdfSelection(
        "highlight_store page=${pageIndex + 1} range=${selection.startIndex}..${selection.endIndex} mode=dynamic_range"
    )
    highlightBounds.forEachIndexed { index, bounds ->
        logPdfSelection(
            "highlight_bound page=${pageIndex + 1} index=$index left=${formatLogFloat(bounds.left)} " +
                "top=${formatLogFloat(bounds.top)} right=${formatLogFloat(bounds.right)} " +
                "bottom=${formatLogFloat(bounds.bottom)}"
        )
    }
    // rect is the first merged line, or null when both the measured and the fallback bounds are
    // empty.
    val annotation = SharedPdfAnnotation(
        id = "highlight_$now",
        pageIndex = pageIndex,
        kind = PdfAnnotationKind.HIGHLIGHT,
        tool = PdfInkTool.HIGHLIGHTER,
        rect = highlightBounds.firstOrNull(),
        bounds = highlightBounds,
        textValue = selection.text,
        colorArgb = SharedPdfHighlighterPalette(listOf(colorArgb)).sanitized().colors.first(),
        sourceStartIndex = selection.startIndex,
        sourceEndIndex = selection.endIndex,
        createdAt = now
    )
    // The highlight is added to the state before the selection is cleared, because the selection's
    // range and text are read above.
    pdfState.value = withDesktopPdfTextSelectionHighlightAdded(pdfState.value, annotation, zoomSpec)
    clearPdfInteractionState(
        activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle
    )
}

internal fun clearSelection(
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>
) {
    // Resets only selection state; active stroke and eraser position are left as they are.
    textSelection.value = null
    selectionStartIndex.value = null
    selectionEndIndex.value = null
    selectionStartHit.value = null
    selectionEndHit.value = null
    selectionMenuOffset.value = null
    activeSelectionHandle.value = null
}

internal fun openPdfExternalLookup(
    featurePolicy: SharedFeaturePolicy,
    action: ReaderExternalLookupAction,
    text: String
) {
    // Does nothing when the policy disables external lookup.
    if (!featurePolicy.externalLookup) return
    val normalizedText = text.trim()
    // Text is trimmed before the blank check, so whitespace-only input opens nothing.
    if (normalizedText.isBlank()) return
    // The lookup text is capped at 1800 characters before the URL is built. A 2000-character
    // selection sends only its first 1800 characters.
    openExternalUrl(externalLookupUrl(action, normalizedText.take(1800)))
}

private fun currentPdfPageText(
    document: DesktopPdfDocument,
    pageIndex: Int,
    maxChars: Int = 8000
): String {
    // Any failure while reading page text yields an empty string. The text is trimmed before
    // truncation, so leading whitespace does not count against maxChars.
    return runCatching {
        document.textPageData(pageIndex).text.trim().take(maxChars)
    }.getOrDefault("")
}
