package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfSpreadLayout
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfReaderViewport
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun cancelPendingPdfZoomPreview(
    zoomCommitJob: AtomicReference<Job?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
) {
    logPdfZoomSettle {
        "preview_cancel seq=${pdfZoomSettleSequenceValue(pdfZoomSettleSequence)} reason=explicit pending=${pdfZoomPreviewValue(pdfZoomPreview) != null}"
    }
    setPdfZoomPreview(pdfZoomPreview, null)
    // Clear the preview before cancelling the commit job. getAndSet(null) lets only one caller
    // take and cancel the job, even if another path reaches it at the same moment.
    zoomCommitJob.getAndSet(null)?.cancel()
}

private fun commitPendingPdfZoomPreviewForNavigation(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomSpec: PdfZoomSpec,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    displayMode: PdfDisplayMode,
    document: DesktopPdfDocument,
    pdfScope: CoroutineScope,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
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
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    targetPageIndex: Int,
) {
    // With no pending preview there is nothing to commit, so navigation goes ahead with the zoom
    // already in state.
    val pendingPreview = desktopPdfNavigationZoomSnapshot(
        pdfZoomPreviewValue(pdfZoomPreview),
        pageHorizontalScrollState.value,
        pageVerticalScrollState.value,
    ) ?: return
    // The preview zoom can be outside the spec range during a gesture. It is clamped before it
    // becomes the committed zoom.
    val committedZoom = zoomSpec.clamp(pendingPreview.zoom)
    logPdfZoomSettle {
        "preview_navigation_commit seq=${pdfZoomSettleSequenceValue(pdfZoomSettleSequence)} page=${pageIndex + 1} target=${targetPageIndex + 1} zoom=${formatLogFloat(committedZoom)} h=${pendingPreview.horizontalScroll} v=${pendingPreview.verticalScroll}"
    }
    // Both jobs are cancelled before the preview is cleared and the zoom is dispatched. Otherwise
    // a queued commit or anchor could still run against the old page after navigation.
    zoomCommitJob.getAndSet(null)?.cancel()
    zoomAnchorJob.getAndSet(null)?.cancel()
    setPdfZoomPreview(pdfZoomPreview, null)
    dispatchPdf(
        zoomSpec,
        document,
        documentHandleId,
        pdfState,
        activeStroke,
        eraserPosition,
        selectionStartIndex,
        selectionEndIndex,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        SharedPdfReaderAction.ZoomChanged(committedZoom),
    )
    // The restore sequence is bumped before the pending restore is stored. The new restore then
    // carries a fresh number, which sets it apart from any earlier one still pending.
    if (displayMode == PdfDisplayMode.PAGINATION) {
        // Paginated pages restore their scroll once the target page has been laid out.
        setPdfNavigationScrollRestoreSequence(
            pdfNavigationScrollRestoreSequence,
            pdfNavigationScrollRestoreSequenceValue(pdfNavigationScrollRestoreSequence) + 1,
        )
        // The target page is clamped to 0..pageCount-1, for example target 12 with 10 pages
        // becomes 9. An empty document gives the range 0..0.
        setPendingPdfNavigationScrollRestore(
            pendingPdfNavigationScrollRestore,
            DesktopPdfPendingPaginatedScrollRestore(
                pdfNavigationScrollRestoreSequenceValue(pdfNavigationScrollRestoreSequence),
                targetPageIndex.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0)),
                committedZoom,
                pendingPreview.horizontalScroll,
                pendingPreview.verticalScroll,
            ),
        )
    } else {
        // Outside pagination only the horizontal offset is restored here.
        pdfScope.launch {
            pageHorizontalScrollState.scrollTo(pendingPreview.horizontalScroll)
        }
    }
}

private fun cachePaginatedRender(
    paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    currentPdfPageIndex: State<Int>,
    pdfZoomSettleSequence: MutableIntState,
    page: Int,
    renderScale: Float,
    render: DesktopPdfPageRender,
) {
    // The render is stored before eviction runs. A page more than two away from the current page
    // is dropped again at once.
    paginatedRenderCache[page] = DesktopPdfCachedPageRender(
        render,
        renderScale,
    )

    // Keep only renders for pages near the current page.
    val currentPage = currentPdfPageIndexValue(currentPdfPageIndex)
    val pageRadius = 2
    // With current page 5 the window keeps keys 3..7, so at most five renders are cached. The keys
    // are copied into a list first, so the map is never changed while its keys are iterated.
    val recycledPages = paginatedRenderCache.keys.filter { it !in (currentPage - pageRadius)..(currentPage + pageRadius) }
    recycledPages.forEach { paginatedRenderCache.remove(it) }

    logPdfZoomPerf {
        "cache_put page=${page + 1} scale=${formatLogFloat(renderScale)} bitmap=${render.width}x${render.height} current=${currentPage + 1} keys=${paginatedRenderCache.keys.sorted().map { it + 1 }} evicted=${recycledPages.map { it + 1 }}"
    }
    logPdfZoomSettle {
        "cache_put seq=${pdfZoomSettleSequenceValue(pdfZoomSettleSequence)} page=${page + 1} scale=${formatLogFloat(renderScale)} bitmap=${render.width}x${render.height} current=${currentPage + 1} keys=${paginatedRenderCache.keys.sorted().map { it + 1 }} evicted=${recycledPages.map { it + 1 }}"
    }
}

/**
 * The State is read on each call, so the most recent callback is used rather than the one captured
 * when this was set up.
 */
private fun latestOnPageStateChangeValue(
    latestOnPageStateChange: State<(Int, Float, SharedPdfReaderViewport) -> Unit>,
): (Int, Float, SharedPdfReaderViewport) -> Unit = latestOnPageStateChange.value

/**
 * A pending preview zoom wins over the committed zoom, so a viewport saved mid-gesture keeps what
 * the user sees. The result is sanitized against the page count and the zoom spec.
 */
private fun pdfViewportSnapshot(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    verticalListState: LazyListState,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
): SharedPdfReaderViewport =
    SharedPdfReaderViewport(
        pdfStateValue(pdfState).pageIndex,
        pdfStateValue(pdfState).displayMode,
        pdfZoomPreviewValue(pdfZoomPreview)?.zoom ?: pdfStateValue(pdfState).zoom,
        pageHorizontalScrollState.value,
        pageVerticalScrollState.value,
        verticalListState.firstVisibleItemIndex,
        verticalListState.firstVisibleItemScrollOffset,
    ).sanitized(document.pageCount, zoomSpec)

/**
 * In continuous mode progress counts the current page as read: index 4 of 10 pages gives 50%.
 * coerceAtLeast(1) avoids dividing by zero when there are no pages.
 */
private fun pdfProgressPercentFor(
    displayMode: PdfDisplayMode,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pageIndex: Int,
): Float =
    if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.progressPercent(
            pageIndex,
            document.pageCount,
            pdfReaderSettingsValue(pdfReaderSettings),
        )
    } else {
        (pageIndex + 1).toFloat() / document.pageCount.coerceAtLeast(1) * 100f
    }

private fun latestPdfViewportValue(
    latestPdfViewport: MutableState<SharedPdfReaderViewport>,
): SharedPdfReaderViewport = latestPdfViewport.value

private fun setLatestPdfViewport(
    latestPdfViewport: MutableState<SharedPdfReaderViewport>,
    viewport: SharedPdfReaderViewport,
) {
    latestPdfViewport.value = viewport
}

private fun persistPdfViewport(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    verticalListState: LazyListState,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    latestPdfViewport: MutableState<SharedPdfReaderViewport>,
    latestOnPageStateChange: State<(Int, Float, SharedPdfReaderViewport) -> Unit>,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<ReaderSettings>,
    viewport: SharedPdfReaderViewport = pdfViewportSnapshot(
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        verticalListState = verticalListState,
        document = document,
        zoomSpec = zoomSpec,
        pdfState = pdfState,
        pdfZoomPreview = pdfZoomPreview,
    ),
) {
    // The latest viewport is stored before the callback runs. Anything that reads it during the
    // callback then sees the same viewport.
    setLatestPdfViewport(latestPdfViewport, viewport)
    // Progress uses the sanitized viewport page index, not the raw state index.
    latestOnPageStateChangeValue(latestOnPageStateChange).invoke(
        viewport.pageIndex,
        pdfProgressPercentFor(
            displayMode = displayMode,
            document = document,
            pdfReaderSettings = pdfReaderSettings,
            pageIndex = viewport.pageIndex,
        ),
        viewport,
    )
}

private fun arePdfAnnotationsLoadedValue(
    arePdfAnnotationsLoaded: MutableState<Boolean>,
): Boolean = arePdfAnnotationsLoaded.value

private fun setArePdfAnnotationsLoaded(
    arePdfAnnotationsLoaded: MutableState<Boolean>,
    loaded: Boolean,
) {
    arePdfAnnotationsLoaded.value = loaded
}

private fun arePdfBookmarksLoadedValue(
    arePdfBookmarksLoaded: MutableState<Boolean>,
): Boolean = arePdfBookmarksLoaded.value
