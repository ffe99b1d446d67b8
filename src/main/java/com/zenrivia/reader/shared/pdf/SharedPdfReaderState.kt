/*
 * The PDF reader's screen state is an immutable value, and each change builds a new copy when a
 * SharedPdfReaderAction is passed to reduce with a PdfZoomSpec that bounds the zoom. Page moves
 * are clamped to pageCount. Every change that replaces or removes annotations goes through
 * withAnnotations, which drops a selection whose annotation is gone. Search results are not kept
 * in the state: GoToSearchResult carries them in. SharedPdfSearchEngine then picks the ones to
 * draw on a page from the state's activeSearchIndex and highlight mode.
 */
package com.zenrivia.reader.shared.pdf

import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.SearchHighlightMode

/**
 * A bookmarked page. BookmarkToggled adds one only when its page has none, so toggling keeps at
 * most one per page; the label and createdAt come from the action.
 */
data class SharedPdfBookmark(
    val pageIndex: Int,
    val label: String,
    val createdAt: Long,
)

/** The PDF reader's state; each change goes through reduce. activeSearchIndex is -1 with no focused match. */
data class SharedPdfReaderState(
    val pageCount: Int = 0,
    val pageIndex: Int = 0,
    val zoom: Float = 1f,
    val displayMode: PdfDisplayMode = PdfDisplayMode.PAGINATION,
    val selectedTool: PdfInkTool = PdfInkTool.NONE,
    val selectedColor: Int = SharedPdfAnnotationDefaults.configFor(PdfInkTool.PEN).colorArgb,
    val strokeWidth: Float = SharedPdfAnnotationDefaults.configFor(PdfInkTool.PEN).strokeWidth,
    val penPalette: List<Int> = listOf(0xFF1E88E5, 0xFF212121, 0xFFE53935, 0xFF43A047).map { it.toInt() },
    val annotations: List<SharedPdfAnnotation> = emptyList(),
    val selectedAnnotationId: String? = null,
    val bookmarks: List<SharedPdfBookmark> = emptyList(),
    val isTextSelectionMode: Boolean = false,
    val isSearchActive: Boolean = false,
    val searchQuery: String = "",
    val activeSearchIndex: Int = -1,
    val isSearchResultsPanelVisible: Boolean = false,
    val searchHighlightMode: SearchHighlightMode = SearchHighlightMode.ALL,
)

/**
 * Each action below has exactly one branch in reduce.
 */
sealed class SharedPdfReaderAction {
    data class GoToPage(val pageIndex: Int) : SharedPdfReaderAction()
    data class ZoomChanged(val zoom: Float) : SharedPdfReaderAction()
    data class ZoomBy(val delta: Float) : SharedPdfReaderAction()
    data class DisplayModeChanged(val mode: PdfDisplayMode) : SharedPdfReaderAction()
    data class ToolSelected(val tool: PdfInkTool) : SharedPdfReaderAction()
    data class ColorSelected(val colorArgb: Int) : SharedPdfReaderAction()
    data class StrokeWidthChanged(val width: Float) : SharedPdfReaderAction()
    data class PenPaletteChanged(val colors: List<Int>) : SharedPdfReaderAction()
    // An added annotation whose id is already present replaces the old one and moves to the end of
    // the list.
    data class AnnotationAdded(val annotation: SharedPdfAnnotation) : SharedPdfReaderAction()
    // An unknown id leaves the list as it is; the selection is not checked here, since no id
    // disappears.
    data class AnnotationUpdated(val annotation: SharedPdfAnnotation) : SharedPdfReaderAction()
    data class AnnotationDeleted(val annotationId: String) : SharedPdfReaderAction()
    // Changed and Loaded are handled the same way: the whole list is replaced and the selection is
    // rechecked against it.
    data class AnnotationsChanged(val annotations: List<SharedPdfAnnotation>) : SharedPdfReaderAction()
    data class AnnotationsLoaded(val annotations: List<SharedPdfAnnotation>) : SharedPdfReaderAction()
    data class AnnotationSelected(val annotationId: String?) : SharedPdfReaderAction()
    data class ClearPageAnnotations(val pageIndex: Int) : SharedPdfReaderAction()
    data class BookmarkToggled(val pageIndex: Int, val label: String, val createdAt: Long) : SharedPdfReaderAction()
    data class BookmarksLoaded(val bookmarks: List<SharedPdfBookmark>) : SharedPdfReaderAction()
    data class TextSelectionModeChanged(val enabled: Boolean) : SharedPdfReaderAction()
    data object SearchOpened : SharedPdfReaderAction()
    data class SearchChanged(val query: String) : SharedPdfReaderAction()
    data object SearchClosed : SharedPdfReaderAction()
    data object SearchResultsPanelToggled : SharedPdfReaderAction()
    data object SearchHighlightModeToggled : SharedPdfReaderAction()
    // The results travel with the action because the state holds only the index into them.
    data class GoToSearchResult(val index: Int, val results: List<SharedPdfSearchResult>) : SharedPdfReaderAction()
}

/**
 * The result depends only on the current state, the action and zoomSpec. Both ZoomChanged and
 * ZoomBy pass through clamp, so zoom never leaves the spec's range.
 */
fun SharedPdfReaderState.reduce(action: SharedPdfReaderAction, zoomSpec: PdfZoomSpec): SharedPdfReaderState =
    when (action) {
        is SharedPdfReaderAction.GoToPage -> copy(pageIndex = clampPage(action.pageIndex))
        is SharedPdfReaderAction.ZoomChanged -> copy(zoom = zoomSpec.clamp(action.zoom))
        is SharedPdfReaderAction.ZoomBy -> copy(zoom = zoomSpec.clamp(zoom + action.delta))
        is SharedPdfReaderAction.DisplayModeChanged -> copy(displayMode = action.mode)
        // A drawing tool starts with its own colour and width; the others keep the current ones.
        is SharedPdfReaderAction.ToolSelected -> when (action.tool) {
            PdfInkTool.PEN, PdfInkTool.HIGHLIGHTER -> SharedPdfAnnotationDefaults.configFor(action.tool).let {
                copy(selectedTool = action.tool, selectedColor = it.colorArgb, strokeWidth = it.strokeWidth)
            }
            else -> copy(selectedTool = action.tool)
        }
        is SharedPdfReaderAction.ColorSelected -> copy(selectedColor = action.colorArgb)
        is SharedPdfReaderAction.StrokeWidthChanged -> copy(strokeWidth = action.width)
        is SharedPdfReaderAction.PenPaletteChanged -> copy(penPalette = action.colors)
        is SharedPdfReaderAction.AnnotationAdded ->
            withAnnotations(annotations.filterNot { it.id == action.annotation.id } + action.annotation)
        is SharedPdfReaderAction.AnnotationUpdated ->
            copy(annotations = annotations.map { if (it.id == action.annotation.id) action.annotation else it })
        is SharedPdfReaderAction.AnnotationDeleted -> withAnnotations(annotations.filterNot { it.id == action.annotationId })
        is SharedPdfReaderAction.AnnotationsChanged -> withAnnotations(action.annotations)
        is SharedPdfReaderAction.AnnotationsLoaded -> withAnnotations(action.annotations)
        is SharedPdfReaderAction.AnnotationSelected -> copy(selectedAnnotationId = action.annotationId)
        is SharedPdfReaderAction.ClearPageAnnotations ->
            withAnnotations(annotations.filterNot { it.pageIndex == action.pageIndex })
        is SharedPdfReaderAction.BookmarkToggled -> copy(
            bookmarks = if (bookmarks.any { it.pageIndex == action.pageIndex }) {
                // Toggling a page that has a bookmark removes every bookmark on that page. Adding
                // one re-sorts the list, so bookmarks on pages 2 and 7 plus page 4 give 2, 4, 7.
                bookmarks.filterNot { it.pageIndex == action.pageIndex }
            } else {
                (bookmarks + SharedPdfBookmark(action.pageIndex, action.label, action.createdAt)).sortedBy { it.pageIndex }
            },
        )
        is SharedPdfReaderAction.BookmarksLoaded -> copy(bookmarks = action.bookmarks.sortedBy { it.pageIndex })
        is SharedPdfReaderAction.TextSelectionModeChanged -> copy(isTextSelectionMode = action.enabled)
        // Opening search only sets the flag; any earlier query and focused index stay as they
        // were.
        SharedPdfReaderAction.SearchOpened -> copy(isSearchActive = true)
        is SharedPdfReaderAction.SearchChanged -> copy(searchQuery = action.query, activeSearchIndex = -1)
        // Closing clears the query, the focus and the results panel; the highlight mode is kept
        // for the next search.
        SharedPdfReaderAction.SearchClosed ->
            copy(isSearchActive = false, searchQuery = "", activeSearchIndex = -1, isSearchResultsPanelVisible = false)
        SharedPdfReaderAction.SearchResultsPanelToggled -> copy(isSearchResultsPanelVisible = !isSearchResultsPanelVisible)
        SharedPdfReaderAction.SearchHighlightModeToggled -> copy(
            searchHighlightMode = if (searchHighlightMode == SearchHighlightMode.ALL) SearchHighlightMode.FOCUSED else SearchHighlightMode.ALL,
        )
        // The index wraps around: before the first result is the last, past the last the first.
        is SharedPdfReaderAction.GoToSearchResult -> if (action.results.isEmpty()) this else {
            // With three results, an index of -1 becomes 2 and an index of 3 becomes 0. Any index
            // further out also lands on the last or the first result, so -5 gives 2 and 10 gives
            // 0.
            val index = when {
                action.index < 0 -> action.results.lastIndex
                action.index > action.results.lastIndex -> 0
                else -> action.index
            }
            // The result's page goes through clampPage, so a result beyond pageCount cannot set an
            // invalid page.
            copy(activeSearchIndex = index, pageIndex = clampPage(action.results[index].pageIndex))
        }
    }

/**
 * Keeps a page index within the document. With pageCount 5, index 9 becomes 4 and -2 becomes 0;
 * with pageCount 0 the range is 0..0, so the result is always 0.
 */
private fun SharedPdfReaderState.clampPage(pageIndex: Int): Int = pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))

/** A selection whose annotation is gone is dropped with it. */
private fun SharedPdfReaderState.withAnnotations(next: List<SharedPdfAnnotation>): SharedPdfReaderState =
    copy(annotations = next, selectedAnnotationId = selectedAnnotationId?.takeIf { id -> next.any { it.id == id } })

/**
 * Chooses which search matches to draw; it keeps no state of its own.
 */
object SharedPdfSearchEngine {
    /** The matches to draw on a page: all of them, or in FOCUSED mode only the active one. */
    fun highlightsForPage(
        results: List<SharedPdfSearchResult>,
        pageIndex: Int,
        activeIndex: Int,
        mode: SearchHighlightMode,
    ): List<SharedPdfSearchResult> = when (mode) {
        SearchHighlightMode.ALL -> results.filter { it.pageIndex == pageIndex }
        // When activeIndex is -1 or out of range, getOrNull gives null, so FOCUSED mode draws
        // nothing; it also draws nothing when the active match lies on another page.
        SearchHighlightMode.FOCUSED -> listOfNotNull(results.getOrNull(activeIndex)?.takeIf { it.pageIndex == pageIndex })
    }
}
