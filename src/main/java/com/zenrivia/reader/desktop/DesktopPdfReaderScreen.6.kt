package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import kotlinx.coroutines.Job

// Helpers that build debug log lines describing PDF zoom previews and their render state.
private fun formatPreviewAnchoredZoom(
    activeDisplayMode: PdfDisplayMode,
    activePageIndex: Int,
    oldZoom: Float,
    newZoom: Float,
    anchor: Offset?,
    paginatedRenderCache: SnapshotStateMap<Int, *>,
    renderedPageState: MutableState<DesktopPdfPageRender?>,
    renderedPageIndexState: MutableState<Int?>,
    renderedPageScaleState: MutableState<Float?>,
    renderJobState: MutableState<Job?>
): String {
    // Pages are logged one-based, so index 0 prints as page=1.
    val page = activePageIndex + 1
    val old = oldZoom.formatLogFloat()
    val next = newZoom.formatLogFloat()
    val anchorLabel = anchor.formatLogOffset()
    // A render only counts when its stored index matches the active page, so a leftover render of
    // another page logs false.
    val hasRender = renderedPageState.value != null && renderedPageIndexState.value == activePageIndex
    val renderScale = renderedPageScaleState.value?.formatLogFloat() ?: "none"
    // A missing render job logs as inactive.
    val active = renderJobState.value?.isActive ?: false
    // Cache keys are zero-based page indices, sorted and then shifted to one-based page numbers;
    // keys {2, 0} log as [1, 3].
    val cacheKeys = paginatedRenderCache.keys.sorted().map { it + 1 }
    return "preview mode=$activeDisplayMode page=$page old=$old new=$next anchor=$anchorLabel hasRender=$hasRender renderScale=$renderScale renderJobActive=$active cacheKeys=$cacheKeys"
}

private fun formatPreviewZoomUpdate(
    settleSequence: Int,
    activeDisplayMode: PdfDisplayMode,
    activePageIndex: Int,
    previewPageIndex: Int,
    oldZoom: Float,
    activeScale: Float,
    baseZoom: Float,
    newZoom: Float,
    anchor: Offset?,
    existingPreview: DesktopPdfZoomPreview?,
    previewPageRootOffset: Offset?,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    verticalListState: LazyListState,
    pdfZoomViewportRootOffsetState: MutableState<Offset>,
    renderedPageIndexState: MutableState<Int?>,
    renderedPageScaleState: MutableState<Float?>
): String {
    val page = activePageIndex + 1
    val previewPage = previewPageIndex + 1
    // renderPage is shifted to one-based the same way, and a null index or scale logs "none". list
    // is logged as firstVisibleItemIndex:firstVisibleItemScrollOffset.
    return "preview_update seq=$settleSequence mode=$activeDisplayMode page=$page previewPage=$previewPage oldEvent=${oldZoom.formatLogFloat()} activeScale=${activeScale.formatLogFloat()} base=${baseZoom.formatLogFloat()} new=${newZoom.formatLogFloat()} anchor=${anchor.formatLogOffset()} existing=${existingPreview != null} viewport=${pdfZoomViewportRootOffsetState.value.formatLogOffset()} pageRoot=${previewPageRootOffset.formatLogOffset()} h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} list=${verticalListState.firstVisibleItemIndex}:${verticalListState.firstVisibleItemScrollOffset} renderPage=${renderedPageIndexState.value?.plus(1) ?: "none"} renderScale=${renderedPageScaleState.value?.formatLogFloat() ?: "none"}"
}
