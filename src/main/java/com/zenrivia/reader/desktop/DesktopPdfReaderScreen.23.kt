package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Scrolls both page axes by the drag delta.
private fun pagePanHandler(pdfScope: CoroutineScope, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState): (Offset) -> Unit {
    // Each pan event launches its own coroutine, so back-to-back drags can have several scrolls in
    // flight at once.
    return { pan ->
        pdfScope.launch {
            // The delta is negated so the page follows the pointer: a drag of pan.x = +10 lowers
            // the horizontal scroll value by 10, and ScrollState.scrollBy stops at 0 and maxValue.
            pageHorizontalScrollState.scrollBy(-pan.x)
            // Runs after the horizontal scroll within the same coroutine, so the two axes move one
            // after the other, not as one step.
            pageVerticalScrollState.scrollBy(-pan.y)
        }
    }
}

/**
 * Runs the DEFINE AI action on the selected text. Only selection.text is passed on. pageIndex is
 * captured when the handler is built, so a handler kept past a page change reports the old page.
 */
private fun defineSelectedTextHandler(
    aiByokSettings: ReaderAiByokSettings,
    onReaderAiEntitlementRequired: (ReaderAiFeature, () -> Unit) -> Unit,
    pdfScope: CoroutineScope,
    pdfAiResultRequestIdDelegate: MutableState<Int?>,
    dismissedPdfAiResultRequestIdDelegate: MutableState<Int?>,
    pdfExtrasStateDelegate: MutableState<DesktopPdfExtrasState>,
    aiAdapter: AiAdapter,
    onPaidFeatureError: (String) -> Unit,
    document: DesktopPdfDocument,
    pageIndex: Int,
    pdfHubSummaryResultDelegate: MutableState<String?>,
    summaryCacheStore: DesktopSummaryCacheStore,
): (DesktopPdfTextSelection) -> Unit = { selection ->
    pdfReaderScreenRunPdfAiAction(
        aiByokSettings = aiByokSettings,
        onReaderAiEntitlementRequired = onReaderAiEntitlementRequired,
        pdfScope = pdfScope,
        pdfAiResultRequestIdDelegate = pdfAiResultRequestIdDelegate,
        dismissedPdfAiResultRequestIdDelegate = dismissedPdfAiResultRequestIdDelegate,
        pdfExtrasStateDelegate = pdfExtrasStateDelegate,
        aiAdapter = aiAdapter,
        onPaidFeatureError = onPaidFeatureError,
        document = document,
        pageIndex = pageIndex,
        pdfHubSummaryResultDelegate = pdfHubSummaryResultDelegate,
        summaryCacheStore = summaryCacheStore,
        feature = ReaderAiFeature.DEFINE,
        text = selection.text,
    )
}
/**
 * Passes the selected text to the cloud TTS toggle together with all reader, selection, zoom and
 * scroll state that the toggle receives. pageIndex and displayMode are fixed when the handler is
 * built.
 */
private fun cloudTtsSelectedTextHandler(
    aiByokSettings: ReaderAiByokSettings,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    onCloudTtsEntitlementRequired: () -> Unit,
    pageIndex: Int,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    document: DesktopPdfDocument,
    pdfExtrasStateDelegate: MutableState<DesktopPdfExtrasState>,
    pdfScope: CoroutineScope,
    pdfTtsJobDelegate: MutableState<Job?>,
    cloudTtsControlsAvailable: Boolean,
    stringResolver: SharedStringResolver,
    pdfStateDelegate: MutableState<DesktopPdfUiState>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfReaderSettingsDelegate: MutableState<DesktopPdfReaderSettings>,
    isRichTextModeDelegate: MutableState<Boolean>,
    activeTextDraftDelegate: MutableState<DesktopPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeDelegate: MutableState<DesktopPdfStrokeDraft?>,
    eraserPositionDelegate: MutableState<Offset?>,
    selectionStartIndexDelegate: MutableState<Int?>,
    selectionEndIndexDelegate: MutableState<Int?>,
    selectionStartHitDelegate: MutableState<DesktopSelectionHit?>,
    selectionEndHitDelegate: MutableState<DesktopSelectionHit?>,
    textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetDelegate: MutableState<Offset?>,
    activeSelectionHandleDelegate: MutableState<DesktopSelectionHandle?>,
    jumpHistoryDelegate: MutableState<DesktopReadingPosition?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreviewDelegate: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequenceDelegate: MutableIntState,
    pdfNavigationScrollRestoreSequenceDelegate: MutableIntState,
    pendingPdfNavigationScrollRestoreDelegate: MutableState<DesktopReaderScrollRestoreRequest?>,
    verticalListState: LazyListState,
    onPaidFeatureError: (String) -> Unit,
): (DesktopPdfTextSelection) -> Unit = { selection ->
    pdfReaderScreenTogglePdfCloudTts(
        aiByokSettings = aiByokSettings,
        ttsAdapter = ttsAdapter,
        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
        pageIndex = pageIndex,
        ttsReplacementPreferences = ttsReplacementPreferences,
        document = document,
        pdfExtrasStateDelegate = pdfExtrasStateDelegate,
        pdfScope = pdfScope,
        pdfTtsJobDelegate = pdfTtsJobDelegate,
        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
        stringResolver = stringResolver,
        pdfStateDelegate = pdfStateDelegate,
        displayMode = displayMode,
        richTextController = richTextController,
        pdfReaderSettingsDelegate = pdfReaderSettingsDelegate,
        isRichTextModeDelegate = isRichTextModeDelegate,
        activeTextDraftDelegate = activeTextDraftDelegate,
        zoomSpec = zoomSpec,
        documentHandleId = documentHandleId,
        activeStrokeDelegate = activeStrokeDelegate,
        eraserPositionDelegate = eraserPositionDelegate,
        selectionStartIndexDelegate = selectionStartIndexDelegate,
        selectionEndIndexDelegate = selectionEndIndexDelegate,
        selectionStartHitDelegate = selectionStartHitDelegate,
        selectionEndHitDelegate = selectionEndHitDelegate,
        textSelectionDelegate = textSelectionDelegate,
        selectionMenuOffsetDelegate = selectionMenuOffsetDelegate,
        activeSelectionHandleDelegate = activeSelectionHandleDelegate,
        jumpHistoryDelegate = jumpHistoryDelegate,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreviewDelegate = pdfZoomPreviewDelegate,
        pdfZoomSettleSequenceDelegate = pdfZoomSettleSequenceDelegate,
        pdfNavigationScrollRestoreSequenceDelegate = pdfNavigationScrollRestoreSequenceDelegate,
        pendingPdfNavigationScrollRestoreDelegate = pendingPdfNavigationScrollRestoreDelegate,
        verticalListState = verticalListState,
        onPaidFeatureError = onPaidFeatureError,
        text = selection.text,
    )
}

/**
 * Wraps a single new annotation in an AnnotationAdded action. It is dispatched with the same
 * stroke, eraser and selection state that other PDF actions get.
 */
private fun annotationAddedHandler(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfStateDelegate: MutableState<DesktopPdfUiState>,
    activeStrokeDelegate: MutableState<DesktopPdfStrokeDraft?>,
    eraserPositionDelegate: MutableState<Offset?>,
    selectionStartIndexDelegate: MutableState<Int?>,
    selectionEndIndexDelegate: MutableState<Int?>,
    selectionStartHitDelegate: MutableState<DesktopSelectionHit?>,
    selectionEndHitDelegate: MutableState<DesktopSelectionHit?>,
    textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetDelegate: MutableState<Offset?>,
    activeSelectionHandleDelegate: MutableState<DesktopSelectionHandle?>,
): (SharedPdfAnnotation) -> Unit = { annotation ->
    pdfReaderScreenDispatchPdf(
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
        action = SharedPdfReaderAction.AnnotationAdded(annotation),
    )
}
/**
 * Sends the whole annotation list as one AnnotationsChanged action rather than one action per
 * item. An empty list is passed through unchanged.
 */
private fun annotationsChangedHandler(zoomSpec: PdfZoomSpec, document: DesktopPdfDocument, documentHandleId: Long, pdfStateDelegate: MutableState<DesktopPdfUiState>, activeStrokeDelegate: MutableState<DesktopPdfStrokeDraft?>, eraserPositionDelegate: MutableState<Offset?>, selectionStartIndexDelegate: MutableState<Int?>, selectionEndIndexDelegate: MutableState<Int?>, selectionStartHitDelegate: MutableState<DesktopSelectionHit?>, selectionEndHitDelegate: MutableState<DesktopSelectionHit?>, textSelectionDelegate: MutableState<DesktopPdfTextSelection?>, selectionMenuOffsetDelegate: MutableState<Offset?>, activeSelectionHandleDelegate: MutableState<DesktopSelectionHandle?>): (List<SharedPdfAnnotation>) -> Unit {
    return { annotations ->
        pdfReaderScreenDispatchPdf(zoomSpec = zoomSpec, document = document, documentHandleId = documentHandleId, pdfStateDelegate = pdfStateDelegate, activeStrokeDelegate = activeStrokeDelegate, eraserPositionDelegate = eraserPositionDelegate, selectionStartIndexDelegate = selectionStartIndexDelegate, selectionEndIndexDelegate = selectionEndIndexDelegate, selectionStartHitDelegate = selectionStartHitDelegate, selectionEndHitDelegate = selectionEndHitDelegate, textSelectionDelegate = textSelectionDelegate, selectionMenuOffsetDelegate = selectionMenuOffsetDelegate, activeSelectionHandleDelegate = activeSelectionHandleDelegate, action = SharedPdfReaderAction.AnnotationsChanged(annotations))
    }
}
/**
 * Page-change reports sent to this callback are discarded.
 */
private fun ignoredPageChangeHandler(): (Int) -> Unit {
    return { }
}
/**
 * Stores the canvas size for any page index it is given. It does not touch the single current-page
 * canvas size.
 */
private fun spreadPageCanvasSizeHandler(paginatedPageCanvasSizes: SnapshotStateMap<Int, IntSize>): (Int, IntSize) -> Unit {
    return { page, size ->
        paginatedPageCanvasSizes[page] = size
    }
}
private fun paginatedPageSizeHandler(pageIndex: Int, currentPageRender: DesktopPdfPageRender, scale: Float, pageDisplayScale: Float, pageRenderScale: Float, paginatedPageCanvasSizes: SnapshotStateMap<Int, IntSize>, pageCanvasSizeDelegate: MutableState<IntSize>, pageZoomPreview: DesktopPdfZoomPreview?, pdfZoomSettleSequenceDelegate: MutableIntState): (IntSize) -> Unit {
    return { size ->
        if (pageCanvasSizeDelegate.value != size) {
            logPdfZoomSettle {
                "page_size seq=${pdfZoomSettleSequenceDelegate.value} mode=pagination page=${pageIndex + 1} " +
                    "prev=${pageCanvasSizeDelegate.value.formatLogSize()} next=${size.formatLogSize()} " +
                    "scale=${scale.formatLogFloat()} preview=${pageZoomPreview != null} " +
                    "bitmap=${currentPageRender.width}x${currentPageRender.height}"
            }
            // Page numbers in the logs are 1-based (pageIndex 0 is logged as page=1), while the
            // map keys stay 0-based.
            logPdfSelection(
                "layout page=${pageIndex + 1} canvas=${size.formatLogSize()} " +
                    "bitmap=${currentPageRender.width}x${currentPageRender.height} requestedScale=${scale.formatLogFloat()} " +
                    "displayScale=${pageDisplayScale.formatLogFloat()} renderScale=${pageRenderScale.formatLogFloat()}",
            )
        }
        // Writes the current-page canvas size and the per-page map entry together, so the two
        // agree for this pageIndex.
        pageCanvasSizeDelegate.value = size
        paginatedPageCanvasSizes[pageIndex] = size
    }
}
private fun spreadPageRootOffsetHandler(paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>, paginatedSpreadPageIndices: List<Int>, paginatedPageRootOffsetDelegate: MutableState<Offset>, scale: Float, spreadZoomPreview: DesktopPdfZoomPreview?, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, pdfZoomSettleSequenceDelegate: MutableIntState): (Int, Offset) -> Unit {
    // Every spread page stores its own root offset, keyed by page index, before the anchor check.
    // A later report for the same page overwrites its entry, and nothing here removes entries.
    return { page, offset ->
        paginatedPageRootOffsets[page] = offset
        // Only the first index in paginatedSpreadPageIndices is the anchor that drives the shared
        // root offset; other spread pages go only into the per-page map. If the list is empty,
        // firstOrNull gives null, so no page is the anchor and the shared offset keeps its old
        // value.
        val isAnchorPage = paginatedSpreadPageIndices.firstOrNull() == page
        if (isAnchorPage) {
            // This compares against the stored value before the assignment below, so the log shows
            // the old and new root. Moving the assignment above the check would make the two
            // always equal and silence the log.
            if (offset != paginatedPageRootOffsetDelegate.value) {
                logPdfZoomSettle {
                    "page_layout seq=${pdfZoomSettleSequenceDelegate.value} mode=spread page=${page + 1} " +
                        "prevRoot=${paginatedPageRootOffsetDelegate.value.formatLogOffset()} nextRoot=${offset.formatLogOffset()} " +
                        "scale=${scale.formatLogFloat()} preview=${spreadZoomPreview != null} " +
                        "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value}"
                }
            }
            paginatedPageRootOffsetDelegate.value = offset
        }
    }
}

private fun paginatedPagePositionedHandler(paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>, pageIndex: Int, paginatedPageRootOffsetDelegate: MutableState<Offset>, scale: Float, pageZoomPreview: DesktopPdfZoomPreview?, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, pdfZoomSettleSequenceDelegate: MutableIntState, pageCanvasSizeDelegate: MutableState<IntSize>): (LayoutCoordinates) -> Unit {
    return { coordinates ->
        val rootOffset = coordinates.positionInRoot()
        // The check must come before the two writes below; otherwise prevRoot would already equal
        // nextRoot and the change would never be logged.
        if (rootOffset != paginatedPageRootOffsetDelegate.value) {
            logPdfZoomSettle {
                "page_layout seq=${pdfZoomSettleSequenceDelegate.value} mode=pagination page=${pageIndex + 1} " +
                    "prevRoot=${paginatedPageRootOffsetDelegate.value.formatLogOffset()} nextRoot=${rootOffset.formatLogOffset()} " +
                    "scale=${scale.formatLogFloat()} preview=${pageZoomPreview != null} " +
                    "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} " +
                    "canvas=${pageCanvasSizeDelegate.value.formatLogSize()}"
            }
        }
        // Like the size handler, the stored offset and the map entry for pageIndex are written on
        // every layout pass, whether or not the position moved.
        paginatedPageRootOffsetDelegate.value = rootOffset
        paginatedPageRootOffsets[pageIndex] = rootOffset
    }
}
/**
 * Stores the viewport size on every call, with no change check or logging.
 */
private fun zoomViewportSizeHandler(pdfZoomViewportSizeDelegate: MutableState<IntSize>): (IntSize) -> Unit {
    return { size ->
        pdfZoomViewportSizeDelegate.value = size
    }
}
private fun zoomViewportPositionedHandler(pdfZoomViewportRootOffsetDelegate: MutableState<Offset>, scale: Float, pdfZoomSettleSequenceDelegate: MutableIntState, pdfZoomPreviewDelegate: MutableState<DesktopPdfZoomPreview?>): (LayoutCoordinates) -> Unit {
    return { coordinates ->
        val rootOffset = coordinates.positionInRoot()
        // Logs only when the viewport moves in the root. The stored offset is still written on
        // every pass.
        if (rootOffset != pdfZoomViewportRootOffsetDelegate.value) {
            logPdfZoomSettle {
                "viewport_layout seq=${pdfZoomSettleSequenceDelegate.value} mode=pagination " +
                    "prev=${pdfZoomViewportRootOffsetDelegate.value.formatLogOffset()} " +
                    "next=${rootOffset.formatLogOffset()} scale=${scale.formatLogFloat()} preview=${pdfZoomPreviewDelegate.value != null}"
            }
        }
        pdfZoomViewportRootOffsetDelegate.value = rootOffset
    }
}
