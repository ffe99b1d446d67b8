package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.ReaderExternalLookupAction
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.SearchHighlightMode
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfSearchEngine
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import com.zenrivia.reader.shared.pdf.sharedPdfTextStyle
import com.zenrivia.reader.shared.ui.SharedPdfAnnotationOverlay
import com.zenrivia.reader.shared.ui.SharedPdfEmbeddedAnnotationOverlay
import com.zenrivia.reader.shared.ui.SharedPdfInlineTextEditorOverlay
import com.zenrivia.reader.shared.ui.SharedPdfPageNumberOverlay
import com.zenrivia.reader.shared.ui.SharedPdfRichTextLayer
import com.zenrivia.reader.shared.ui.SharedPdfTextBoxEditorOverlay
import com.zenrivia.reader.shared.ui.SharedStringResolver
import com.zenrivia.reader.shared.ui.readerString
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Lays out a single page of the paginated PDF view: it works out the page size, builds the
// per-page annotation, search, TTS and zoom data, and draws the page image with its overlays,
// gesture handlers and selection menu.
@Composable
private fun PaginatedPdfPage(
    paginatedPageDisplay: DesktopPdfPaginatedPageDisplay,
    paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    scale: Float,
    density: Density,
    annotations: List<SharedPdfAnnotation>,
    selectedAnnotation: SharedPdfAnnotation?,
    activeSearchIndex: Int,
    searchHighlightMode: SearchHighlightMode,
    searchQuery: String,
    activePdfTtsChunk: ReaderTtsChunk?,
    paginatedPageRootOffset: MutableState<Offset>,
    pdfZoomSettleSequence: MutableIntState,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    pageCanvasSize: MutableState<IntSize>,
    paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>,
    paginatedPageCanvasSizes: SnapshotStateMap<Int, IntSize>,
    pdfThemeStyle: DesktopPdfThemeStyle,
    isTextSelectionMode: Boolean,
    selectedTool: PdfInkTool,
    isRichTextMode: MutableState<Boolean>,
    currentTextSelection: State<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    currentPdfAnnotations: State<List<SharedPdfAnnotation>>,
    pdfState: MutableState<DesktopPdfDocument?>,
    documentHandleId: Long,
    activeStroke: MutableState<List<Offset>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfTextHit?>,
    selectionEndHit: MutableState<DesktopPdfTextHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    pdfScope: CoroutineScope,
    jumpHistory: MutableState<DesktopPdfJumpHistory>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    currentPageIndex: Int,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingNavigationScrollRestore?>,
    verticalListState: LazyListState,
    featurePolicy: SharedFeaturePolicy,
    externalLinkDialogUrl: MutableState<String?>,
    selectedEmbeddedAnnotationId: MutableState<String?>,
    selectedColor: Int,
    strokeWidth: Float,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    currentPdfPageIndex: State<Int>,
    searchResults: MutableState<List<SharedPdfSearchResult>>,
    pdfZoomViewportRootOffset: MutableState<Offset>,
    pdfZoomViewportSize: MutableState<IntSize>,
    selectedAnnotationId: String?,
    pdfHighlighterColors: List<Int>,
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    aiByokSettings: ReaderAiByokSettings,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String) -> Unit,
    pdfAiResultRequestId: MutableState<Long?>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    pdfExtrasState: MutableState<DesktopPdfExtrasState>,
    aiAdapter: AiAdapter,
    pdfHubSummaryResult: MutableState<DesktopPdfHubResult?>,
    summaryCacheStore: DesktopSummaryCacheStore,
    onPaidFeatureError: (String) -> Unit,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pdfTtsJob: MutableState<Job?>,
    cloudTtsControlsAvailable: Boolean,
    stringResolver: SharedStringResolver,
    onCloudTtsEntitlementRequired: () -> Unit,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    clipboardManager: ClipboardManager,
    displayPageIndex: Int,
) {
    // Passed to every gesture handler and used as a pointerInput key, so the handlers restart when
    // this page becomes or stops being the current page.
    val displayPageIsCurrent = displayPageIndex == currentPdfPageIndex.value
    val pageIndex = displayPageIndex
    // Uses the display's own render for its page, otherwise a cached render for this index. If
    // neither exists it falls back to the display's render, so the page always draws an image,
    // even one made for another index.
    val pageRender = when {
        displayPageIndex == paginatedPageDisplay.pageIndex -> paginatedPageDisplay.render
        else -> paginatedRenderCache[displayPageIndex]?.render
            ?: paginatedPageDisplay.render
    }
    // An index with no page size draws only the error text and returns before any layout, overlays
    // or gesture handling.
    val pageSize = document.pageSizes.getOrNull(pageIndex)
    if (pageSize == null) {
        Text(
            text = readerString("desktop_failed_render_page", "Failed to render page."),
            color = MaterialTheme.colorScheme.error,
        )
        return
    }
    // Sizing uses the clamped scale. The raw `scale` is still what goes to the positioning, resize
    // and ink handlers.
    val displayScale = zoomSpec.clamp(scale)
    val pageWidth = with(density) { (pageSize.width * displayScale).toDp() }
    val pageHeight = with(density) { (pageSize.height * displayScale).toDp() }
    // These are pixel sizes for the layout prediction, floored at 1 so it never sees an empty
    // page. For example, 612 × 1.5 gives 918.
    val renderedPageWidth = (pageSize.width * displayScale).roundToInt().coerceAtLeast(1)
    val renderedPageHeight = (pageSize.height * displayScale).roundToInt().coerceAtLeast(1)
    // Render pixels per page unit across. A 1224-pixel-wide render of a 612-wide page gives 2.0.
    val renderScaleX = pageRender.width.toFloat() / pageSize.width
    // Keyed on canvas size because the renderable annotations are built against the current canvas
    // size and would be misplaced after a resize.
    val pageAnnotations = remember(annotations, pageIndex, pageCanvasSize.value) {
        annotations
            .filter { it.pageIndex == pageIndex }
            .flatMap { annotation ->
                annotation.toRenderablePdfAnnotations(
                    document,
                    pageIndex,
                    pageCanvasSize.value,
                )
            }
    }
    // A text annotation counts as being edited only with the TEXT tool, outside text selection
    // mode, and when it belongs to this page.
    val editedTextAnnotation = selectedAnnotation
        ?.takeIf {
            selectedTool == PdfInkTool.TEXT && !isTextSelectionMode &&
                it.kind == PdfAnnotationKind.TEXT && it.pageIndex == pageIndex
        }
    // Hides the edited text annotation from the regular overlay so the text box editor is not
    // drawn on top of a second copy of it.
    val visiblePageAnnotations = remember(pageAnnotations, editedTextAnnotation?.id) {
        pageAnnotations.filterNot { it.kind == PdfAnnotationKind.TEXT && it.id == editedTextAnnotation?.id }
    }
    val pageEmbeddedAnnotations = remember(document.embeddedAnnotations, pageIndex) {
        document.embeddedAnnotations.filter { it.pageIndex == pageIndex }
    }
    // Keyed on query, results, mode, active index and canvas size, since any of these changes
    // which rectangles are drawn or where they land.
    val searchPageHighlights = remember(document.path, searchResults.value, pageIndex, activeSearchIndex, searchHighlightMode, pageCanvasSize.value, searchQuery) {
        // An empty or blank query, or a canvas not yet measured (zero width or height), yields no
        // highlights.
        val query = searchQuery.trim()
        if (query.isEmpty() || pageCanvasSize.value.width <= 0 || pageCanvasSize.value.height <= 0) {
            emptyList()
        } else {
            SharedPdfSearchEngine.highlightsForPage(
                searchResults.value,
                pageIndex,
                activeSearchIndex,
                searchHighlightMode,
            ).flatMap { result ->
                val matchLength = result.matchLength.takeIf { it > 0 } ?: query.length
                // The end index is inclusive, so a match at 10 with length 4 covers 10..13. A
                // non-positive match length falls back to the trimmed query length. Zero-area
                // rectangles are dropped and the rest merged per line.
                DesktopPdfium.textRectsForRange(
                    document,
                    pageIndex,
                    result.matchIndex,
                    result.matchIndex + matchLength - 1,
                    pageCanvasSize.value.width,
                    pageCanvasSize.value.height,
                ).map { rect -> rect.toPdfPageBounds() }
                    .filter { it.right > it.left && it.bottom > it.top }
                    .mergePdfBoundsByLine()
            }
        }
    }
    // TTS bounds follow only the active chunk, and only when it lies on this page.
    val ttsSpeechBounds = remember(document.path, activePdfTtsChunk, pageIndex, pageCanvasSize.value) {
        val chunk = activePdfTtsChunk?.takeIf { it.pageIndex == pageIndex }
        if (chunk == null || pageCanvasSize.value.width <= 0 || pageCanvasSize.value.height <= 0) {
            emptyList()
        } else if (chunk.endOffset <= chunk.startOffset) {
            emptyList()
        } else {
            DesktopPdfium.textRectsForRange(
                document,
                pageIndex,
                chunk.startOffset,
                chunk.endOffset - 1,
                pageCanvasSize.value.width,
                pageCanvasSize.value.height,
            ).map { rect -> rect.toPdfPageBounds() }
                .filter { it.right > it.left && it.bottom > it.top }
                .mergePdfBoundsByLine()
        }
    }

    // A zoom preview applies only in pagination mode and only to the page it names. Other pages
    // get no preview layer or layout prediction.
    val activeZoomPreviewForPage = pdfZoomPreview.value
        ?.takeIf { preview ->
            preview.displayMode == PdfDisplayMode.PAGINATION &&
                preview.pageIndex == pageIndex
        }
    // Predicts the single-page layout at the rendered pixel size so the preview can be placed
    // before the real layout settles. The 24.dp argument is converted to pixels at the current
    // density.
    val zoomPreviewLayout = activeZoomPreviewForPage?.let {
        desktopPdfSinglePageLayoutPrediction(
            pdfZoomViewportRootOffset.value,
            pdfZoomViewportSize.value,
            IntSize(renderedPageWidth, renderedPageHeight),
            pageHorizontalScrollState.value,
            pageVerticalScrollState.value,
            with(density) { 24.dp.toPx() },
        )
    }
    // Size comes first so the position and size callbacks report the page box. The zoom preview
    // layer sits before the background and the gesture handlers.
    val pageModifier = Modifier
        .size(pageWidth, pageHeight)
        .onGloballyPositioned { coordinates ->
            onPaginatedPagePositioned(
                paginatedPageRootOffsets,
                pageIndex,
                paginatedPageRootOffset,
                scale,
                activeZoomPreviewForPage,
                pageHorizontalScrollState,
                pageVerticalScrollState,
                pdfZoomSettleSequence,
                pageCanvasSize,
                coordinates,
            )
        }
        .onSizeChanged { size ->
            onPaginatedPageResized(
                pageIndex,
                pageRender,
                scale,
                displayScale,
                renderScaleX,
                paginatedPageCanvasSizes,
                pageCanvasSize,
                activeZoomPreviewForPage,
                pdfZoomSettleSequence,
                size,
            )
        }
        .desktopPdfZoomPreviewLayer(
            activeZoomPreviewForPage,
            scale,
            pdfZoomViewportRootOffset.value,
            paginatedPageRootOffset.value,
            pageCanvasSize.value,
            zoomPreviewLayout?.rootOffset,
            activeZoomPreviewForPage?.let {
                // Prefers the predicted maximum scroll values and falls back to the scroll states'
                // current maxima when no prediction exists.
                DesktopPdfZoomScrollBounds(
                    pageHorizontalScrollState.value,
                    zoomPreviewLayout?.maxHorizontalScroll
                        ?: pageHorizontalScrollState.maxValue,
                    pageVerticalScrollState.value,
                    zoomPreviewLayout?.maxVerticalScroll
                        ?: pageVerticalScrollState.maxValue,
                )
            },
        )
        .background(pdfThemeStyle.pageBackgroundColor, RoundedCornerShape(2.dp))
        .pointerInput(
            pageIndex,
            pageCanvasSize.value,
            isTextSelectionMode,
            selectedTool,
            isRichTextMode.value,
            displayPageIsCurrent,
        ) {
            // Tap handling covers the most state: links, embedded annotation selection,
            // navigation, zoom jobs and the rich text draft.
            detectPaginatedPageTaps(
                displayPageIsCurrent,
                isRichTextMode,
                isTextSelectionMode,
                selectedTool,
                document,
                pageIndex,
                pageEmbeddedAnnotations,
                currentTextSelection,
                selectionMenuOffset,
                currentPdfAnnotations,
                pageCanvasSize,
                zoomSpec,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                activeSelectionHandle,
                displayMode,
                richTextController,
                pdfScope,
                pdfReaderSettings,
                activeTextDraft,
                jumpHistory,
                pageHorizontalScrollState,
                pageVerticalScrollState,
                zoomCommitJob,
                zoomAnchorJob,
                pdfZoomPreview,
                currentPageIndex,
                pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore,
                verticalListState,
                featurePolicy,
                externalLinkDialogUrl,
                selectedEmbeddedAnnotationId,
            )
        }
        .pointerInput(
            pageIndex,
            pageCanvasSize.value,
            isTextSelectionMode,
            isRichTextMode.value,
            displayPageIsCurrent,
        ) {
            // Keyed without the tool, because text selection depends only on selection mode, rich
            // text mode and page geometry.
            detectPaginatedPageTextSelection(
                displayPageIsCurrent,
                isTextSelectionMode,
                pageIndex,
                isRichTextMode,
                document,
                pageCanvasSize,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                activeSelectionHandle,
                textSelection,
                selectionMenuOffset,
            )
        }
        .pointerInput(
            pageIndex,
            selectedTool,
            isTextSelectionMode,
            isRichTextMode.value,
            displayPageIsCurrent,
        ) {
            // Scroll handling is keyed on the tool and modes but not on canvas size, since it only
            // moves the two scroll states.
            detectPaginatedPageScroll(
                displayPageIsCurrent,
                isTextSelectionMode,
                selectedTool,
                isRichTextMode,
                pdfScope,
                pageHorizontalScrollState,
                pageVerticalScrollState,
            )
        }
        .pointerInput(
            pageIndex,
            isTextSelectionMode,
            selectedTool,
            selectedColor,
            strokeWidth,
            isHighlighterSnapEnabled.value,
            textStyleConfig.value,
            activeTextDraft.value?.id,
            isRichTextMode.value,
            displayPageIsCurrent,
            pageCanvasSize.value,
            pageRender.width,
            pageRender.height,
        ) {
            // The render width and height are keys because `pageRender` and `renderScaleX` are
            // captured by value. A new render must restart the handler so strokes map with the new
            // scale.
            detectPaginatedPageInk(
                displayPageIsCurrent,
                isTextSelectionMode,
                selectedTool,
                isRichTextMode,
                document,
                pageIndex,
                pageRender,
                scale,
                renderScaleX,
                selectionMenuOffset,
                textSelection,
                pageCanvasSize,
                activeSelectionHandle,
                selectionStartHit,
                selectionStartIndex,
                selectionEndHit,
                selectionEndIndex,
                activeTextDraft,
                currentPdfAnnotations,
                pdfScope,
                richTextController,
                zoomSpec,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                textStyleConfig,
                selectedColor,
                strokeWidth,
                isHighlighterSnapEnabled,
            )
        }

    // Children draw in order, so each overlay below sits above the ones before it. The page image
    // is at the bottom and the selection menu on top.
    Box(
        modifier = pageModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The content description uses a 1-based page number.
        DesktopPdfThemedPageImage(
            pageRender.image,
            readerString(
                "desktop_pdf_page_content_desc",
                "PDF page %1\$d",
                pageIndex + 1,
            ),
            pdfThemeStyle,
            Modifier.fillMaxSize(),
        )
        // `onEditingPageChange` is a no-op here.
        SharedPdfRichTextLayer(
            pageIndex,
            richTextController,
            pageCanvasSize.value.width.toFloat(),
            pageCanvasSize.value.height.toFloat(),
            isRichTextMode.value,
            onEditingPageChange = { },
        )
        // Search and TTS share one overlay. Search colors depend on the mode, with ALL more
        // transparent than FOCUSED.
        PdfSearchHighlightOverlay(
            searchPageHighlights,
            pageCanvasSize.value,
            when (searchHighlightMode) {
                SearchHighlightMode.ALL -> Color(0x55FDD835)
                SearchHighlightMode.FOCUSED -> Color(0x88FF9800)
            },
        )
        // TTS bounds reuse the search overlay with their own color, drawn above the search
        // highlights.
        PdfSearchHighlightOverlay(
            ttsSpeechBounds,
            pageCanvasSize.value,
            Color(0x887DD3FC),
        )
        PdfTextSelectionOverlay(
            textSelection.value,
            pageCanvasSize.value,
        )
        SharedPdfAnnotationOverlay(
            visiblePageAnnotations,
            activeStroke.value,
            pageCanvasSize.value,
            selectedTool,
            selectedColor,
            strokeWidth,
            selectedAnnotationId,
            eraserPosition.value,
            selectedTool == PdfInkTool.ERASER,
            strokeWidth,
        )
        // Handles are drawn after the annotation overlay so they stay visible over strokes and
        // highlights.
        PdfTextSelectionHandles(
            textSelection.value,
            pageCanvasSize.value,
            activeSelectionHandle.value,
        )
        // The inline editor shows a draft only on the page the draft belongs to. Dismissing it
        // drops the draft without committing.
        SharedPdfInlineTextEditorOverlay(
            activeTextDraft.value?.takeIf { it.pageIndex == pageIndex },
            pageCanvasSize.value,
            { text ->
                commitTextDraft(
                    pageCanvasSize,
                    activeTextDraft,
                    textStyleConfig,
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
                    text,
                )
            },
            { activeTextDraft.value = null },
        )
        // The text box editor appears only while no inline draft is open, and only for an
        // annotation with bounds. Otherwise nothing is drawn for it.
        editedTextAnnotation?.takeIf { activeTextDraft.value == null }?.let { selected ->
            selected.bounds?.let {
                SharedPdfTextBoxEditorOverlay(
                    selected.id,
                    selected.text,
                    selected.sharedPdfTextStyle(),
                    it,
                    pageCanvasSize.value,
                    { text ->
                        updateTextAnnotationText(
                            selected,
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
                            text,
                        )
                    },
                    { newBounds ->
                        updateTextAnnotationBounds(
                            selected,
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
                            newBounds,
                        )
                    },
                )
            }
        }
        // Embedded annotations draw above the app's own annotations and editors, with the selected
        // one passed for emphasis.
        SharedPdfEmbeddedAnnotationOverlay(
            pageEmbeddedAnnotations,
            pageCanvasSize.value,
            selectedEmbeddedAnnotationId.value,
        )
        // The page number overlay follows the reader setting and shows this page against the
        // document's page count.
        if (pdfReaderSettings.value.pdfPageNumberOverlayVisible) {
            SharedPdfPageNumberOverlay(pageIndex, document.pageCount)
        }
        // The dismiss layer exists only while a selection and a menu position are both set. It
        // covers the whole page beneath the menu, so a tap outside the menu reaches it.
        if (textSelection.value != null && selectionMenuOffset.value != null) {
            Box(
                modifier = Modifier.matchParentSize().pointerInput(
                    pageIndex, selectionMenuOffset.value
                ) {
                    detectSelectionMenuDismissTap(
                        pageIndex,
                        selectionMenuOffset,
                        textSelection,
                        selectionStartHit,
                        selectionEndHit,
                    )
                }
            )
        }

        // The menu is the last child, so it draws above the dismiss layer and every overlay.
        PdfSelectionMenu(
            textSelection.value,
            selectionMenuOffset.value,
            pageCanvasSize.value,
            pdfHighlighterColors,
            { color ->
                highlightSelection(
                    pdfHighlighterPalette,
                    onPdfHighlighterPaletteChange,
                    selectedTool,
                    selectedColor,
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
                    color,
                )
            },
            {
                // Copy reads the selection before `clearSelection`, which resets it. The clear
                // runs even when no selection is present.
                textSelection.value?.let { selection ->
                    copySelection(clipboardManager, selection)
                }
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
            { value ->
                annotateSelection(
                    textSelection,
                    pageIndex,
                    pageCanvasSize,
                    document,
                    zoomSpec,
                    pdfState,
                    activeStroke,
                    eraserPosition,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                    value,
                )
            },
            {
                // External lookup searches the selected text, then clears the selection the same
                // way.
                textSelection.value?.let { selection ->
                    openPdfExternalLookup(
                        featurePolicy,
                        ReaderExternalLookupAction.SEARCH,
                        selection.text,
                    )
                }
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
            {
                // The AI define action runs on the selected text before the selection is cleared.
                textSelection.value?.let { selection ->
                    runPdfAiAction(
                        aiByokSettings,
                        onReaderAiEntitlementRequired,
                        pdfScope,
                        pdfAiResultRequestId,
                        dismissedPdfAiResultRequestId,
                        pdfExtrasState,
                        aiAdapter,
                        onPaidFeatureError,
                        document,
                        currentPageIndex,
                        pdfHubSummaryResult,
                        summaryCacheStore,
                        ReaderAiFeature.DEFINE,
                        selection.text,
                    )
                }
                // The clear runs whether or not the AI action started.
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
            {
                // Cloud TTS is toggled with the selected text. It receives the full navigation and
                // zoom state it may need to move the view.
                textSelection.value?.let { selection ->
                    togglePdfCloudTts(
                        aiByokSettings,
                        ttsAdapter,
                        onCloudTtsEntitlementRequired,
                        currentPageIndex,
                        ttsReplacementPreferences,
                        document,
                        pdfExtrasState,
                        pdfScope,
                        pdfTtsJob,
                        cloudTtsControlsAvailable,
                        stringResolver,
                        pdfState,
                        displayMode,
                        richTextController,
                        pdfReaderSettings,
                        isRichTextMode,
                        activeTextDraft,
                        zoomSpec,
                        documentHandleId,
                        activeStroke,
                        eraserPosition,
                        selectionStartIndex,
                        selectionEndIndex,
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
                        pdfZoomSettleSequence,
                        pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore,
                        verticalListState,
                        onPaidFeatureError,
                        selection.text,
                    )
                }
                // The selection is cleared after the TTS toggle, matching the other menu actions.
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
            aiByokSettings.sanitized().areReaderAiFeaturesAvailable,
            cloudTtsControlsAvailable && aiByokSettings.sanitized().isCloudTtsAvailable(),
            featurePolicy.externalLookup,
            {
                // Closing the menu without an action clears the selection, its hits, handles and
                // menu position.
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
        )
    }
}
