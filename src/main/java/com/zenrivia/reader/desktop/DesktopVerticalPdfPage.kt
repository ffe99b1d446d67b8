/*
 * Composes one page of the vertical PDF list. It sizes the page from the clamped zoom and renders
 * its bitmap on the IO dispatcher only while the page is inside the render window. It stacks the
 * page image under search, read-aloud, selection, annotation, editor and menu layers. Three
 * pointerInput blocks split the input: taps and long presses, right-click menus, and drags that
 * select text, draw or erase through desktopVerticalPdfPageDragGesture, or pan. Selection, stroke
 * and eraser state are remembered per page index. Changes, taps, panning and layout positions go
 * out through the callbacks. Overlays that map text to rectangles wait for the first measured
 * canvas size.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.SearchHighlightMode
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfSearchEngine
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.sharedPdfTextStyle
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.SharedPdfAnnotationOverlay
import com.zenrivia.reader.shared.ui.SharedPdfEmbeddedAnnotationOverlay
import com.zenrivia.reader.shared.ui.SharedPdfInlineTextEditorOverlay
import com.zenrivia.reader.shared.ui.SharedPdfPageNumberOverlay
import com.zenrivia.reader.shared.ui.SharedPdfRichTextLayer
import com.zenrivia.reader.shared.ui.SharedPdfTextBoxEditorOverlay
import com.zenrivia.reader.shared.ui.readerString
import com.zenrivia.reader.shared.ui.sharedPdfEmbeddedHitTest
import com.zenrivia.reader.shared.ui.sharedPdfHitTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * One page of the vertical-scroll list. It renders its page while it is inside the render window
 * and draws the same layers as a paginated page. The selection on it, the stroke being drawn and
 * the eraser live on the page; every change to the book goes out through the callbacks.
 */
@Composable
internal fun DesktopVerticalPdfPage(
    document: DesktopPdfDocument,
    pageIndex: Int,
    scale: Float,
    zoomSpec: PdfZoomSpec,
    annotations: List<SharedPdfAnnotation>,
    searchResults: List<SharedPdfSearchResult>,
    activeSearchIndex: Int,
    searchHighlightMode: SearchHighlightMode,
    activePdfTtsChunk: ReaderTtsChunk?,
    searchQuery: String,
    isTextSelectionMode: Boolean,
    selectedAnnotationId: String?,
    selectedEmbeddedAnnotationId: String?,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    pdfHighlighterColors: List<Int>,
    currentStrokeWidth: Float,
    isHighlighterSnapEnabled: Boolean,
    activePdfTextDraft: SharedPdfTextDraft?,
    richTextController: SharedPdfRichTextController,
    isRichTextMode: Boolean,
    aiFeaturesAvailable: Boolean,
    cloudTtsControlsAvailable: Boolean,
    externalLookupAvailable: Boolean,
    pdfThemeStyle: DesktopPdfThemeStyle,
    isInVerticalRenderWindow: Boolean,
    zoomPreview: DesktopPdfZoomPreview?,
    zoomPreviewPageOffsetRoot: Offset?,
    zoomPreviewScrollBounds: DesktopPdfZoomScrollBounds?,
    pdfZoomViewportRootOffset: Offset,
    pdfPageNumberOverlayVisible: Boolean,
    textBoxFontFamily: FontFamily,
    onTap: (Int) -> Unit,
    onSelectionToolbarCopy: (DesktopPdfTextSelection) -> Unit,
    onSelectionToolbarHighlight: (Int, DesktopPdfTextSelection, IntSize, Int) -> Unit,
    onSelectionToolbarWebSearch: (DesktopPdfTextSelection) -> Unit,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    onSelectionToolbarDefine: (DesktopPdfTextSelection) -> Unit,
    onSelectionToolbarTtsSpeak: (DesktopPdfTextSelection) -> Unit,
    onEmbeddedAnnotationTap: (SharedPdfEmbeddedAnnotation) -> Unit,
    onAnnotationTap: (SharedPdfAnnotation?) -> Unit,
    onPdfLinkTap: (DesktopPdfLinkTarget) -> Unit,
    onAnnotationAdded: (SharedPdfAnnotation) -> Unit,
    onAnnotationsChanged: (List<SharedPdfAnnotation>) -> Unit,
    onAnnotationUpdated: (SharedPdfAnnotation) -> Unit,
    onPreviewAnnotationTap: (SharedPdfAnnotation) -> Unit,
    onStartTextDraft: (Int, Offset, IntSize) -> Unit,
    onCompleteActiveTextEdit: (String, IntSize) -> Unit,
    onActiveTextDraftChange: (SharedPdfTextDraft?) -> Unit,
    onActiveTextDraftBoundsChange: (PdfPageBounds) -> Unit,
    onPan: (Offset) -> Unit,
    onPageLayout: (Int, Offset) -> Unit,
) {
    // A page index with no page size shows an error text and composes nothing else. No render,
    // state or input handling is set up for that page.
    val pageSize = document.pageSizes.getOrNull(pageIndex)
    if (pageSize == null) {
        Text(readerString("desktop_failed_render_page", "Failed to render page."), color = MaterialTheme.colorScheme.error)
        return
    }
    val density = LocalDensity.current
    // Every size and the render request use the scale clamped by the zoom spec, never the raw
    // scale.
    val displayScale = zoomSpec.clamp(scale)
    // The page size times the display scale is treated as pixels and converted to dp, so the page
    // covers that many screen pixels at any density.
    val pageWidth = with(density) { (pageSize.width * displayScale).toDp() }
    val pageHeight = with(density) { (pageSize.height * displayScale).toDp() }
    // Zero until onSizeChanged runs; while either side is zero, the search and read-aloud
    // highlights stay empty.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val pageRootOffset = remember { mutableStateOf(Offset.Zero) }
    // The page is rendered only inside the render window; outside it the bitmap is let go.
    var pageRender by remember(document, pageIndex) { mutableStateOf<DesktopPdfPageRender?>(null) }
    // Reruns when the scale or the render-window flag changes. The old bitmap stays on screen
    // until the new render returns, because pageRender is assigned only after withContext. Leaving
    // the window sets it to null at once. A rerun cancels the previous effect, so a late result
    // from it is not assigned.
    LaunchedEffect(document, pageIndex, displayScale, isInVerticalRenderWindow) {
        pageRender = if (isInVerticalRenderWindow) {
            withContext(Dispatchers.IO) {
                DesktopPdfium.renderPage(document, pageIndex, zoomSpec.safeRenderScale(pageSize.width, pageSize.height, displayScale))
            }
        } else {
            null
        }
    }

    // The selection, the stroke and the eraser of this page.
    val textSelection = remember(pageIndex) { mutableStateOf<DesktopPdfTextSelection?>(null) }
    // Where the selection menu is anchored, in the page's local coordinates; null hides the menu.
    val selectionMenuOffset = remember(pageIndex) { mutableStateOf<Offset?>(null) }
    val activeSelectionHandle = remember(pageIndex) { mutableStateOf<DesktopPdfSelectionHandle?>(null) }
    // The anchor and moving ends of a drag selection, kept as character indexes and as hits. They
    // matter only during a drag and are cleared when it ends or is cancelled.
    val selectionStartIndex = remember(pageIndex) { mutableStateOf<Int?>(null) }
    val selectionEndIndex = remember(pageIndex) { mutableStateOf<Int?>(null) }
    val selectionStartHit = remember(pageIndex) { mutableStateOf<DesktopPdfCharHit?>(null) }
    val selectionEndHit = remember(pageIndex) { mutableStateOf<DesktopPdfCharHit?>(null) }
    // Points of the ink stroke in progress, which the annotation overlay draws as the active
    // stroke.
    val activeStroke = remember(pageIndex) { mutableStateOf<List<PdfPagePoint>>(emptyList()) }
    // Eraser cursor position, which the overlay shows while the eraser tool is selected.
    val eraserPosition = remember(pageIndex) { mutableStateOf<Offset?>(null) }
    // The ink drag block is not keyed on annotations, so it reads this holder to see the latest
    // list without restarting.
    val currentAnnotations = rememberUpdatedState(annotations)
    // Resets the selection, the menu, the grabbed handle and all four drag-tracking values
    // together, so no half-cleared selection is left behind.
    val clearPageSelection = {
        clearSelection(textSelection, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, selectionMenuOffset, activeSelectionHandle)
    }
    // Leaving text selection mode drops the selection of this page.
    LaunchedEffect(isTextSelectionMode) { if (!isTextSelectionMode) clearPageSelection() }

    val size = canvasSize.value
    // Also keyed on the canvas size, because renderable annotations are built for the measured
    // size.
    val pageAnnotations = remember(annotations, pageIndex, size) {
        annotations.filter { it.pageIndex == pageIndex }.flatMap { it.toRenderablePdfAnnotations(document, pageIndex, size) }
    }
    // Searched across every page, which is why the edited-text check below also compares the page
    // index.
    val selectedAnnotation = annotations.firstOrNull { it.id == selectedAnnotationId }
    // The text box being edited is drawn by its editor, not by the overlay.
    val editedTextAnnotation = selectedAnnotation?.takeIf {
        selectedTool == PdfInkTool.TEXT && !isTextSelectionMode && it.kind == PdfAnnotationKind.TEXT && it.pageIndex == pageIndex
    }
    // Only a TEXT annotation with the edited id is hidden; the editor overlay further down draws
    // it instead.
    val visiblePageAnnotations = pageAnnotations.filterNot { it.kind == PdfAnnotationKind.TEXT && it.id == editedTextAnnotation?.id }
    // Embedded annotations depend only on the document and page, so they are filtered once per
    // page.
    val pageEmbeddedAnnotations = remember(document, pageIndex) { document.embeddedAnnotations.filter { it.pageIndex == pageIndex } }
    // Empty for a blank query or an unmeasured canvas; otherwise only the results the search
    // engine picks for this page and highlight mode are mapped to rectangles.
    val searchPageHighlights = remember(document.path, searchResults, pageIndex, activeSearchIndex, searchHighlightMode, size, searchQuery) {
        val query = searchQuery.trim()
        if (query.isEmpty() || size.width <= 0 || size.height <= 0) {
            emptyList()
        } else {
            SharedPdfSearchEngine.highlightsForPage(searchResults, pageIndex, activeSearchIndex, searchHighlightMode).flatMap { result ->
                val matchLength = result.matchLength.takeIf { it > 0 } ?: query.length
                // The end index is inclusive: matchIndex 10 with matchLength 4 asks for characters
                // 10 to 13, and a non-positive matchLength falls back to the trimmed query's
                // length. Rectangles with zero width or height are dropped, and the rest are
                // merged per line.
                DesktopPdfium.textRectsForRange(document, pageIndex, result.matchIndex, result.matchIndex + matchLength - 1, size.width, size.height)
                    .map { it.toPdfPageBounds() }.filter { it.right > it.left && it.bottom > it.top }.mergePdfBoundsByLine()
            }
        }
    }
    // Only a chunk on this page with a non-empty range is highlighted. endOffset is exclusive, so
    // startOffset 20 and endOffset 50 ask for characters 20 to 49.
    val ttsSpeechBounds = remember(document.path, activePdfTtsChunk, pageIndex, size) {
        val chunk = activePdfTtsChunk?.takeIf { it.pageIndex == pageIndex && it.endOffset > it.startOffset }
        if (chunk == null || size.width <= 0 || size.height <= 0) {
            emptyList()
        } else {
            DesktopPdfium.textRectsForRange(document, pageIndex, chunk.startOffset, chunk.endOffset - 1, size.width, size.height)
                .map { it.toPdfPageBounds() }.filter { it.right > it.left && it.bottom > it.top }.mergePdfBoundsByLine()
        }
    }

    val pageModifier = Modifier
        .size(pageWidth, pageHeight)
        .onGloballyPositioned { coordinates ->
            val rootOffset = coordinates.positionInRoot()
            // Kept in state that is read during composition by the zoom preview layer, so a moved
            // page recomposes with its new position. The parent also receives the position through
            // onPageLayout.
            pageRootOffset.value = rootOffset
            onPageLayout(pageIndex, rootOffset)
        }
        .onSizeChanged { canvasSize.value = it }
        .desktopPdfZoomPreviewLayer(
            zoomPreview,
            scale,
            pdfZoomViewportRootOffset,
            pageRootOffset.value,
            size,
            zoomPreviewPageOffsetRoot,
            zoomPreviewScrollBounds,
        )
        .background(pdfThemeStyle.pageBackgroundColor, RoundedCornerShape(2.dp))
        .pointerInput(pageIndex, isTextSelectionMode, selectedTool, isRichTextMode, size, annotations, activePdfTextDraft?.id, selectedAnnotationId) {
            // Any key change restarts this block, so the handlers capture fresh values; that is
            // why annotations, the draft id and the selected id are keys. Rich text mode installs
            // no tap or long-press handling on the page.
            if (isRichTextMode) return@pointerInput
            detectTapGestures(
                onLongPress = { point ->
                    if (isTextSelectionMode) {
                        // A long press selects a word only in text selection mode; a miss leaves
                        // any existing selection as it was.
                        document.wordSelectionAt(pageIndex, point, size)?.let { selection ->
                            textSelection.value = selection
                            selectionMenuOffset.value = menuAnchor(selection, size, point)
                        }
                    }
                },
                onTap = { point ->
                    when {
                        // Tapping outside the menu clears the selection.
                        textSelection.value != null -> clearPageSelection()
                        // With the text tool outside selection mode, a tap inside the active draft
                        // does nothing. Otherwise a tap on an existing text annotation previews
                        // it. A new draft starts only when nothing is hit, because let returns a
                        // non-null Unit after a hit.
                        selectedTool == PdfInkTool.TEXT && !isTextSelectionMode -> {
                            if (activePdfTextDraft?.containsOffset(pageIndex, point, size) != true) {
                                annotations.textAnnotationHitAt(pageIndex, point, size)?.let(onPreviewAnnotationTap)
                                    ?: onStartTextDraft(pageIndex, point, size)
                            }
                        }
                        else -> {
                            // Links take priority over embedded annotations, and embedded
                            // annotations over highlights. lastOrNull picks the last match in list
                            // order.
                            val link = document.linkAt(pageIndex, point, size)
                            val embedded = pageEmbeddedAnnotations.lastOrNull { it.sharedPdfEmbeddedHitTest(point, size) }
                            // A tap on a highlight opens its sheet; a tap elsewhere closes an open one.
                            val highlight = annotations.lastOrNull {
                                it.pageIndex == pageIndex && isDesktopTextSelectionHighlight(it) && it.sharedPdfHitTest(point, size)
                            }
                            when {
                                link != null -> onPdfLinkTap(link)
                                embedded != null -> onEmbeddedAnnotationTap(embedded)
                                // When nothing is hit, onAnnotationTap(null) is sent only if an
                                // annotation is selected; with no selection, such a tap does
                                // nothing.
                                highlight != null || selectedAnnotationId != null -> onAnnotationTap(highlight)
                            }
                        }
                    }
                },
            )
        }
        .pointerInput(pageIndex) {
            // A right-click over a selection opens its menu at the pointer.
            awaitEachGesture {
                // Only the first event of each gesture is examined. A press with the secondary
                // button while a selection exists moves the menu to the pointer and consumes the
                // changes; any other event is left alone.
                val event = awaitPointerEvent()
                val position = event.changes.firstOrNull()?.position ?: return@awaitEachGesture
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed && textSelection.value != null) {
                    selectionMenuOffset.value = position
                    event.changes.forEach { it.consume() }
                }
            }
        }
        .pointerInput(pageIndex, isTextSelectionMode, selectedTool, isRichTextMode, size, selectedColor, currentStrokeWidth, isHighlighterSnapEnabled) {
            // A key change cancels the gesture in progress, and the new tool, mode or stroke
            // settings apply from the next gesture.
            when {
                isRichTextMode -> Unit
                // onDragStart fixes an anchor, onDrag previews the selection from the anchor to
                // the character under the pointer, and onDragEnd builds the final selection with
                // glyph bounds.
                isTextSelectionMode -> detectDragGestures(
                    onDragStart = { start ->
                        selectionMenuOffset.value = null
                        val existing = textSelection.value
                        val handle = existing?.handleAt(start, size)
                        activeSelectionHandle.value = handle
                        val hit = document.charHitAt(pageIndex, start, size)
                        // Dragging a handle keeps the other end of the selection where it was.
                        selectionStartIndex.value = when (handle) {
                            // A grabbed handle means a selection exists, so existing is non-null
                            // here. Grabbing START anchors at the old end index, and grabbing END
                            // anchors at the old start index. With no handle, the anchor is the
                            // character under the pointer and the old selection is dropped.
                            DesktopPdfSelectionHandle.START -> existing.endIndex
                            DesktopPdfSelectionHandle.END -> existing.startIndex
                            null -> hit?.index
                        }
                        selectionStartHit.value = hit.takeIf { handle == null }
                        if (handle == null) textSelection.value = null
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val hit = document.charHitAt(pageIndex, change.position, size) ?: return@detectDragGestures
                        selectionEndHit.value = hit
                        selectionEndIndex.value = hit.index
                        val start = selectionStartIndex.value ?: return@detectDragGestures
                        textSelection.value = selectionPreviewBetweenIndexes(document, pageIndex, start, hit.index, size)
                    },
                    onDragEnd = {
                        val start = selectionStartIndex.value
                        val end = selectionEndIndex.value
                        val selection = if (start != null && end != null) {
                            // Both ends known gives a fresh selection with glyph bounds. Otherwise
                            // the current selection is kept only when its text is not blank, and
                            // the menu is anchored at the last end hit when there is one.
                            document.selectionBetweenIndexes(pageIndex, start, end, size, includeGlyphBounds = true)
                        } else {
                            textSelection.value?.takeIf { it.text.isNotBlank() }
                        }
                        textSelection.value = selection
                        selectionMenuOffset.value = selection?.let { menuAnchor(it, size, selectionEndHit.value?.point) }
                        selectionStartIndex.value = null
                        selectionEndIndex.value = null
                        selectionStartHit.value = null
                        selectionEndHit.value = null
                        activeSelectionHandle.value = null
                    },
                    onDragCancel = clearPageSelection,
                )
                // Pen, highlighter and eraser gestures are handled one at a time by
                // desktopVerticalPdfPageDragGesture, which shares this page's selection, stroke
                // and eraser state.
                selectedTool == PdfInkTool.PEN || selectedTool == PdfInkTool.HIGHLIGHTER || selectedTool == PdfInkTool.ERASER -> {
                    // A mutable holder created once per run of this block, so the eraser's
                    // previous point carries from one gesture to the next until the block
                    // restarts.
                    val eraserPreviousPoint = Ref.ObjectRef<Offset?>()
                    awaitEachGesture {
                        desktopVerticalPdfPageDragGesture(
                            onSelectPage = onTap,
                            pageIndex = pageIndex,
                            selectedTool = selectedTool,
                            onAnnotationsChanged = onAnnotationsChanged,
                            eraserPreviousPoint = eraserPreviousPoint,
                            onAnnotationAdded = onAnnotationAdded,
                            selectedColor = selectedColor,
                            strokeWidth = currentStrokeWidth,
                            isHighlighterSnapEnabled = isHighlighterSnapEnabled,
                            selectionStartIndex = selectionStartIndex,
                            selectionEndIndex = selectionEndIndex,
                            selectionStartHit = selectionStartHit,
                            selectionEndHit = selectionEndHit,
                            textSelection = textSelection,
                            selectionMenuOffset = selectionMenuOffset,
                            activeSelectionHandle = activeSelectionHandle,
                            activeStroke = activeStroke,
                            eraserPosition = eraserPosition,
                            currentAnnotations = currentAnnotations,
                            pageCanvasSize = canvasSize,
                        )
                    }
                }
                // With no tool, every drag is consumed and its delta goes to onPan. Remaining
                // tools, such as the text tool, get no drag handling.
                selectedTool == PdfInkTool.NONE -> detectDragGestures { change, drag ->
                    change.consume()
                    onPan(drag)
                }
                else -> Unit
            }
        }

    // Children draw in order, later over earlier: page image, rich text, search and read-aloud
    // highlights, selection, annotations, handles, editors, embedded annotations, page number, and
    // the menu last.
    Box(modifier = pageModifier, contentAlignment = Alignment.TopStart) {
        // Without a render, only the page background and the overlays show.
        pageRender?.let { render ->
            DesktopPdfThemedPageImage(
                render.image,
                readerString("desktop_pdf_page_content_desc", "PDF page %1\$d", pageIndex + 1),
                pdfThemeStyle,
                Modifier.fillMaxSize(),
            )
        }
        // Gets the measured size as floats; its editing-page changes are ignored here.
        SharedPdfRichTextLayer(pageIndex, richTextController, size.width.toFloat(), size.height.toFloat(), isRichTextMode, onEditingPageChange = { })
        PdfSearchHighlightOverlay(
            searchPageHighlights,
            size,
            when (searchHighlightMode) {
                SearchHighlightMode.ALL -> Color(0x55FDD835)
                SearchHighlightMode.FOCUSED -> Color(0x88FF9800)
            },
        )
        // The same overlay marks the chunk being read aloud, in its own fixed colour.
        PdfSearchHighlightOverlay(ttsSpeechBounds, size, Color(0x887DD3FC))
        PdfTextSelectionOverlay(textSelection.value, size)
        SharedPdfAnnotationOverlay(
            visiblePageAnnotations,
            activeStroke.value,
            size,
            selectedTool,
            selectedColor,
            currentStrokeWidth,
            selectedAnnotationId,
            eraserPosition.value,
            selectedTool == PdfInkTool.ERASER,
            currentStrokeWidth,
            textBoxFontFamily,
        )
        // Handles are drawn above the annotations and receive the handle being dragged.
        PdfTextSelectionHandles(textSelection.value, size, activeSelectionHandle.value)
        // Only a draft on this page is shown. Finishing passes the text with the current canvas
        // size, and dismissing clears the draft by sending null.
        SharedPdfInlineTextEditorOverlay(
            activePdfTextDraft?.takeIf { it.pageIndex == pageIndex },
            size,
            { text -> onCompleteActiveTextEdit(text, size) },
            { onActiveTextDraftChange(null) },
            onActiveTextDraftBoundsChange,
            textBoxFontFamily,
        )
        // The in-place text box editor appears only while no draft is active and the annotation
        // has a rect. Text and bounds edits go out as copies of the annotation.
        editedTextAnnotation?.takeIf { activePdfTextDraft == null }?.let { selected ->
            selected.rect?.let { rect ->
                SharedPdfTextBoxEditorOverlay(
                    selected.id,
                    selected.text,
                    selected.sharedPdfTextStyle(),
                    rect,
                    size,
                    { text -> onAnnotationUpdated(selected.copy(text = text)) },
                    { bounds -> onAnnotationUpdated(selected.copy(rect = bounds)) },
                    textBoxFontFamily,
                )
            }
        }
        SharedPdfEmbeddedAnnotationOverlay(pageEmbeddedAnnotations, size, selectedEmbeddedAnnotationId)
        if (pdfPageNumberOverlayVisible) {
            SharedPdfPageNumberOverlay(pageIndex, document.pageCount)
        }
        // Each menu action runs on the selection, then the selection is cleared.
        val withSelection = { action: (DesktopPdfTextSelection) -> Unit ->
            textSelection.value?.let(action)
            clearPageSelection()
        }
        // Both highlight slots forward to onSelectionToolbarHighlight with this page, the canvas
        // size and the chosen colour. Every action goes through withSelection, so the selection
        // and its menu close afterwards.
        PdfSelectionMenu(
            textSelection.value,
            selectionMenuOffset.value,
            size,
            pdfHighlighterColors,
            { color -> withSelection { onSelectionToolbarHighlight(pageIndex, it, size, color) } },
            { withSelection(onSelectionToolbarCopy) },
            { color -> withSelection { onSelectionToolbarHighlight(pageIndex, it, size, color) } },
            { withSelection(onSelectionToolbarWebSearch) },
            { withSelection(onSelectionToolbarDefine) },
            { withSelection(onSelectionToolbarTtsSpeak) },
            aiFeaturesAvailable,
            cloudTtsControlsAvailable,
            externalLookupAvailable,
            clearPageSelection,
        )
    }
}

/**
 * Returns the state's current value; called during composition, it subscribes the caller to later
 * changes.
 */
internal fun readPdfZoomPreview(pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>): DesktopPdfZoomPreview? = pdfZoomPreview.value

/**
 * Current search results, read the same way.
 */
internal fun readSearchResults(searchResults: MutableState<List<SharedPdfSearchResult>>): List<SharedPdfSearchResult> = searchResults.value

/**
 * Current selected embedded annotation id, read the same way.
 */
internal fun readSelectedEmbeddedAnnotationId(selectedEmbeddedAnnotationId: MutableState<String?>): String? = selectedEmbeddedAnnotationId.value

/**
 * Current highlighter snap flag, read the same way.
 */
internal fun readIsHighlighterSnapEnabled(isHighlighterSnapEnabled: MutableState<Boolean>): Boolean = isHighlighterSnapEnabled.value

/**
 * Current text draft, read the same way.
 */
internal fun readActiveTextDraft(activeTextDraft: MutableState<SharedPdfTextDraft?>): SharedPdfTextDraft? = activeTextDraft.value

/**
 * Current root offset of the zoom viewport, read the same way.
 */
internal fun readPdfZoomViewportRootOffset(pdfZoomViewportRootOffset: MutableState<Offset>): Offset = pdfZoomViewportRootOffset.value

/**
 * Current PDF reader settings, read the same way.
 */
internal fun readPdfReaderSettings(pdfReaderSettings: MutableState<ReaderSettings>): ReaderSettings = pdfReaderSettings.value

/** The scroll bounds of a vertical zoom preview: the horizontal reach grows to the scroll the preview will commit to. */
internal fun desktopPdfZoomScrollBoundsWithCommitTargets(
    preview: DesktopPdfZoomPreview,
    currentHorizontalScroll: Int,
    maxHorizontalScroll: Int,
): DesktopPdfZoomScrollBounds = DesktopPdfZoomScrollBounds(
    currentHorizontalScroll = currentHorizontalScroll,
    maxHorizontalScroll = maxOf(maxHorizontalScroll, preview.commitTargetHorizontalScroll ?: 0),
    currentVerticalScroll = null,
    maxVerticalScroll = preview.commitTargetVerticalScroll,
)
