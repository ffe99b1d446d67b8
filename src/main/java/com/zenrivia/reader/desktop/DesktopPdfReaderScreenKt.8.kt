package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExternalLookupAction
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.SearchHighlightMode
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Jumps to the chosen search result, then toggles the search results panel.
private fun searchResultsToggleAction(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pdfScope: CoroutineScope,
    pdfSearchState: MutableState<DesktopPdfSearchState?>,
    pdfJumpHistory: MutableState<DesktopPdfJumpHistory>,
    pdfState: MutableState<DesktopPdfViewState>,
    activeTextDraft: MutableState<ActiveTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<DesktopPdfActiveStroke?>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfTextHitResult?>,
    selectionEndHit: MutableState<DesktopPdfTextHitResult?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfReaderSettings: MutableState<SharedReaderSettings>,
    verticalListState: LazyListState,
    index: Int,
) {
    // The chosen index is forwarded as given, with no bounds check in this function.
    goToSearchResult(
        document,
        displayMode,
        pdfScope,
        pdfSearchState,
        pdfJumpHistory,
        pdfState,
        activeTextDraft,
        zoomSpec,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        pdfReaderSettings,
        verticalListState,
        index,
    )
    // The toggle is dispatched only after goToSearchResult has been called. The jump therefore
    // starts from the panel state as it stood before the toggle.
    dispatchPdf(
        zoomSpec,
        document,
        documentHandleId,
        pdfState,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        SharedPdfReaderAction.SearchResultsPanelToggled,
    )
}

/**
 * Steps one result back from activeSearchIndex.
 */
private fun previousSearchResultAction(
    activeSearchIndex: Int,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pdfScope: CoroutineScope,
    pdfSearchState: MutableState<DesktopPdfSearchState?>,
    pdfJumpHistory: MutableState<DesktopPdfJumpHistory>,
    pdfState: MutableState<DesktopPdfViewState>,
    activeTextDraft: MutableState<ActiveTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<DesktopPdfActiveStroke?>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfTextHitResult?>,
    selectionEndHit: MutableState<DesktopPdfTextHitResult?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfReaderSettings: MutableState<SharedReaderSettings>,
    verticalListState: LazyListState,
) {
    // The index is passed on without a bounds check, so from the first result this sends -1.
    goToSearchResult(
        document,
        displayMode,
        pdfScope,
        pdfSearchState,
        pdfJumpHistory,
        pdfState,
        activeTextDraft,
        zoomSpec,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        pdfReaderSettings,
        verticalListState,
        activeSearchIndex - 1,
    )
}

/**
 * Steps one result forward from activeSearchIndex.
 */
private fun nextSearchResultAction(
    activeSearchIndex: Int,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pdfScope: CoroutineScope,
    pdfSearchState: MutableState<DesktopPdfSearchState?>,
    pdfJumpHistory: MutableState<DesktopPdfJumpHistory>,
    pdfState: MutableState<DesktopPdfViewState>,
    activeTextDraft: MutableState<ActiveTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<DesktopPdfActiveStroke?>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfTextHitResult?>,
    selectionEndHit: MutableState<DesktopPdfTextHitResult?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfReaderSettings: MutableState<SharedReaderSettings>,
    verticalListState: LazyListState,
) {
    // The index is passed on without a bounds check, so from the last of n results this sends n.
    goToSearchResult(
        document,
        displayMode,
        pdfScope,
        pdfSearchState,
        pdfJumpHistory,
        pdfState,
        activeTextDraft,
        zoomSpec,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        pdfReaderSettings,
        verticalListState,
        activeSearchIndex + 1,
    )
}

/**
 * This wraps goToPage and adds the rule that settings are not saved while rich text mode is on.
 */
private fun goToPageAction(
    clampedPage: Int,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<SharedReaderSettings>,
    pdfState: MutableState<DesktopPdfViewState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<ActiveTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<DesktopPdfActiveStroke?>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfTextHitResult?>,
    selectionEndHit: MutableState<DesktopPdfTextHitResult?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<DesktopPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfNavigationScrollRestore?>,
    verticalListState: LazyListState,
) {
    // Settings are saved only when rich text mode is off. In rich text mode the page still
    // changes, but saveSettings is false. clampedPage is the target and pageIndex is the current
    // page; neither is clamped in this function.
    goToPage(
        document,
        displayMode,
        richTextController,
        pdfScope,
        pdfReaderSettings,
        pdfState,
        isRichTextMode,
        activeTextDraft,
        zoomSpec,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        jumpHistory,
        pageHorizontalScrollState,
        pageVerticalScrollState,
        zoomCommitJob,
        zoomAnchorJob,
        pdfZoomPreview,
        pageIndex,
        pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore,
        verticalListState,
        clampedPage,
        saveSettings = !isRichTextMode.isRichTextModeOf(),
    )
}

/**
 * Only the selected text is sent to the external lookup, using the SEARCH action. The page and
 * position of the selection are not passed.
 */
private fun searchSelectedText(
    featurePolicy: SharedFeaturePolicy,
    selection: DesktopPdfTextSelection,
): Unit =
    openPdfExternalLookup(
        featurePolicy = featurePolicy,
        action = ReaderExternalLookupAction.SEARCH,
        text = selection.text,
    )

/**
 * Vertical and spread modes feed the same pdfZoomViewportSize state, so the size last reported by
 * either mode is the one kept.
 */
private fun pageViewportSizeChangeAction(
    pdfZoomViewportSize: MutableState<IntSize>,
    size: IntSize,
): Unit = pdfZoomViewportSize.setPdfZoomViewportSize(size)

/**
 * Produces one log line per root offset change. seq is the current zoom settle sequence, prev is
 * the stored offset, and next is the new one. preview is true while pdfZoomPreview holds a value.
 */
private fun verticalZoomSettleLogMessage(
    rootOffset: Offset,
    scale: Float,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomViewportRootOffset: MutableState<Offset>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
): String =
    "viewport_layout seq=${pdfZoomSettleSequence.pdfZoomSettleSequenceOf()} mode=vertical prev=${pdfZoomViewportRootOffset.pdfZoomViewportRootOffsetOf().formatLogOffset()} next=${rootOffset.formatLogOffset()} scale=${scale.formatLogFloat()} preview=${pdfZoomPreview.pdfZoomPreviewOf() != null}"

/**
 * Records where the vertical viewport sits within the root and logs when that position moves.
 */
private fun verticalViewportRootOffsetChanged(
    pdfZoomViewportRootOffset: MutableState<Offset>,
    scale: Float,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    coordinates: LayoutCoordinates,
) {
    // This is measured in root coordinates. It changes whenever the viewport moves within the
    // window, not only when the zoom changes.
    val rootOffset = coordinates.positionInRoot()
    // Only a changed offset is logged. An equal offset produces no log line but is still stored
    // below.
    if (rootOffset != pdfZoomViewportRootOffset.pdfZoomViewportRootOffsetOf()) {
        // The message is supplied as a lambda, so its string is built only when logPdfZoomSettle
        // invokes it.
        logPdfZoomSettle {
            verticalZoomSettleLogMessage(
                rootOffset = rootOffset,
                scale = scale,
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
                pdfZoomPreview = pdfZoomPreview,
            )
        }
    }
    // This store must stay after the comparison and the log. If it moved earlier, the stored
    // offset would already equal rootOffset, the change check would never pass, and prev would
    // show the new value. The store runs on every call, whether or not the offset changed.
    pdfZoomViewportRootOffset.setPdfZoomViewportRootOffset(rootOffset)
}

// One list item per page, keyed by its page index.
private fun LazyListScope.addPageItems(
    document: DesktopPdfDocument,
    scale: Float,
    zoomSpec: PdfZoomSpec,
    pdfAnnotations: List<DesktopPdfAnnotation>,
    activeSearchIndex: Int,
    searchHighlightMode: SearchHighlightMode,
    activePdfTtsChunk: ReaderTtsChunk?,
    searchQuery: String,
    isTextSelectionMode: Boolean,
    selectedAnnotationId: String?,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    pdfHighlighterColors: List<Int>,
    strokeWidth: Float,
    richTextController: SharedPdfRichTextController,
    readerAiByokSettings: ReaderAiByokSettings,
    cloudTtsControlsAvailable: Boolean,
    featurePolicy: SharedFeaturePolicy,
    pdfThemeStyle: DesktopPdfThemeStyle,
    verticalRenderWindow: IntRange,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<SharedReaderSettings>,
    pdfState: MutableState<DesktopPdfViewState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<ActiveTextDraft?>,
    documentHandleId: Long,
    activeStroke: MutableState<DesktopPdfActiveStroke?>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfTextHitResult?>,
    selectionEndHit: MutableState<DesktopPdfTextHitResult?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfScope: CoroutineScope,
    pdfJumpHistory: MutableState<DesktopPdfJumpHistory>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    pdfZoomSettleSequence: MutableIntState,
    pageIndex: Int,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfNavigationScrollRestore?>,
    verticalListState: LazyListState,
    clipboardManager: ClipboardManager,
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    onReaderAiEntitlementRequired: (SharedPdfFeature, SharedPdfReaderAiPaidAction) -> Unit,
    pdfAiResultRequestId: MutableState<Long>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    pdfExtrasState: MutableState<DesktopPdfExtrasState?>,
    aiAdapter: AiAdapter,
    pdfHubSummaryResult: MutableState<DesktopPdfHubSummaryResult?>,
    summaryCacheStore: DesktopSummaryCacheStore,
    onPaidFeatureError: (Throwable?) -> Unit,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pdfTtsJob: MutableState<Job?>,
    stringResolver: SharedStringResolver,
    onCloudTtsEntitlementRequired: () -> Unit,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    selectedEmbeddedAnnotationId: MutableState<String?>,
    externalLinkDialogUrl: MutableState<String?>,
    textStyleConfig: MutableState<ReaderTextStyleConfig>,
    verticalPageRootOffsets: SnapshotStateMap<Int, Offset>,
    pdfSearchState: MutableState<DesktopPdfSearchState?>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    pdfZoomViewportRootOffset: MutableState<Offset>,
) {
    // When pageCount is 0 the list is empty and no page is composed. The keys are the indices 0
    // until pageCount, so they are unique, and a page's remembered item state follows its index
    // across recomposition. A new list of pageCount Ints is built each time this runs.
    items(
        items = (0 until document.pageCount).toList(),
        key = { it },
    ) { page ->
        DesktopPdfReaderViewport(
            page = page,
            document = document,
            scale = scale,
            zoomSpec = zoomSpec,
            annotations = pdfAnnotations,
            activeSearchIndex = activeSearchIndex,
            searchHighlightMode = searchHighlightMode,
            activePdfTtsChunk = activePdfTtsChunk,
            searchQuery = searchQuery,
            isTextSelectionMode = isTextSelectionMode,
            selectedAnnotationId = selectedAnnotationId,
            selectedTool = selectedTool,
            selectedColor = selectedColor,
            pdfHighlighterColors = pdfHighlighterColors,
            strokeWidth = strokeWidth,
            richTextController = richTextController,
            readerAiByokSettings = readerAiByokSettings,
            cloudTtsControlsAvailable = cloudTtsControlsAvailable,
            featurePolicy = featurePolicy,
            pdfThemeStyle = pdfThemeStyle,
            verticalRenderWindow = verticalRenderWindow,
            displayMode = displayMode,
            pdfReaderSettings = pdfReaderSettings,
            pdfState = pdfState,
            isRichTextMode = isRichTextMode,
            activeTextDraft = activeTextDraft,
            documentHandleId = documentHandleId,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStart = selectionStart,
            selectionEnd = selectionEnd,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            pdfScope = pdfScope,
            pdfJumpHistory = pdfJumpHistory,
            pdfZoomPreview = pdfZoomPreview,
            horizontalScrollState = pageHorizontalScrollState,
            verticalScrollState = pageVerticalScrollState,
            pdfZoomSettleSequence = pdfZoomSettleSequence,
            currentPageIndex = pageIndex,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
            pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
            verticalListState = verticalListState,
            clipboardManager = clipboardManager,
            pdfHighlighterPalette = pdfHighlighterPalette,
            onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
            onReaderAiEntitlementRequired = onReaderAiEntitlementRequired,
            pdfAiResultRequestId = pdfAiResultRequestId,
            dismissedPdfAiResultRequestId = dismissedPdfAiResultRequestId,
            pdfExtrasState = pdfExtrasState,
            aiAdapter = aiAdapter,
            pdfHubSummaryResult = pdfHubSummaryResult,
            summaryCacheStore = summaryCacheStore,
            onPaidFeatureError = onPaidFeatureError,
            ttsAdapter = ttsAdapter,
            pdfTtsJob = pdfTtsJob,
            stringResolver = stringResolver,
            onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
            ttsReplacementPreferences = ttsReplacementPreferences,
            selectedEmbeddedAnnotationId = selectedEmbeddedAnnotationId,
            onLinkClick = { url -> externalLinkDialogUrl.value = url },
            textStyleConfig = textStyleConfig,
            verticalPageRootOffsets = verticalPageRootOffsets,
            searchResults = pdfSearchState,
            isHighlighterSnapEnabled = isHighlighterSnapEnabled,
            pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
        )
    }
}

/**
 * This mirrors pageViewportSizeChangeAction. Both write the one shared pdfZoomViewportSize.
 */
private fun spreadViewportSizeChangeAction(
    pdfZoomViewportSize: MutableState<IntSize>,
    size: IntSize,
): Unit = pdfZoomViewportSize.setPdfZoomViewportSize(size)

/**
 * This is identical to the vertical message except for mode=spread, which tells the two layouts
 * apart in the shared log.
 */
private fun spreadZoomSettleLogMessage(
    rootOffset: Offset,
    scale: Float,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomViewportRootOffset: MutableState<Offset>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
): String =
    "viewport_layout seq=${pdfZoomSettleSequence.pdfZoomSettleSequenceOf()} mode=spread prev=${pdfZoomViewportRootOffset.pdfZoomViewportRootOffsetOf().formatLogOffset()} next=${rootOffset.formatLogOffset()} scale=${scale.formatLogFloat()} preview=${pdfZoomPreview.pdfZoomPreviewOf() != null}"

/**
 * This is the spread counterpart of verticalViewportRootOffsetChanged; only the mode tag in the
 * log differs.
 */
private fun spreadViewportRootOffsetChanged(
    pdfZoomViewportRootOffset: MutableState<Offset>,
    scale: Float,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    coordinates: LayoutCoordinates,
) {
    val rootOffset = coordinates.positionInRoot()
    if (rootOffset != pdfZoomViewportRootOffset.pdfZoomViewportRootOffsetOf()) {
        logPdfZoomSettle {
            spreadZoomSettleLogMessage(
                rootOffset = rootOffset,
                scale = scale,
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
                pdfZoomPreview = pdfZoomPreview,
            )
        }
    }
    // The ordering rule from the vertical case applies here: store only after comparing and
    // logging, or the change is never seen. Spread and vertical both write the same
    // pdfZoomViewportRootOffset state. After a mode switch, the first comparison is made against
    // whatever the other mode stored last.
    pdfZoomViewportRootOffset.setPdfZoomViewportRootOffset(rootOffset)
}
