package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.reader.ReaderSettings
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This is the quiet interval, in milliseconds, that a zoom gesture must hold before the preview is
 * committed.
 */
private const val PDF_ZOOM_COMMIT_DEBOUNCE_MS = 260L

private fun previewAnchoredPdfZoom(
    verticalPageRootOffsets: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Offset>,
    pdfScope: kotlinx.coroutines.CoroutineScope,
    zoomCommitJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    currentPdfPageIndex: State<Int>,
    currentPdfScale: State<Float>,
    currentPdfDisplayMode: State<PdfDisplayMode>,
    paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    renderedPage: MutableState<DesktopPdfPageRender?>,
    renderedPageIndex: MutableState<Int?>,
    renderedPageScale: MutableState<Float?>,
    renderJob: MutableState<Job?>,
    isPdfTwoPageSpread: Boolean,
    paginatedPageRootOffsets: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Offset>,
    paginatedSpreadPageIndices: List<Int>,
    paginatedPageCanvasSizes: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, IntSize>,
    paginatedVisiblePageIndices: List<Int>,
    paginatedPageRootOffset: MutableState<Offset?>,
    pageCanvasSize: MutableState<IntSize>,
    pdfZoomViewportRootOffset: MutableState<Offset>,
    verticalListState: androidx.compose.foundation.lazy.LazyListState,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    currentShouldRestorePdfReaderFocus: State<Boolean>,
    pdfReaderFocusRequester: FocusRequester,
    pdfZoomSettleSequence: MutableIntState,
    pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    pageVerticalScrollState: androidx.compose.foundation.ScrollState,
    zoomSpec: PdfZoomSpec,
    density: androidx.compose.ui.unit.Density,
    document: DesktopPdfDocument,
    zoomAnchorJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    pdfZoomViewportSize: MutableState<IntSize>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState?>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    oldZoom: Float,
    newZoom: Float,
    anchor: Offset?,
) {
    // These values are read once so that the logs and the calculations below use the same values.
    val loggingPageIndex = currentPdfPageIndex.value
    val loggingScale = currentPdfScale.value
    val loggingDisplayMode = currentPdfDisplayMode.value
    logPdfZoomPerf {
        val renderInfo = paginatedRenderCache[loggingPageIndex]
        val rendered = renderedPage.value
        val renderedIndex = renderedPageIndex.value
        val renderedScale = renderedPageScale.value
        val activeRenderJob = renderJob.value
        "preview_anchored_zoom mode=${loggingDisplayMode.name} page=${loggingPageIndex + 1} " +
            "oldZoom=${formatLogFloat(oldZoom)} newZoom=${formatLogFloat(newZoom)} " +
            "anchor=${formatLogOffset(anchor)} cacheReady=${renderInfo?.isReady == true} " +
            "cacheHasDisplay=${renderInfo?.displayImage != null} " +
            "rendered=${rendered.dumpLog()} renderedIndex=${renderedIndex?.plus(1)} " +
            "renderedScale=${renderedScale?.let { formatLogFloat(it) } ?: "null"} " +
            "renderJobActive=${activeRenderJob?.isActive == true}"
    }
    val pageIndex = when (loggingDisplayMode) {
        PdfDisplayMode.PAGINATION -> paginatedZoomAnchorPageIndex(
            isPdfTwoPageSpread = isPdfTwoPageSpread,
            paginatedPageRootOffsets = paginatedPageRootOffsets,
            paginatedSpreadPageIndices = paginatedSpreadPageIndices,
            paginatedPageCanvasSizes = paginatedPageCanvasSizes,
            paginatedVisiblePageIndices = paginatedVisiblePageIndices,
            currentPdfPageIndex = currentPdfPageIndex,
            paginatedPageRootOffset = paginatedPageRootOffset,
            pageCanvasSize = pageCanvasSize,
            pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
            anchor = anchor,
        )
        // If there is no anchor, or no list item lies under it, the current page index is used.
        PdfDisplayMode.VERTICAL_SCROLL ->
            anchor?.let { verticalZoomAnchorItem(verticalListState, it) }?.index ?: loggingPageIndex
    }
    // Keep extending the running preview while the gesture stays on the same page and base scale.
    val existingPreview = pdfZoomPreview.value?.takeIf {
        // A running preview is extended only if the mode and page still match and its base zoom is
        // finite, positive and within 0.0001 of the current scale. Once a commit changes the
        // scale, the next call starts a new preview.
        it.displayMode == loggingDisplayMode &&
            it.pageIndex == pageIndex &&
            it.baseZoom.isFinite() &&
            it.baseZoom > 0f &&
            abs(it.baseZoom - loggingScale) <= 0.0001f
    }
    // Focus is requested only when a new preview starts. A failing requestFocus is swallowed so
    // that the zoom still goes ahead.
    if (
        existingPreview == null &&
        currentShouldRestorePdfReaderFocus.value
    ) {
        runCatching { pdfReaderFocusRequester.requestFocus() }
    }
    if (existingPreview == null) {
        // The sequence advances once per preview, not once per call. Every call that extends the
        // same preview shares one sequence number.
        pdfZoomSettleSequence.intValue += 1
    }
    val settleSequence = pdfZoomSettleSequence.intValue
    // The base zoom is fixed for the whole preview, so the preview scales by newZoom / baseZoom
    // relative to the laid-out scale. For example, a base of 1.0 and a new zoom of 1.5 give 1.5. A
    // non-finite or non-positive oldZoom falls back to the current scale.
    val baseZoom = existingPreview?.baseZoom
        ?: oldZoom.takeIf { it.isFinite() && it > 0f }
        ?: loggingScale
    // The page root and viewport root are taken once, when a preview starts, and reused while it
    // is extended. This keeps the anchor measured against the positions from the start of the
    // gesture.
    val pageRootOffset = existingPreview?.pageRootOffset ?: when (loggingDisplayMode) {
        PdfDisplayMode.PAGINATION -> paginatedZoomPageRoot(
            paginatedPageRootOffsets = paginatedPageRootOffsets,
            paginatedPageRootOffset = paginatedPageRootOffset,
            currentPdfPageIndex = currentPdfPageIndex,
            pageIndex = pageIndex,
        )
        // This is null when no root offset has been recorded for that page yet.
        PdfDisplayMode.VERTICAL_SCROLL -> verticalPageRootOffsets[pageIndex]
    }
    pdfZoomPreview.value = DesktopPdfZoomPreview(
        baseZoom = baseZoom,
        zoom = newZoom,
        anchor = anchor,
        displayMode = loggingDisplayMode,
        pageIndex = pageIndex,
        viewportRootOffset = existingPreview?.viewportRootOffset ?: pdfZoomViewportRootOffset.value,
        pageRootOffset = pageRootOffset,
        settleSequence = settleSequence,
    )
    logPdfZoomSettle {
        // With no page root, the cursor-in-page value is logged relative to the origin.
        val previewPageRoot = existingPreview?.pageRootOffset ?: pageRootOffset
        "preview_anchored_zoom_settle seq=$settleSequence " +
            "mode=${loggingDisplayMode.name} page=${loggingPageIndex + 1} previewPage=${pageIndex + 1} " +
            "oldZoom=${formatLogFloat(oldZoom)} currentScale=${formatLogFloat(loggingScale)} " +
            "previewBase=${formatLogFloat(baseZoom)} newZoom=${formatLogFloat(newZoom)} " +
            "anchor=${formatLogOffset(anchor)} " +
            "cursorInPage=${formatLogOffset(anchor?.minus(previewPageRoot ?: Offset.Zero))} " +
            "scaleUp=${formatLogFloat(newZoom / baseZoom)} " +
            "existing=${existingPreview != null} previewPageRoot=${formatLogOffset(previewPageRoot)} " +
            "previewViewportRoot=${formatLogOffset(existingPreview?.viewportRootOffset ?: pdfZoomViewportRootOffset.value)} " +
            "hScroll=${pageHorizontalScrollState.value} vScroll=${pageVerticalScrollState.value} " +
            "listIndex=${verticalListState.firstVisibleItemIndex} " +
            "renderedIndex=${renderedPageIndex.value?.plus(1)} " +
            "renderedScale=${renderedPageScale.value?.let { formatLogFloat(it) } ?: "null"}"
    }
    // Apply the previewed zoom once the gesture has paused for the debounce interval.
    val newCommitJob = pdfScope.launch {
        delay(PDF_ZOOM_COMMIT_DEBOUNCE_MS)
        // The preview is read when the delay ends, not when this job was launched, so the latest
        // zoom of a continuing gesture is committed. If the preview was cleared in the meantime,
        // nothing is committed.
        val previewToApply = pdfZoomPreview.value ?: return@launch
        logPdfZoomSettle {
            "commit_debounce_fire seq=$settleSequence base=${formatLogFloat(previewToApply.baseZoom)} " +
                "zoom=${formatLogFloat(previewToApply.zoom)} page=${previewToApply.pageIndex?.plus(1) ?: "none"} " +
                "anchor=${formatLogOffset(previewToApply.anchor)}"
        }
        applyAnchoredPdfZoom(
            zoomSpec = zoomSpec,
            isPdfTwoPageSpread = isPdfTwoPageSpread,
            paginatedVisiblePageIndices = paginatedVisiblePageIndices,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            density = density,
            document = document,
            zoomAnchorJob = zoomAnchorJob,
            pdfScope = pdfScope,
            pdfZoomSettleSequence = pdfZoomSettleSequence,
            currentPdfPageIndex = currentPdfPageIndex,
            currentPdfDisplayMode = currentPdfDisplayMode,
            renderedPageIndex = renderedPageIndex,
            renderedPageScale = renderedPageScale,
            renderJob = renderJob,
            pdfZoomPreview = pdfZoomPreview,
            pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
            paginatedPageRootOffsets = paginatedPageRootOffsets,
            paginatedPageRootOffset = paginatedPageRootOffset,
            verticalListState = verticalListState,
            pdfZoomViewportSize = pdfZoomViewportSize,
            pdfReaderSettings = pdfReaderSettings,
            verticalPageRootOffsets = verticalPageRootOffsets,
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
            baseZoomValue = previewToApply.baseZoom,
            zoomValue = previewToApply.zoom,
            anchorValue = previewToApply.anchor,
        )
    }
    // Each call replaces the pending commit and cancels the one before it, so the zoom is
    // committed only after 260 ms pass with no further call.
    val oldCommitJob = zoomCommitJob.getAndSet(newCommitJob)
    oldCommitJob?.cancel()
    // The in-flight render is cancelled only in pagination mode, and only while a rendered image
    // of the current page already exists.
    if (
        loggingDisplayMode == PdfDisplayMode.PAGINATION &&
        renderedPage.value != null &&
        renderedPageIndex.value == loggingPageIndex
    ) {
        renderJob.value?.cancel()
    }
}
