package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfSpreadLayout
import com.zenrivia.reader.shared.pdf.pdfVerticalPageGapDp
import com.zenrivia.reader.shared.reader.ReaderSettings
import kotlin.math.roundToInt

// Layout arithmetic of the PDF viewer: where pages sit in the scrolled viewport, and which scroll
// keeps the point under the pointer in place when the zoom changes.

/** The gap between pages of the vertical list when the gap setting is on. */
internal val desktopDefaultPdfVerticalPageGap: Dp = 12.dp

/** The gap between the two pages of a spread; none when the page-gap setting is off. */
internal fun desktopPdfSpreadPageGapDp(gapVisible: Boolean): Dp =
    pdfVerticalPageGapDp(gapVisible, desktopDefaultPdfVerticalPageGap)

/**
 * The viewport colour. A vertical list without gaps takes the page colour, so no seam shows
 * between pages; otherwise the surface colour frames the pages.
 */
internal fun desktopPdfViewportBackgroundColor(
    displayMode: PdfDisplayMode,
    pageBackgroundColor: Color,
    surfaceColor: Color,
    pageGapVisible: Boolean,
): Color =
    if (displayMode == PdfDisplayMode.VERTICAL_SCROLL && !pageGapVisible) pageBackgroundColor else surfaceColor

/** Whether a render made for [renderedPageIndex] may be shown for [pageIndex]. */
internal fun desktopPdfRenderBelongsToPage(renderedPageIndex: Int, pageIndex: Int): Boolean =
    renderedPageIndex == pageIndex

/**
 * The scroll offset that keeps the content point under [anchorInViewport] (a coordinate in
 * the viewport) in place when the scale goes from [oldScale] to [newScale].
 */
internal fun desktopPdfAnchoredScrollTarget(
    currentScroll: Int,
    anchorInViewport: Float,
    oldScale: Float,
    newScale: Float,
): Int {
    if (oldScale <= 0f) return currentScroll
    val contentPoint = (currentScroll + anchorInViewport) / oldScale
    return (contentPoint * newScale - anchorInViewport).roundToInt().coerceAtLeast(0)
}

/**
 * The scrollToItem offset that keeps the point under [anchorInViewport] in place for a list item
 * whose top sits at [itemScrollOffset] in the viewport (negative when scrolled past).
 */
internal fun desktopPdfAnchoredLazyItemScrollOffset(
    itemScrollOffset: Int,
    anchorInViewport: Float,
    oldScale: Float,
    newScale: Float,
): Int {
    if (oldScale <= 0f) return -itemScrollOffset
    val anchorInItem = (anchorInViewport - itemScrollOffset) * newScale / oldScale
    return (anchorInItem - anchorInViewport).roundToInt()
}

/**
 * How far to scroll so that the page point that sat under the anchor before the zoom sits under it
 * again, from where the page is laid out now. Null when the scale is unknown.
 */
internal fun desktopPdfAnchoredPageScrollDelta(
    savedViewportRootOffset: Offset,
    oldPageRootOffset: Offset,
    currentPageRootOffset: Offset,
    anchorInViewport: Offset,
    oldScale: Float,
    newScale: Float,
): IntOffset? {
    if (oldScale <= 0f || newScale <= 0f) return null
    val anchorInRoot = savedViewportRootOffset + anchorInViewport
    val pointOnPage = (anchorInRoot - oldPageRootOffset) * (newScale / oldScale)
    val pointNow = currentPageRootOffset + pointOnPage
    return IntOffset((pointNow.x - anchorInRoot.x).roundToInt(), (pointNow.y - anchorInRoot.y).roundToInt())
}

/** [delta] cut to what the scroll ranges in [bounds] can still move. */
internal fun desktopPdfReachableScrollDelta(delta: IntOffset, bounds: DesktopPdfZoomScrollBounds): IntOffset {
    fun reachable(value: Int, current: Int?, max: Int?): Int {
        if (current == null || max == null) return value
        return (current + value).coerceIn(0, max.coerceAtLeast(0)) - current
    }
    return IntOffset(
        reachable(delta.x, bounds.currentHorizontalScroll, bounds.maxHorizontalScroll),
        reachable(delta.y, bounds.currentVerticalScroll, bounds.maxVerticalScroll),
    )
}

/** Where the pages of a spread will sit, and how far the viewport will scroll, at a new zoom. */
internal data class DesktopPdfSpreadLayoutPrediction(
    val pageRootOffsets: Map<Int, Offset>,
    override val maxHorizontalScroll: Int,
    override val maxVerticalScroll: Int,
) : DesktopPdfLayoutScrollPrediction

/**
 * Predicts the layout of the paginated viewport: a padded box that scrolls both ways and centres
 * its content horizontally. The pages of a spread stand in one row, [gapPx] apart, top-aligned.
 */
internal fun desktopPdfSpreadLayoutPrediction(
    viewportRootOffset: Offset,
    viewportSize: IntSize,
    visiblePageIndices: List<Int>,
    pageSizesAtZoom: Map<Int, IntSize>,
    horizontalScroll: Int,
    verticalScroll: Int,
    contentPaddingPx: Float,
    gapPx: Float,
): DesktopPdfSpreadLayoutPrediction {
    val pages = visiblePageIndices.filter { it in pageSizesAtZoom }
    val rowWidth = pages.sumOf { pageSizesAtZoom.getValue(it).width } + gapPx * (pages.size - 1).coerceAtLeast(0)
    val rowHeight = pages.maxOfOrNull { pageSizesAtZoom.getValue(it).height } ?: 0
    val contentWidth = rowWidth + 2 * contentPaddingPx
    val contentHeight = rowHeight + 2 * contentPaddingPx
    val rowLeft = contentPaddingPx + ((viewportSize.width - contentWidth).coerceAtLeast(0f)) / 2f
    var left = rowLeft
    val offsets = pages.associateWith { pageIndex ->
        val offset = viewportRootOffset + Offset(left - horizontalScroll, contentPaddingPx - verticalScroll)
        left += pageSizesAtZoom.getValue(pageIndex).width + gapPx
        offset
    }
    return DesktopPdfSpreadLayoutPrediction(
        pageRootOffsets = offsets,
        maxHorizontalScroll = (contentWidth - viewportSize.width).roundToInt().coerceAtLeast(0),
        maxVerticalScroll = (contentHeight - viewportSize.height).roundToInt().coerceAtLeast(0),
    )
}

/** The same prediction for one page. */
internal fun desktopPdfSinglePageLayoutPrediction(
    viewportRootOffset: Offset,
    viewportSize: IntSize,
    pageSizeAtZoom: IntSize,
    horizontalScroll: Int,
    verticalScroll: Int,
    contentPaddingPx: Float,
): DesktopPdfSinglePageLayoutPrediction {
    val spread = desktopPdfSpreadLayoutPrediction(
        viewportRootOffset, viewportSize, listOf(0), mapOf(0 to pageSizeAtZoom),
        horizontalScroll, verticalScroll, contentPaddingPx, 0f,
    )
    return DesktopPdfSinglePageLayoutPrediction(
        rootOffset = spread.pageRootOffsets.getValue(0),
        maxHorizontalScroll = spread.maxHorizontalScroll,
        maxVerticalScroll = spread.maxVerticalScroll,
    )
}

/**
 * The page of a spread that a zoom anchors to: the visible page under the anchor, else the one
 * nearest to it, else [fallbackPageIndex].
 */
internal fun desktopPdfSpreadZoomAnchorPageIndex(
    viewportRootOffset: Offset,
    anchor: Offset?,
    visiblePageIndices: List<Int>,
    pageRootOffsets: Map<Int, Offset>,
    pageCanvasSizes: Map<Int, IntSize>,
    fallbackPageIndex: Int,
): Int {
    val point = anchor?.let { viewportRootOffset + it } ?: return fallbackPageIndex
    val measured = visiblePageIndices.filter { it in pageRootOffsets && it in pageCanvasSizes }
    return measured.minByOrNull { pageIndex ->
        val root = pageRootOffsets.getValue(pageIndex)
        val size = pageCanvasSizes.getValue(pageIndex)
        val dx = maxOf(root.x - point.x, 0f, point.x - (root.x + size.width))
        val dy = maxOf(root.y - point.y, 0f, point.y - (root.y + size.height))
        dx * dx + dy * dy
    } ?: fallbackPageIndex
}

/** The zoom and scroll a pending zoom preview would settle on, or null with no preview. */
internal fun desktopPdfNavigationZoomSnapshot(
    preview: DesktopPdfZoomPreview?,
    horizontalScroll: Int,
    verticalScroll: Int,
): DesktopPdfNavigationZoomSnapshot? = preview?.let {
    DesktopPdfNavigationZoomSnapshot(
        zoom = it.zoom,
        horizontalScroll = it.commitTargetHorizontalScroll ?: horizontalScroll,
        verticalScroll = it.commitTargetVerticalScroll ?: verticalScroll,
    )
}

/**
 * The page a scrubber position points at. [value] is the slider position in pages (0 is the first
 * page); pagination lands on the first page of a spread.
 */
internal fun desktopPdfPageScrubTarget(
    value: Float,
    pageCount: Int,
    displayMode: PdfDisplayMode,
    settings: ReaderSettings,
): Int {
    val page = value.roundToInt().coerceIn(0, (pageCount - 1).coerceAtLeast(0))
    return if (displayMode == PdfDisplayMode.PAGINATION) PdfSpreadLayout.normalizePageIndex(page, pageCount, settings) else page
}

/** The page a finished scrub commits to: the previewed page, or the current one with no preview. */
internal fun desktopPdfPageScrubCommitTarget(previewPage: Int?, currentPage: Int, pageCount: Int): Int =
    (previewPage ?: currentPage).coerceIn(0, (pageCount - 1).coerceAtLeast(0))

/** The scale of a page's first render: the full safe scale, whether or not a render is on screen. */
internal fun desktopPdfPaginationFirstRenderScale(
    safeScale: Float,
    hasPageRender: Boolean,
    isOpeningRender: Boolean,
): Float = safeScale

/** A page is drawn again when nothing is drawn yet, or its render is coarser than [targetRenderScale]. */
internal fun desktopPdfRenderScaleNeedsUpgrade(existingRenderScale: Float?, targetRenderScale: Float): Boolean =
    existingRenderScale == null || existingRenderScale < targetRenderScale - 0.001f
