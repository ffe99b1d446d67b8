package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Commits a zoom change while keeping the content under the anchor in place: it records the state at
// zoom start, predicts the scroll targets, dispatches the zoom, then corrects the scroll over the next
// frames in a coroutine.
private fun applyAnchoredPdfZoom(
    zoomSpec: com.zenrivia.reader.shared.pdf.PdfZoomSpec,
    isPdfTwoPageSpread: Boolean,
    paginatedVisiblePageIndices: List<Int>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    density: androidx.compose.ui.unit.Density,
    document: DesktopPdfDocument,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfScope: CoroutineScope,
    pdfZoomSettleSequence: MutableIntState,
    currentPdfPageIndex: State<Int>,
    currentPdfDisplayMode: State<PdfDisplayMode>,
    renderedPageIndex: MutableState<Int?>,
    renderedPageScale: MutableState<Float?>,
    renderJob: MutableState<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomViewportRootOffset: MutableState<androidx.compose.ui.geometry.Offset>,
    paginatedPageRootOffsets: SnapshotStateMap<Int, androidx.compose.ui.geometry.Offset>,
    paginatedPageRootOffset: MutableState<androidx.compose.ui.geometry.Offset>,
    verticalListState: LazyListState,
    pdfZoomViewportSize: MutableState<androidx.compose.ui.unit.IntSize>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    verticalPageRootOffsets: SnapshotStateMap<Int, androidx.compose.ui.geometry.Offset>,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<androidx.compose.ui.geometry.Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<androidx.compose.ui.geometry.Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    oldZoom: Float,
    newZoom: Float,
    anchor: androidx.compose.ui.geometry.Offset?,
) {
    // A zero sequence is raised to 1 so this commit's log lines carry a nonzero tag. This function
    // only reads the value after that.
    if (pdfZoomSettleSequence.value == 0) {
        pdfZoomSettleSequence.value = 1
    }
    val zoomSettleSequence = pdfZoomSettleSequence.value
    val activePageIndex = currentPdfPageIndex.value
    val activeDisplayMode = currentPdfDisplayMode.value
    logPdfZoomPerf {
        "commit_start mode=$activeDisplayMode page=${activePageIndex + 1} " +
            "old=${formatLogFloat(oldZoom)} new=${formatLogFloat(newZoom)} anchor=${formatLogOffset(anchor)} " +
            "renderPage=${renderedPageIndex.value?.plus(1) ?: "none"} " +
            "renderScale=${renderedPageScale.value?.let { formatLogFloat(it) } ?: "none"} " +
            "renderJobActive=${renderJob.value?.isActive ?: false}"
    }
    val zoomPagePreview = pdfZoomPreview.value
    val savedViewportRootOffset = zoomPagePreview?.viewportRootOffset ?: pdfZoomViewportRootOffset.value
    val previewPageForZoomIndex = zoomPagePreview?.pageIndex ?: activePageIndex
    // A root recorded by the preview is preferred over the live map, because the live root may
    // already reflect preview movement. If both lookups fail, the single paginated root is the
    // last fallback.
    val savedPageRootOffset = zoomPagePreview?.pageRootOffset ?: paginatedZoomPageRoot(
        paginatedPageRootOffsets,
        paginatedPageRootOffset,
        currentPdfPageIndex,
        previewPageForZoomIndex,
    ) ?: paginatedPageRootOffset.value
    // This is the live root of the same page. It is only logged next to the saved root, so any
    // drift between the start of the preview and the commit shows up.
    val zoomRootAtCommitStart = paginatedZoomPageRoot(
        paginatedPageRootOffsets,
        paginatedPageRootOffset,
        currentPdfPageIndex,
        previewPageForZoomIndex,
    ) ?: paginatedPageRootOffset.value
    logPdfZoomSettle {
        "commit_start seq=$zoomSettleSequence mode=$activeDisplayMode " +
            "page=${activePageIndex + 1} old=${formatLogFloat(oldZoom)} " +
            "new=${formatLogFloat(newZoom)} anchor=${formatLogOffset(anchor)} " +
            "preview=${zoomPagePreview != null} " +
            "previewPage=${zoomPagePreview?.pageIndex?.let { it + 1 } ?: "none"} " +
            "previewBase=${zoomPagePreview?.baseZoom?.let { formatLogFloat(it) } ?: "none"} " +
            "previewZoom=${zoomPagePreview?.zoom?.let { formatLogFloat(it) } ?: "none"} " +
            "viewportStart=${formatLogOffset(savedViewportRootOffset)} " +
            "pageStart=${formatLogOffset(savedPageRootOffset)} " +
            "pageNow=${formatLogOffset(zoomRootAtCommitStart)} " +
            "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} " +
            "list=${verticalListState.firstVisibleItemIndex}:${verticalListState.firstVisibleItemScrollOffset} " +
            "renderPage=${renderedPageIndex.value?.plus(1) ?: "none"} " +
            "renderScale=${renderedPageScale.value?.let { formatLogFloat(it) } ?: "none"} " +
            "renderJob=${renderJob.value?.isActive ?: false}"
    }
    val rawTargetHorizontal = anchor?.let { fixedAnchor ->
        desktopPdfAnchoredScrollTarget(
            currentScroll = pageHorizontalScrollState.value,
            anchorContentCoordinate = fixedAnchor.x,
            oldScale = oldZoom,
            newScale = newZoom,
        )
    }
    val rawTargetVertical = anchor?.let { fixedAnchor ->
        desktopPdfAnchoredScrollTarget(
            currentScroll = pageVerticalScrollState.value,
            anchorContentCoordinate = fixedAnchor.y,
            oldScale = oldZoom,
            newScale = newZoom,
        )
    }
    val committedPaginationLayout = if (activeDisplayMode == PdfDisplayMode.PAGINATION) {
        // Page sizes are predicted at the zoom clamped to zoomSpec's range, while the anchor
        // scroll targets above use newZoom as given.
        val predictedZoom = zoomSpec.clamp(newZoom)
        if (isPdfTwoPageSpread) {
            desktopPdfSpreadLayoutPrediction(
                viewportRootOffset = pdfZoomViewportRootOffset.value,
                viewportSize = pdfZoomViewportSize.value,
                visiblePageIndices = paginatedVisiblePageIndices,
                pageSizesAtZoom = paginatedVisiblePageIndices.mapNotNull { pageIndex ->
                    document.pageSizes.getOrNull(pageIndex)?.let { pageSize ->
                        pageIndex to androidx.compose.ui.unit.IntSize(
                            width = (pageSize.width * predictedZoom).roundToInt().coerceAtLeast(1),
                            height = (pageSize.height * predictedZoom).roundToInt().coerceAtLeast(1),
                        )
                    }
                }.toMap(),
                contentPaddingPx = with(density) { 24.dp.toPx() },
                gapPx = with(density) {
                    desktopPdfSpreadPageGapDp(pdfReaderSettings.value.pdfVerticalPageGapVisible).toPx()
                },
                horizontalScroll = rawTargetHorizontal ?: pageHorizontalScrollState.value,
                verticalScroll = rawTargetVertical ?: pageVerticalScrollState.value,
            )
        } else {
            // If the page has no known size, there is no prediction and the targets stay
            // unclamped.
            document.pageSizes.getOrNull(previewPageForZoomIndex)?.let { pageSize ->
                val predictedSize = androidx.compose.ui.unit.IntSize(
                    width = (pageSize.width * predictedZoom).roundToInt().coerceAtLeast(1),
                    height = (pageSize.height * predictedZoom).roundToInt().coerceAtLeast(1),
                )
                desktopPdfSinglePageLayoutPrediction(
                    viewportRootOffset = pdfZoomViewportRootOffset.value,
                    viewportSize = pdfZoomViewportSize.value,
                    pageSizeAtZoom = predictedSize,
                    contentPaddingPx = with(density) { 24.dp.toPx() },
                    horizontalScroll = rawTargetHorizontal ?: pageHorizontalScrollState.value,
                    verticalScroll = rawTargetVertical ?: pageVerticalScrollState.value,
                )
            }
        }
    } else {
        null
    }
    // The ScrollState still reports the previous layout's maxValue until the new zoom is laid out,
    // and scrollTo would cut the target to that old range. Clamping to the predicted range avoids
    // this. For example, a raw target of 1800 with a predicted max of 1500 becomes 1500. With no
    // prediction, the raw target is kept as is.
    val targetHorizontal = rawTargetHorizontal?.let { target ->
        committedPaginationLayout?.let { layout ->
            target.coerceIn(0, layout.maxHorizontalScroll)
        } ?: target
    }
    val targetVertical = rawTargetVertical?.let { target ->
        committedPaginationLayout?.let { layout ->
            target.coerceIn(0, layout.maxVerticalScroll)
        } ?: target
    }
    val targetVerticalItem = if (
        activeDisplayMode == PdfDisplayMode.VERTICAL_SCROLL &&
        anchor != null
    ) {
        // If no list item lies under the anchor, there is no item target and vertical correction
        // can only use the horizontal target. The Triple holds the item index, its offset after
        // the zoom, and its root before the zoom.
        verticalZoomAnchorItem(verticalListState, anchor)?.let { item ->
        val anchorOffset = desktopPdfAnchoredLazyItemScrollOffset(
            itemScrollOffset = item.offset,
            anchorInViewport = anchor.y,
            oldScale = oldZoom,
            newScale = newZoom,
        )
        // When the preview was on this same item, its recorded root is used as the pre-zoom
        // position, because the live map may already have moved.
        val oldPageRootOffset = if (zoomPagePreview?.pageIndex == item.index) {
            zoomPagePreview.pageRootOffset
        } else {
            verticalPageRootOffsets[item.index]
        }
        Triple(item.index, anchorOffset, oldPageRootOffset)
    } } else {
        null
    }
    logPdfZoomSettle {
        "commit_targets seq=$zoomSettleSequence mode=$activeDisplayMode " +
            "targetH=${targetHorizontal ?: "none"} targetV=${targetVertical ?: "none"} " +
            "rawH=${rawTargetHorizontal ?: "none"} rawV=${rawTargetVertical ?: "none"} " +
            "predictedMaxH=${committedPaginationLayout?.maxHorizontalScroll ?: "none"} " +
            "predictedMaxV=${committedPaginationLayout?.maxVerticalScroll ?: "none"} " +
            "targetItem=${targetVerticalItem?.first?.plus(1) ?: "none"} " +
            "targetItemOffset=${targetVerticalItem?.second ?: "none"} " +
            "targetItemRoot=${formatLogOffset(targetVerticalItem?.third)}"
    }
    // Only a preview that is still the current one is replaced; otherwise the original is cleared later.
    val committedZoomPagePreview = zoomPagePreview?.copy(
        targetHorizontalScroll = targetHorizontal,
        targetVerticalScroll = targetVertical.takeIf { activeDisplayMode == PdfDisplayMode.PAGINATION },
    )?.let { preview ->
        if (pdfZoomPreview.value == zoomPagePreview) {
            pdfZoomPreview.value = preview
            logPdfZoomSettle {
                "preview_commit_targets seq=$zoomSettleSequence " +
                    "targetH=${targetHorizontal ?: "none"} targetV=${targetVertical ?: "none"}"
            }
            preview
        } else {
            zoomPagePreview
        }
    }
    // The zoom is dispatched only after all targets are computed, because they are derived from
    // the scroll positions and roots before the zoom.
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
        action = SharedPdfReaderAction.ZoomChanged(newZoom),
    )
    logPdfZoomSettle {
        "zoom_dispatched seq=$zoomSettleSequence new=${formatLogFloat(newZoom)} " +
            "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} " +
            "list=${verticalListState.firstVisibleItemIndex}:${verticalListState.firstVisibleItemScrollOffset}"
    }
    if (anchor == null) {
        // Without an anchor, no scrolling is corrected. The only wait is one frame, so the new
        // zoom is laid out before the preview is cleared.
        val anchorCorrectionJob = pdfScope.launch {
            withFrameNanos { }
            logPdfZoomSettle {
                "anchor_skip seq=$zoomSettleSequence reason=no_anchor mode=$activeDisplayMode " +
                    "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} " +
                    "list=${verticalListState.firstVisibleItemIndex}:${verticalListState.firstVisibleItemScrollOffset}"
            }
            clearCommittedPreview(
                committedZoomPagePreview = committedZoomPagePreview,
                pdfZoomPreview = pdfZoomPreview,
                zoomSettleSequence = zoomSettleSequence,
                zoomPagePreview = zoomPagePreview,
            )
        }
        // The job is stored so that the next commit cancels it, and any job still pending from an
        // earlier commit is cancelled here.
        zoomAnchorJob.getAndSet(anchorCorrectionJob)?.cancel()
        return
    }
    // The previous correction job is cancelled before this one starts. Otherwise its passes could
    // interleave with this job's scrolls, which begin immediately because of the undispatched
    // start.
    zoomAnchorJob.getAndSet(null)?.cancel()
    // This starts undispatched so the pre-scroll begins in the caller's frame, before the new zoom
    // is laid out, rather than on a later dispatch.
    val anchorCorrectionJob = pdfScope.launch(start = CoroutineStart.UNDISPATCHED) {
        when (activeDisplayMode) {
            PdfDisplayMode.PAGINATION -> {
                if (targetHorizontal != null || targetVertical != null) {
                    val beforeH = pageHorizontalScrollState.value
                    val beforeV = pageVerticalScrollState.value
                    // These scrolls are still bounded by the old layout's maxValue, so they may
                    // land short. The frame-delayed passes below make up the difference.
                    targetHorizontal?.let { pageHorizontalScrollState.scrollTo(it) }
                    targetVertical?.let { pageVerticalScrollState.scrollTo(it) }
                    logPdfZoomSettle {
                        "anchor_pre_scroll seq=$zoomSettleSequence mode=pagination " +
                            "beforeH=$beforeH beforeV=$beforeV " +
                            "targetH=${targetHorizontal ?: "none"} targetV=${targetVertical ?: "none"} " +
                            "afterH=${pageHorizontalScrollState.value} afterV=${pageVerticalScrollState.value} " +
                            "maxH=${pageHorizontalScrollState.maxValue} maxV=${pageVerticalScrollState.maxValue}"
                    }
                }
                // Waiting one frame lets the new zoom lay out and update the page roots and the
                // scroll range before the first pass measures them.
                withFrameNanos { }
                correctPageAnchor(
                    pageHorizontalScrollState = pageHorizontalScrollState,
                    pageVerticalScrollState = pageVerticalScrollState,
                    committedZoomPageIndex = previewPageForZoomIndex,
                    committedSavedViewportRootOffset = savedViewportRootOffset,
                    committedSavedPageRootOffset = savedPageRootOffset,
                    anchor = anchor,
                    oldZoom = oldZoom,
                    newZoom = newZoom,
                    targetHorizontal = targetHorizontal,
                    targetVertical = targetVertical,
                    paginatedPageRootOffsets = paginatedPageRootOffsets,
                    paginatedPageRootOffset = paginatedPageRootOffset,
                    currentPdfPageIndex = currentPdfPageIndex,
                    zoomSettleSequence = zoomSettleSequence,
                    pass = 1,
                )
                // A second pass after another frame corrects what the first could not reach while
                // the scroll range still belonged to an earlier layout.
                withFrameNanos { }
                correctPageAnchor(
                    pageHorizontalScrollState = pageHorizontalScrollState,
                    pageVerticalScrollState = pageVerticalScrollState,
                    committedZoomPageIndex = previewPageForZoomIndex,
                    committedSavedViewportRootOffset = savedViewportRootOffset,
                    committedSavedPageRootOffset = savedPageRootOffset,
                    anchor = anchor,
                    oldZoom = oldZoom,
                    newZoom = newZoom,
                    targetHorizontal = targetHorizontal,
                    targetVertical = targetVertical,
                    paginatedPageRootOffsets = paginatedPageRootOffsets,
                    paginatedPageRootOffset = paginatedPageRootOffset,
                    currentPdfPageIndex = currentPdfPageIndex,
                    zoomSettleSequence = zoomSettleSequence,
                    pass = 2,
                )
            }
            PdfDisplayMode.VERTICAL_SCROLL -> {
                withFrameNanos { }
                correctVerticalAnchor(
                    pageHorizontalScrollState = pageHorizontalScrollState,
                    verticalListState = verticalListState,
                    targetVerticalItem = targetVerticalItem,
                    committedSavedViewportRootOffset = savedViewportRootOffset,
                    anchor = anchor,
                    oldZoom = oldZoom,
                    newZoom = newZoom,
                    targetHorizontal = targetHorizontal,
                    verticalPageRootOffsets = verticalPageRootOffsets,
                    zoomSettleSequence = zoomSettleSequence,
                    pass = 1,
                )
                withFrameNanos { }
                correctVerticalAnchor(
                    pageHorizontalScrollState = pageHorizontalScrollState,
                    verticalListState = verticalListState,
                    targetVerticalItem = targetVerticalItem,
                    committedSavedViewportRootOffset = savedViewportRootOffset,
                    anchor = anchor,
                    oldZoom = oldZoom,
                    newZoom = newZoom,
                    targetHorizontal = targetHorizontal,
                    verticalPageRootOffsets = verticalPageRootOffsets,
                    zoomSettleSequence = zoomSettleSequence,
                    pass = 2,
                )
            }
        }
        // The preview is cleared only after both passes. A cancelled job never gets here and
        // leaves the preview to whichever commit replaced it.
        clearCommittedPreview(
            committedZoomPagePreview = committedZoomPagePreview,
            pdfZoomPreview = pdfZoomPreview,
            zoomSettleSequence = zoomSettleSequence,
            zoomPagePreview = zoomPagePreview,
        )
    }
    // A plain set is enough here, because the slot was emptied before launch.
    zoomAnchorJob.set(anchorCorrectionJob)
}

/**
 * This moves the paginated scroll so the content under the anchor returns to its pre-zoom spot in
 * the viewport. It measures how far the committed page's root actually moved, rather than trusting
 * the predicted targets.
 */
private suspend fun correctPageAnchor(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    committedZoomPageIndex: Int,
    committedSavedViewportRootOffset: androidx.compose.ui.geometry.Offset,
    committedSavedPageRootOffset: androidx.compose.ui.geometry.Offset,
    anchor: androidx.compose.ui.geometry.Offset,
    oldZoom: Float,
    newZoom: Float,
    targetHorizontal: Int?,
    targetVertical: Int?,
    paginatedPageRootOffsets: SnapshotStateMap<Int, androidx.compose.ui.geometry.Offset>,
    paginatedPageRootOffset: MutableState<androidx.compose.ui.geometry.Offset>,
    currentPdfPageIndex: State<Int>,
    zoomSettleSequence: Int,
    pass: Int,
) {
    val beforeH = pageHorizontalScrollState.value
    val beforeV = pageVerticalScrollState.value
    val anchoredPageRoot = paginatedZoomPageRoot(
        paginatedPageRootOffsets,
        paginatedPageRootOffset,
        currentPdfPageIndex,
        committedZoomPageIndex,
    ) ?: paginatedPageRootOffset.value
    // The result is null when the delta cannot be derived. In that case the pass falls back to the
    // predicted targets below.
    val committedAnchoredDelta = desktopPdfAnchoredPageScrollDelta(
        savedViewportRootOffset = committedSavedViewportRootOffset,
        oldPageRootOffset = committedSavedPageRootOffset,
        currentPageRootOffset = anchoredPageRoot,
        anchorInViewport = anchor,
        oldScale = oldZoom,
        newScale = newZoom,
    )
    val viewportAnchoredDelta = committedAnchoredDelta
    // The delta is trimmed to what the current scroll range can absorb, so a pass never asks for a
    // position outside 0..maxValue.
    val anchoredDelta = viewportAnchoredDelta?.let {
        desktopPdfReachableScrollDelta(
            delta = it,
            bounds = DesktopPdfZoomScrollBounds(
                horizontal = pageHorizontalScrollState.value,
                maxHorizontal = pageHorizontalScrollState.maxValue,
                vertical = pageVerticalScrollState.value,
                maxVertical = pageVerticalScrollState.maxValue,
            ),
        )
    }
    logPdfZoomSettle {
        "anchor_pass seq=$zoomSettleSequence pass=$pass mode=pagination " +
            "beforeH=$beforeH beforeV=$beforeV delta=${formatLogIntOffset(committedAnchoredDelta)} " +
            "reachable=${formatLogIntOffset(anchoredDelta)} " +
            "maxH=${pageHorizontalScrollState.maxValue} maxV=${pageVerticalScrollState.maxValue} " +
            "rootStart=${formatLogOffset(committedSavedPageRootOffset)} " +
            "rootNow=${formatLogOffset(anchoredPageRoot)} " +
            "viewport=${formatLogOffset(committedSavedViewportRootOffset)}"
    }
    if (anchoredDelta != null) {
        // Offsets of one pixel or less are ignored, so rounding between passes does not make the
        // page jitter.
        if (kotlin.math.abs(anchoredDelta.x) > 1) {
            // coerceAtLeast(0) keeps a negative result from reaching scrollTo.
            pageHorizontalScrollState.scrollTo((pageHorizontalScrollState.value + anchoredDelta.x).coerceAtLeast(0))
        }
        if (kotlin.math.abs(anchoredDelta.y) > 1) {
            pageVerticalScrollState.scrollTo((pageVerticalScrollState.value + anchoredDelta.y).coerceAtLeast(0))
        }
    } else if (targetHorizontal != null && targetVertical != null) {
        pageHorizontalScrollState.scrollTo(targetHorizontal)
        pageVerticalScrollState.scrollTo(targetVertical)
    }
    logPdfZoomSettle {
        "anchor_pass_end seq=$zoomSettleSequence pass=$pass mode=pagination " +
            "afterH=${pageHorizontalScrollState.value} afterV=${pageVerticalScrollState.value} " +
            "delta=${formatLogIntOffset(committedAnchoredDelta)} " +
            "reachable=${formatLogIntOffset(anchoredDelta)}"
    }
}

/**
 * This is the vertical-scroll version of the page correction. It uses the anchored item's root
 * before and after the zoom, and it moves the lazy list by a relative amount.
 */
private suspend fun correctVerticalAnchor(
    pageHorizontalScrollState: ScrollState,
    verticalListState: LazyListState,
    targetVerticalItem: Triple<Int, Int, androidx.compose.ui.geometry.Offset?>?,
    committedSavedViewportRootOffset: androidx.compose.ui.geometry.Offset,
    anchor: androidx.compose.ui.geometry.Offset,
    oldZoom: Float,
    newZoom: Float,
    targetHorizontal: Int?,
    verticalPageRootOffsets: SnapshotStateMap<Int, androidx.compose.ui.geometry.Offset>,
    zoomSettleSequence: Int,
    pass: Int,
) {
    val beforeH = pageHorizontalScrollState.value
    val beforeItem = verticalListState.firstVisibleItemIndex
    val beforeItemOffset = verticalListState.firstVisibleItemScrollOffset
    // A delta needs the root from before the zoom and the item's current root. If the item is not
    // in the map, for example because it is not composed, the pass uses the fallback.
    val anchoredDelta = targetVerticalItem?.third?.let { oldPageRootOffset ->
        verticalPageRootOffsets[targetVerticalItem.first]?.let { currentPageRootOffset ->
            desktopPdfAnchoredPageScrollDelta(
                savedViewportRootOffset = committedSavedViewportRootOffset,
                oldPageRootOffset = oldPageRootOffset,
                currentPageRootOffset = currentPageRootOffset,
                anchorInViewport = anchor,
                oldScale = oldZoom,
                newScale = newZoom,
            )
        }
    }
    logPdfZoomSettle {
        "anchor_pass seq=$zoomSettleSequence pass=$pass mode=vertical beforeH=$beforeH " +
            "beforeList=$beforeItem:$beforeItemOffset delta=${formatLogIntOffset(anchoredDelta)} " +
            "targetItem=${targetVerticalItem?.first?.plus(1) ?: "none"} " +
            "oldRoot=${formatLogOffset(targetVerticalItem?.third)} " +
            "currentRoot=${formatLogOffset(targetVerticalItem?.first?.let { verticalPageRootOffsets[it] })} " +
            "viewport=${formatLogOffset(committedSavedViewportRootOffset)}"
    }
    if (anchoredDelta != null) {
        if (kotlin.math.abs(anchoredDelta.x) > 1) {
            pageHorizontalScrollState.scrollTo((pageHorizontalScrollState.value + anchoredDelta.x).coerceAtLeast(0))
        }
        if (kotlin.math.abs(anchoredDelta.y) > 1) {
            // scrollBy is relative, so the list moves by exactly the measured drift, even across
            // item boundaries.
            verticalListState.scrollBy(anchoredDelta.y.toFloat())
        }
    } else {
        targetHorizontal?.let { pageHorizontalScrollState.scrollTo(it) }
        // The destructuring takes only the index and offset. The fallback jumps straight to the
        // anchored item at its predicted offset.
        targetVerticalItem?.let { (index, offset) -> verticalListState.scrollToItem(index, offset) }
    }
    logPdfZoomSettle {
        "anchor_pass_end seq=$zoomSettleSequence pass=$pass mode=vertical " +
            "afterH=${pageHorizontalScrollState.value} afterList=${verticalListState.firstVisibleItemIndex}:" +
            "${verticalListState.firstVisibleItemScrollOffset} delta=${formatLogIntOffset(anchoredDelta)}"
    }
}
