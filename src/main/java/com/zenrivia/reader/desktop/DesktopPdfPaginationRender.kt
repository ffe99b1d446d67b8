/*
 * Renders the visible page in pagination mode and then fills a shared cache with renders of its
 * neighbours. renderPaginatedPage checks that the page exists and works out a safe scale and a
 * first-render scale. It calls renderPageAt only when nothing is shown yet or the shown render's
 * scale needs an upgrade. After a 450 ms pause it prefetches the next and then the previous page.
 * Every Pdfium render runs on Dispatchers.IO. Each result is then checked against the current
 * page, scale and display mode before it touches the caller's Compose state or the cache, so
 * results for a view the user has left are dropped.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun renderPaginatedPage(
    document: DesktopPdfDocument,
    pageIndex: Int,
    zoomSpec: PdfZoomSpec,
    scale: Float,
    paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    hasPageRender: Boolean,
    renderedPageState: MutableState<DesktopPdfPageRender?>,
    renderedPageIndexState: MutableState<Int?>,
    renderedPageScaleState: MutableState<Float?>,
    stringResolver: SharedStringResolver,
    renderErrorState: MutableState<String?>,
    isRenderingState: MutableState<Boolean>,
    settleState: MutableIntState,
    pdfZoomPreviewState: MutableState<DesktopPdfZoomPreview?>,
    currentPdfPageIndexState: State<Int>,
    currentPdfScaleState: State<Float>,
    currentPdfDisplayModeState: State<PdfDisplayMode>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    paginatedPageRootOffsetState: MutableState<Offset>,
    pageCanvasSizeState: MutableState<IntSize>,
) {
    // An index with no page size, such as -1 or pageSizes.size, clears the shown render, its index
    // and scale, sets the generic error and turns the spinner off, then returns without
    // prefetching.
    val size = document.pageSizes.getOrNull(pageIndex) ?: run {
        renderedPageState.value = null
        renderedPageIndexState.value = null
        renderedPageScaleState.value = null
        renderErrorState.value = stringResolver.pdfString("desktop_failed_render_page", "Failed to render page.")
        isRenderingState.value = false
        return
    }
    // safeScale is the scale this page's size allows for the requested scale. It is passed on only
    // for logging, where comparing it with clamp(scale) reports whether the render was capped.
    val safeScale = zoomSpec.safeRenderScale(size.width, size.height, scale)
    // The render counts as the opening one only when the cache is empty and no page render is
    // shown.
    val isOpeningRender = paginatedRenderCache.isEmpty() && !hasPageRender
    val firstRenderScale = desktopPdfPaginationFirstRenderScale(
        safeScale = safeScale,
        hasPageRender = hasPageRender,
        isOpeningRender = isOpeningRender,
    )
    logPdfZoomPerf {
        "render_plan page=${pageIndex + 1} requestedScale=${formatLogFloat(scale)} safeScale=${formatLogFloat(safeScale)} firstScale=${formatLogFloat(firstRenderScale)} hasRender=$hasPageRender opening=$isOpeningRender"
    }
    logPdfZoomSettle {
        "render_plan seq=${settleState.intValue} page=${pageIndex + 1} requestedScale=${formatLogFloat(scale)} safeScale=${formatLogFloat(safeScale)} firstScale=${formatLogFloat(firstRenderScale)} hasRender=$hasPageRender opening=$isOpeningRender existingScale=${renderedPageScaleState.value?.let { formatLogFloat(it) } ?: "none"}"
    }
    val existingScale = renderedPageScaleState.value
    // A render happens when nothing is shown, or when desktopPdfRenderScaleNeedsUpgrade says the
    // scale of the shown render falls short of firstRenderScale. Otherwise the existing bitmap
    // stays and only a skip is logged.
    val needsFirstRender = !hasPageRender || desktopPdfRenderScaleNeedsUpgrade(
        existingRenderScale = existingScale,
        targetRenderScale = firstRenderScale,
    )
    if (needsFirstRender) {
        // The Boolean that renderPageAt returns is ignored here: prefetching below depends only on
        // the state checks after the pause.
        renderPageAt(
            pageIndex = pageIndex,
            scale = scale,
            hasPageRender = hasPageRender,
            settleState = settleState,
            pdfZoomPreviewState = pdfZoomPreviewState,
            isRenderingState = isRenderingState,
            renderErrorState = renderErrorState,
            document = document,
            currentPdfPageIndexState = currentPdfPageIndexState,
            currentPdfScaleState = currentPdfScaleState,
            currentPdfDisplayModeState = currentPdfDisplayModeState,
            paginatedRenderCache = paginatedRenderCache,
            renderedPageState = renderedPageState,
            renderedPageIndexState = renderedPageIndexState,
            renderedPageScaleState = renderedPageScaleState,
            stringResolver = stringResolver,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            paginatedPageRootOffsetState = paginatedPageRootOffsetState,
            pageCanvasSizeState = pageCanvasSizeState,
            safeScale = safeScale,
            size = size,
            zoomSpec = zoomSpec,
            renderScale = firstRenderScale,
            delayMillis = if (hasPageRender) {
                // With a render already on screen, the new one waits 300 ms. With a blank page it
                // waits only 45 ms, and the spinner is shown only in that case.
                300L
            } else {
                45L
            },
            showSpinner = !hasPageRender,
        )
    } else {
        logPdfZoomSettle {
            "render_skip seq=${settleState.intValue} page=${pageIndex + 1} reason=no_scale_upgrade existingScale=${existingScale?.let { formatLogFloat(it) } ?: "none"} firstScale=${formatLogFloat(firstRenderScale)}"
        }
    }

    // Let the visible page settle before warming up its neighbours.
    delay(450L)
    // Neighbours are warmed only if the user is still on this page at this exact scale, still in
    // pagination mode, and no zoom preview is active. Any change during the 450 ms pause ends the
    // call here.
    if (
        currentPdfPageIndexState.value != pageIndex ||
        currentPdfScaleState.value != scale ||
        currentPdfDisplayModeState.value != PdfDisplayMode.PAGINATION ||
        pdfZoomPreviewState.value != null
    ) {
        return
    }
    // The next page is prefetched before the previous one, one after the other, each waiting for
    // its own render. On the first or last page the out-of-range index is rejected inside
    // prefetchPage.
    prefetchPage(document, paginatedRenderCache, zoomSpec, pageIndex, scale, currentPdfPageIndexState, currentPdfScaleState, currentPdfDisplayModeState, pdfZoomPreviewState, settleState, pageIndex + 1)
    prefetchPage(document, paginatedRenderCache, zoomSpec, pageIndex, scale, currentPdfPageIndexState, currentPdfScaleState, currentPdfDisplayModeState, pdfZoomPreviewState, settleState, pageIndex - 1)
}

/**
 * Waits delayMillis, renders the page at renderScale off the main thread, then applies the result
 * only if page, scale and mode are unchanged. Returns false for a stale result. Otherwise it
 * returns true only when the render succeeded and this page is the one on display.
 */
private suspend fun renderPageAt(
    pageIndex: Int,
    scale: Float,
    hasPageRender: Boolean,
    settleState: MutableIntState,
    pdfZoomPreviewState: MutableState<DesktopPdfZoomPreview?>,
    isRenderingState: MutableState<Boolean>,
    renderErrorState: MutableState<String?>,
    document: DesktopPdfDocument,
    currentPdfPageIndexState: State<Int>,
    currentPdfScaleState: State<Float>,
    currentPdfDisplayModeState: State<PdfDisplayMode>,
    paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    renderedPageState: MutableState<DesktopPdfPageRender?>,
    renderedPageIndexState: MutableState<Int?>,
    renderedPageScaleState: MutableState<Float?>,
    stringResolver: SharedStringResolver,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    paginatedPageRootOffsetState: MutableState<Offset>,
    pageCanvasSizeState: MutableState<IntSize>,
    safeScale: Float,
    size: DesktopPdfPageSize,
    zoomSpec: PdfZoomSpec,
    renderScale: Float,
    delayMillis: Long,
    showSpinner: Boolean,
): Boolean {
    logPdfZoomPerf {
        "render_scheduled page=${pageIndex + 1} renderScale=${formatLogFloat(renderScale)} requestedScale=${formatLogFloat(scale)} delayMs=$delayMillis showSpinner=$showSpinner hasPageRender=$hasPageRender"
    }
    logPdfZoomSettle {
        "render_scheduled seq=${settleState.intValue} page=${pageIndex + 1} renderScale=${formatLogFloat(renderScale)} requestedScale=${formatLogFloat(scale)} delayMs=$delayMillis showSpinner=$showSpinner preview=${pdfZoomPreviewState.value != null}"
    }
    delay(delayMillis)
    if (showSpinner) {
        isRenderingState.value = true
    }
    // The old error is cleared before the attempt, so a later success leaves no message behind.
    renderErrorState.value = null
    val start = System.currentTimeMillis()
    // runCatching turns a Pdfium exception into a failed Result, which becomes the error text
    // below instead of escaping this coroutine.
    val renderResult = withContext(Dispatchers.IO) {
        runCatching { DesktopPdfium.renderPage(document, pageIndex, renderScale) }
    }
    // elapsedMs covers only the Pdfium call and the thread switch, not the scheduled delay.
    val elapsedMs = System.currentTimeMillis() - start
    // Only apply the result if the user is still on the same page, scale and mode.
    if (
        currentPdfPageIndexState.value == pageIndex &&
        currentPdfScaleState.value == scale &&
        currentPdfDisplayModeState.value == PdfDisplayMode.PAGINATION
    ) {
        // On failure nothing is cached and the previous render, if any, stays on screen.
        val rendered = renderResult.getOrNull()
        if (rendered != null) {
            cachePaginatedRender(
                paginatedRenderCache = paginatedRenderCache,
                currentPdfPageIndex = currentPdfPageIndexState,
                pdfZoomSettleSequence = settleState,
                page = pageIndex,
                renderScale = renderScale,
                render = rendered,
            )
            renderedPageState.value = rendered
            renderedPageIndexState.value = pageIndex
            renderedPageScaleState.value = renderScale
        }
        // The error message comes from the exception when it has one. Without a message, the error
        // stays null if a render of this page is still shown, for example an older lower-scale
        // render after a failed upgrade. It falls back to the generic text only when this page has
        // nothing on screen.
        val hasCurrentPageRender = renderedPageState.value != null && renderedPageIndexState.value == pageIndex
        renderErrorState.value =
            renderResult.exceptionOrNull()?.message
                ?: if (hasCurrentPageRender) {
                    null
                } else {
                    stringResolver.pdfString(
                        key = "desktop_failed_render_page",
                        fallback = "Failed to render page.",
                    )
                }
        logPdfZoomPerf {
            "render_end page=${pageIndex + 1} renderScale=${formatLogFloat(renderScale)} requestedScale=${formatLogFloat(scale)} elapsedMs=$elapsedMs success=${renderResult.isSuccess} error=${renderResult.exceptionOrNull()?.message?.logPreview() ?: "none"}"
        }
        logPdfZoomSettle {
            "render_end seq=${settleState.intValue} page=${pageIndex + 1} renderScale=${formatLogFloat(renderScale)} requestedScale=${formatLogFloat(scale)} elapsedMs=$elapsedMs success=${renderResult.isSuccess} bitmap=${renderedPageState.value?.width ?: 0}x${renderedPageState.value?.height ?: 0} h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} pageRoot=${paginatedPageRootOffsetState.value.formatLogOffset()} canvas=${pageCanvasSizeState.value.formatLogSize()}"
        }
        // The selection log is written only when some render is on screen, including an older one
        // kept after a failure.
        renderedPageState.value?.let { render ->
            logPdfSelection(
                "render page=${pageIndex + 1} requestedScale=${formatLogFloat(scale)} renderScale=${formatLogFloat(renderScale)} safeScale=${formatLogFloat(safeScale)} pageSize=${formatLogFloat(size.width)}x${formatLogFloat(size.height)} bitmap=${render.width}x${render.height} capped=${safeScale < zoomSpec.clamp(scale)}",
            )
        }
        // The spinner is cleared whether the render succeeded or failed, as long as the result was
        // not stale.
        isRenderingState.value = false
    } else {
        logPdfZoomPerf {
            "render_stale page=${pageIndex + 1} renderScale=${formatLogFloat(renderScale)} elapsedMs=$elapsedMs currentPage=${currentPdfPageIndexState.value + 1} currentScale=${formatLogFloat(currentPdfScaleState.value)} mode=${currentPdfDisplayModeState.value}"
        }
        logPdfZoomSettle {
            "render_stale seq=${settleState.intValue} page=${pageIndex + 1} renderScale=${formatLogFloat(renderScale)} elapsedMs=$elapsedMs currentPage=${currentPdfPageIndexState.value + 1} currentScale=${formatLogFloat(currentPdfScaleState.value)} mode=${currentPdfDisplayModeState.value}"
        }
        // A stale result writes nothing: the shown render, the error and the spinner flag are left
        // as they were.
        return false
    }
    return renderResult.isSuccess && renderedPageIndexState.value == pageIndex
}

/**
 * Renders a neighbour page at scale 2, reduced by safeRenderScale for large pages, and stores it
 * only in the cache. It never changes the shown render, the error or the spinner, and failures
 * appear only in the log.
 */
private suspend fun prefetchPage(
    document: DesktopPdfDocument,
    paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    zoomSpec: PdfZoomSpec,
    visibleTargetPageIndex: Int,
    visibleTargetScale: Float,
    currentPdfPageIndexState: State<Int>,
    currentPdfScaleState: State<Float>,
    currentPdfDisplayModeState: State<PdfDisplayMode>,
    pdfZoomPreviewState: MutableState<DesktopPdfZoomPreview?>,
    settleState: MutableIntState,
    pageIndex: Int,
) {
    // Indices outside 0 until pageCount, such as -1 on the first page or pageCount on the last,
    // return at once.
    if (pageIndex !in 0 until document.pageCount) return
    val existing = paginatedRenderCache[pageIndex]
    // A cached render at (about) the prefetch scale is good enough.
    if (existing != null && existing.scale >= 1.99f) {
        logPdfZoomPerf {
            "prefetch_skip_cached page=${pageIndex + 1} scale=${formatLogFloat(existing.scale)}"
        }
        return
    }
    // A page without a size entry is skipped silently.
    val size = document.pageSizes.getOrNull(pageIndex) ?: return
    val prefetchScale = zoomSpec.safeRenderScale(size.width, size.height, 2f)
    logPdfZoomPerf {
        "prefetch_start page=${pageIndex + 1} scale=${formatLogFloat(prefetchScale)} current=${visibleTargetPageIndex + 1}"
    }
    val start = System.currentTimeMillis()
    val rendered = withContext(Dispatchers.IO) {
        runCatching { DesktopPdfium.renderPage(document, pageIndex, prefetchScale) }
    }
    val elapsedMs = System.currentTimeMillis() - start
    // Staleness is judged against the visible page and scale that triggered the prefetch, not the
    // prefetched page itself. Unlike renderPageAt, an active zoom preview also discards the
    // result.
    if (
        currentPdfPageIndexState.value == visibleTargetPageIndex &&
        currentPdfScaleState.value == visibleTargetScale &&
        currentPdfDisplayModeState.value == PdfDisplayMode.PAGINATION &&
        pdfZoomPreviewState.value == null
    ) {
        // A failed render is not cached; its exception message appears only in the prefetch_end
        // log.
        rendered.getOrNull()?.let { render ->
            cachePaginatedRender(
                paginatedRenderCache = paginatedRenderCache,
                currentPdfPageIndex = currentPdfPageIndexState,
                pdfZoomSettleSequence = settleState,
                page = pageIndex,
                renderScale = prefetchScale,
                render = render,
            )
        }
        logPdfZoomPerf {
            "prefetch_end page=${pageIndex + 1} scale=${formatLogFloat(prefetchScale)} elapsedMs=$elapsedMs success=${rendered.isSuccess} error=${rendered.exceptionOrNull()?.message?.logPreview() ?: "none"}"
        }
    } else {
        // The user moved, zoomed, changed mode or started a preview while rendering, so the bitmap
        // is thrown away.
        logPdfZoomPerf {
            "prefetch_stale page=${pageIndex + 1} elapsedMs=$elapsedMs currentPage=${currentPdfPageIndexState.value + 1} currentScale=${formatLogFloat(currentPdfScaleState.value)} mode=${currentPdfDisplayModeState.value} preview=${pdfZoomPreviewState.value != null}"
        }
    }
}
