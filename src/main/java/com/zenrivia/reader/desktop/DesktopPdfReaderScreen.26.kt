package com.zenrivia.reader.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiResultState
import com.zenrivia.reader.shared.SearchHighlightMode
import com.zenrivia.reader.shared.SummarizationResult
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.pdfVerticalPageGapDp
import com.zenrivia.reader.shared.ui.SharedPdfRichTextHiddenInput
import com.zenrivia.reader.shared.ui.SharedPdfVerticalScrollbar
import com.zenrivia.reader.shared.ui.readerString
import kotlin.math.roundToInt

// Workspace content of the PDF reader screen: the hidden rich-text input,
// the search overlay, the vertical, two-page spread or single-page viewer
// with zoom gestures, the zoom indicator, the AI hub and bottom sheets, and
// the file-action loading overlay.
@Composable
internal fun BoxScope.pdfReaderScreenContent(
    richTextController: SharedPdfRichTextController,
    isRichTextMode: Boolean,
    isPdfSearchActive: Boolean,
    showPdfSearchResultsPanel: Boolean,
    searchQuery: String,
    searchResults: List<DesktopPdfSearchResult>,
    activeSearchIndex: Int,
    searchHighlightMode: SearchHighlightMode,
    isSearchIndexing: Boolean,
    indexedSearchPageCount: Int,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pdfThemeStyle: DesktopPdfThemeStyle,
    pdfVerticalPageGapVisible: Boolean,
    isFullscreen: Boolean,
    isPdfTwoPageSpread: Boolean,
    scale: Float,
    zoomSpec: PdfZoomSpec,
    pageIndex: Int,
    verticalListState: LazyListState,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    density: Density,
    pdfZoomPreview: DesktopPdfZoomPreview?,
    pdfZoomViewportRootOffset: Offset,
    pdfZoomViewportSize: IntSize,
    paginatedVisiblePageIndices: List<Int>,
    renderedPage: DesktopPdfPageRender?,
    renderedPageIndex: Int?,
    renderError: String?,
    isRendering: Boolean,
    pageScrubPreview: DesktopPdfPageScrubPreview?,
    pdfPageScrubPreviewLabel: String,
    showPdfZoomIndicator: Boolean,
    showPdfAiHub: Boolean,
    pdfHubBookKey: String,
    pdfHubBookTitle: String,
    summaryCacheStore: DesktopSummaryCacheStore,
    pdfHubSummaryResult: SummarizationResult?,
    isPdfHubSummaryLoading: Boolean,
    credits: Int,
    showPaidCredits: Boolean,
    selectedTextHighlight: SharedPdfAnnotation?,
    selectedEmbeddedAnnotation: SharedPdfEmbeddedAnnotation?,
    aiResult: ReaderAiResultState,
    isPdfFileActionLoading: Boolean,
    dispatchPdf: (SharedPdfReaderAction) -> Unit,
    onSearchResultSelected: (Int) -> Unit,
    onPreviousSearchResult: () -> Unit,
    onNextSearchResult: () -> Unit,
    onPdfZoomViewportSizeChanged: (IntSize) -> Unit,
    onPdfZoomViewportPositioned: (LayoutCoordinates) -> Unit,
    onZoomGesture: (Float, Offset, Boolean) -> Unit,
    paginatedZoomPageRoot: (Int) -> Offset?,
    verticalPages: LazyListScope.() -> Unit,
    spreadPage: @Composable (Int, DesktopPdfZoomPreview?, Offset?, DesktopPdfZoomScrollBounds?) -> Unit,
    paginatedPage: @Composable (DesktopPdfPaginatedPageDisplay, Int) -> Unit,
    zoomIndicatorContent: @Composable AnimatedVisibilityScope.() -> Unit,
    onGeneratePdfHubSummary: (Boolean) -> Unit,
    onClearPdfHubSummary: () -> Unit,
    onShowPdfAiHubChange: (Boolean) -> Unit,
    onDismissTextHighlight: () -> Unit,
    textHighlightSheetContent: @Composable () -> Unit,
    onDismissEmbeddedAnnotation: () -> Unit,
    embeddedAnnotationSheetContent: @Composable () -> Unit,
    onDismissAiResult: () -> Unit,
) {
    // The hidden input sits at zIndex 10 so it stays above the page viewport drawn after it.
    SharedPdfRichTextHiddenInput(
        richTextController,
        isRichTextMode,
        Modifier
            .align(Alignment.BottomStart)
            .padding(start = 16.dp, bottom = 24.dp)
            .zIndex(10f),
    )
    DesktopPdfSearchOverlay(
        isPdfSearchActive,
        showPdfSearchResultsPanel,
        searchQuery,
        searchResults,
        activeSearchIndex,
        searchHighlightMode,
        isSearchIndexing,
        indexedSearchPageCount,
        document.pageCount,
        onSearchResultSelected,
        { dispatchPdf(SharedPdfReaderAction.SearchResultsPanelToggled) },
        onPreviousSearchResult,
        onNextSearchResult,
        { dispatchPdf(SharedPdfReaderAction.SearchHighlightModeToggled) },
    )
    // One background color serves the viewport, the scrollbar's dark check and the rounded
    // corners. The corners drop to 0 dp in fullscreen.
    val pdfViewportBackground =
        desktopPdfViewportBackgroundColor(
            displayMode,
            pdfThemeStyle.pageBackgroundColor,
            MaterialTheme.colorScheme.surfaceVariant,
            pdfVerticalPageGapVisible,
        )
    // Vertical scroll uses a lazy list of every page. Otherwise the two-page spread or the single
    // rendered page is used, each in a two-axis scroll.
    if (displayMode == PdfDisplayMode.VERTICAL_SCROLL) {
        val verticalPageGap =
            pdfVerticalPageGapDp(
                pdfVerticalPageGapVisible,
                desktopDefaultPdfVerticalPageGap,
            )
        // Here the Box itself does not scroll; the LazyColumn scrolls vertically, and the
        // horizontal scroll inside it handles pages wider than the viewport.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(pdfViewportBackground, RoundedCornerShape(if (isFullscreen) 0.dp else 4.dp))
                    .onSizeChanged(onPdfZoomViewportSizeChanged)
                    .onGloballyPositioned(onPdfZoomViewportPositioned)
                    .desktopPdfZoomGestures(scale, zoomSpec, onZoomGesture),
        ) {
            // The horizontal scroll wraps the list so zoomed pages wider than the viewport can be
            // panned. The padding sits inside the scroll, so it moves with the content.
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .horizontalScroll(pageHorizontalScrollState)
                        .padding(horizontal = 24.dp, vertical = 18.dp),
                state = verticalListState,
                verticalArrangement = Arrangement.spacedBy(verticalPageGap),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = verticalPages,
            )
            SharedPdfVerticalScrollbar(
                verticalListState,
                document.pageCount,
                pageIndex,
                pdfViewportBackground.luminance() < 0.5f,
                Modifier.align(Alignment.CenterEnd),
            )
            DesktopPdfPageScrubOverlay(
                pageScrubPreview,
                document.pageCount,
                pdfPageScrubPreviewLabel,
            )
        }
    } else if (isPdfTwoPageSpread) {
        // The size and position callbacks sit before the scroll modifiers, so they report the
        // visible viewport rather than the scrollable content. The gesture modifier also sits
        // outside the scroll.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(pdfViewportBackground, RoundedCornerShape(if (isFullscreen) 0.dp else 4.dp))
                    .onSizeChanged(onPdfZoomViewportSizeChanged)
                    .onGloballyPositioned(onPdfZoomViewportPositioned)
                    .desktopPdfZoomGestures(scale, zoomSpec, onZoomGesture)
                    .horizontalScroll(pageHorizontalScrollState)
                    .verticalScroll(pageVerticalScrollState)
                    .padding(24.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The spread gap follows the same visible-gap setting as the vertical list.
            val spreadPageGap = desktopPdfSpreadPageGapDp(pdfVerticalPageGapVisible)
            Row(
                horizontalArrangement = Arrangement.spacedBy(spreadPageGap, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // A zoom preview only drives the spread while it was started in pagination mode.
                val spreadZoomPreview =
                    pdfZoomPreview?.takeIf { it.displayMode == PdfDisplayMode.PAGINATION }
                // Predicted canvas size per visible page is its size times the clamped committed
                // scale, rounded and kept at least 1 px. For example, 612 x 792 at scale 1.5 gives
                // 918 x 1188. Indices without a page size are dropped from the map.
                val spreadPredictedPageCanvasSizes =
                    paginatedVisiblePageIndices
                        .mapNotNull { visiblePageIndex ->
                            document.pageSizes.getOrNull(visiblePageIndex)?.let { pageSize ->
                                val pageDisplayScale = zoomSpec.clamp(scale)
                                visiblePageIndex to
                                    IntSize(
                                        (pageSize.width * pageDisplayScale).roundToInt().coerceAtLeast(1),
                                        (pageSize.height * pageDisplayScale).roundToInt().coerceAtLeast(1),
                                    )
                            }
                        }.toMap()
                // The 24 dp padding and the gap passed here must match the Box padding and the Row
                // spacing below. Otherwise predicted page offsets and scroll maxima drift from the
                // real layout.
                val spreadLayoutPrediction =
                    spreadZoomPreview?.let {
                        desktopPdfSpreadLayoutPrediction(
                            pdfZoomViewportRootOffset,
                            pdfZoomViewportSize,
                            paginatedVisiblePageIndices,
                            spreadPredictedPageCanvasSizes,
                            pageHorizontalScrollState.value,
                            pageVerticalScrollState.value,
                            with(density) { 24.dp.toPx() },
                            with(density) { spreadPageGap.toPx() },
                        )
                    }
                // The predicted offset of the anchor page comes first; the measured position from
                // paginatedZoomPageRoot is only the fallback. The result is null when no
                // pagination preview is active.
                val spreadZoomAnchorPageRootOffset =
                    spreadZoomPreview?.pageIndex?.let { anchorPageIndex ->
                        spreadLayoutPrediction?.pageRootOffsets?.get(anchorPageIndex)
                            ?: paginatedZoomPageRoot(anchorPageIndex)
                    }
                // Scroll positions are the current values; the maxima come from the prediction
                // when there is one, so the preview can reach content that is not yet laid out at
                // the new scale.
                val spreadZoomScrollBounds =
                    spreadZoomPreview?.let {
                        DesktopPdfZoomScrollBounds(
                            pageHorizontalScrollState.value,
                            spreadLayoutPrediction?.maxHorizontalScroll ?: pageHorizontalScrollState.maxValue,
                            pageVerticalScrollState.value,
                            spreadLayoutPrediction?.maxVerticalScroll ?: pageVerticalScrollState.maxValue,
                        )
                    }
                // Every visible spread page gets the same preview, anchor offset and bounds, so
                // all pages zoom around one shared anchor.
                paginatedVisiblePageIndices.forEach { spreadPageIndex ->
                    spreadPage(
                        spreadPageIndex,
                        spreadZoomPreview,
                        spreadZoomAnchorPageRootOffset,
                        spreadZoomScrollBounds,
                    )
                }
            }
            DesktopPdfPageScrubOverlay(
                pageScrubPreview,
                document.pageCount,
                pdfPageScrubPreviewLabel,
            )
        }
    } else {
        // The modifier order matches the spread viewport, so zoom, size and position reporting
        // behave the same in both paginated modes.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(pdfViewportBackground, RoundedCornerShape(if (isFullscreen) 0.dp else 4.dp))
                    .onSizeChanged(onPdfZoomViewportSizeChanged)
                    .onGloballyPositioned(onPdfZoomViewportPositioned)
                    .desktopPdfZoomGestures(scale, zoomSpec, onZoomGesture)
                    .horizontalScroll(pageHorizontalScrollState)
                    .verticalScroll(pageVerticalScrollState)
                    .padding(24.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Only show a rendered bitmap that belongs to the current page.
            val paginatedPageDisplay =
                renderedPageIndex
                    ?.takeIf { displayPageIndex ->
                        renderedPage != null && desktopPdfRenderBelongsToPage(displayPageIndex, pageIndex)
                    }?.let { displayPageIndex ->
                        renderedPage?.let { render -> DesktopPdfPaginatedPageDisplay(displayPageIndex, render) }
                    }
            // An error replaces the page unless the shown bitmap's index equals pageIndex; a
            // bitmap accepted for another index still gives way to the error.
            if (renderError != null && paginatedPageDisplay?.pageIndex != pageIndex) {
                Text(
                    renderError
                        ?: readerString("desktop_failed_render_page", "Failed to render page."),
                    color = MaterialTheme.colorScheme.error,
                )
            } else if (paginatedPageDisplay != null) {
                // Crossfade keys on the page index, so a new render of the same page swaps in
                // place without fading; only a page change fades, over 140 ms.
                Crossfade(
                    targetState = paginatedPageDisplay.pageIndex,
                    animationSpec = tween(durationMillis = 140),
                    label = "DesktopPdfPaginatedPage",
                ) { targetPageIndex ->
                    paginatedPage(paginatedPageDisplay, targetPageIndex)
                }
            } else if (isRendering) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(48.dp),
                )
            } else if (renderError != null) {
                Text(
                    renderError
                        ?: readerString("desktop_failed_render_page", "Failed to render page."),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            DesktopPdfPageScrubOverlay(
                pageScrubPreview,
                document.pageCount,
                pdfPageScrubPreviewLabel,
            )
        }
    }
    AnimatedVisibility(
        visible = showPdfZoomIndicator,
        modifier =
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 16.dp, end = 16.dp),
        enter = fadeIn(),
        exit = fadeOut(),
        content = zoomIndicatorContent,
    )
    // At most one sheet shows, in this priority: AI hub, then text highlight, then embedded
    // annotation, then AI result.
    when {
        showPdfAiHub ->
            DesktopAiHubSheet(
                pdfHubBookKey,
                pdfHubBookTitle,
                pageIndex,
                readerString("pdf_page_short", "Page %1\$d", pageIndex + 1),
                summaryCacheStore,
                pdfHubSummaryResult,
                isPdfHubSummaryLoading,
                null,
                false,
                null,
                onGeneratePdfHubSummary,
                onClearPdfHubSummary,
                null,
                {},
                { onShowPdfAiHubChange(false) },
                credits,
                showPaidCredits,
            )
        selectedTextHighlight != null -> {
            DesktopReaderBottomSheet(
                desktopSheetTitle(selectedTextHighlight),
                onDismissTextHighlight,
            ) {
                textHighlightSheetContent()
            }
        }
        selectedEmbeddedAnnotation != null -> {
            DesktopReaderBottomSheet(
                readerString("desktop_pdf_comment", "PDF comment"),
                onDismissEmbeddedAnnotation,
            ) {
                embeddedAnnotationSheetContent()
            }
        }
        aiResult.hasContent -> {
            DesktopReaderAiResultSheet(
                aiResult,
                onDismissAiResult,
            )
        }
    }

    // The loading overlay is drawn last and uses a far higher zIndex than the hidden input, which
    // is at 10. It covers and dims the whole workspace while a file action runs.
    if (isPdfFileActionLoading) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.12f))
                    .zIndex(20_000f),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}
