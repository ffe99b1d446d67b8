/*
 * Drives the PDF reader's state reducer with action sequences and checks the resulting state: page
 * and zoom bounds, tool colours, annotation and bookmark lists, and the search flow. Each test
 * starts from a ten-page state and folds actions in order, so each later action sees the state
 * earlier ones produced.
 */
package com.zenrivia.reader.shared.pdf

import com.zenrivia.reader.shared.SearchHighlightMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SharedPdfReaderReducerTest {
    /**
     * The same spec goes into every reduce call; its maximumZoom of 8 is the upper bound the zoom
     * test expects.
     */
    private val zoomSpec = PdfZoomSpec(maximumZoom = 8f, maxRenderPixels = 64_000_000)
    private val state = SharedPdfReaderState(pageCount = 10)

    /**
     * Folds the actions left to right from this state, so each reduce receives the previous
     * result.
     */
    private fun SharedPdfReaderState.apply(vararg actions: SharedPdfReaderAction) =
        actions.fold(this) { current, action -> current.reduce(action, zoomSpec) }

    /**
     * Minimal ink annotation; only id and page vary, which is all the list tests compare.
     */
    private fun ink(id: String, page: Int) =
        SharedPdfAnnotation(id = id, pageIndex = page, kind = PdfAnnotationKind.INK, tool = PdfInkTool.PEN, colorArgb = 0, createdAt = 1)

    @Test
    fun pagesAndZoomStayInRange() {
        // Page 12 clamps to the last index, 9, and -3 clamps to 0. Zoom 20 clamps to 8, and a step
        // of -0.15 from the start state yields 1.
        assertEquals(9, state.apply(SharedPdfReaderAction.GoToPage(12)).pageIndex)
        assertEquals(0, state.apply(SharedPdfReaderAction.GoToPage(-3)).pageIndex)
        assertEquals(8f, state.apply(SharedPdfReaderAction.ZoomChanged(20f)).zoom)
        assertEquals(1f, state.apply(SharedPdfReaderAction.ZoomBy(-0.15f)).zoom)
    }

    @Test
    fun drawingToolsStartWithTheirColourWhichTheUserThenChanges() {
        // Selecting the highlighter loads its default colour. The colour and width chosen
        // afterwards survive the switch to the eraser.
        val highlighter = state.apply(SharedPdfReaderAction.ToolSelected(PdfInkTool.HIGHLIGHTER))
        assertEquals(SharedPdfAnnotationDefaults.configFor(PdfInkTool.HIGHLIGHTER).colorArgb, highlighter.selectedColor)
        val changed = highlighter.apply(
            SharedPdfReaderAction.ColorSelected(0x6600FF00),
            SharedPdfReaderAction.StrokeWidthChanged(5f),
            SharedPdfReaderAction.ToolSelected(PdfInkTool.ERASER),
        )
        assertEquals(PdfInkTool.ERASER, changed.selectedTool)
        assertEquals(0x6600FF00, changed.selectedColor)
        assertEquals(5f, changed.strokeWidth)
    }

    @Test
    fun annotationsAreAddedUpdatedSelectedAndDeleted() {
        // AnnotationUpdated replaces the entry with the same id in place, so the order stays a, b
        // and a carries the note.
        val added = state.apply(
            SharedPdfReaderAction.AnnotationAdded(ink("a", 1)),
            SharedPdfReaderAction.AnnotationAdded(ink("b", 2)),
            SharedPdfReaderAction.AnnotationUpdated(ink("a", 1).copy(text = "note")),
            SharedPdfReaderAction.AnnotationSelected("b"),
        )
        assertEquals(listOf("a", "b"), added.annotations.map { it.id })
        assertEquals("note", added.annotations.first().text)
        assertEquals("b", added.selectedAnnotationId)
        // Deleting the selected annotation also clears the selection, and clearing page 1 then
        // removes the remaining one.
        val deleted = added.apply(SharedPdfReaderAction.AnnotationDeleted("b"))
        assertEquals(listOf("a"), deleted.annotations.map { it.id })
        assertNull(deleted.selectedAnnotationId)
        assertTrue(deleted.apply(SharedPdfReaderAction.ClearPageAnnotations(1)).annotations.isEmpty())
    }

    @Test
    fun bookmarkToggleAddsThenRemovesThePage() {
        val marked = state.apply(
            SharedPdfReaderAction.BookmarkToggled(4, "Page 5", 1),
            SharedPdfReaderAction.BookmarkToggled(2, "Page 3", 2),
        )
        // The list comes back sorted by page although page 4 was toggled first; toggling page 2
        // again removes it.
        assertEquals(listOf(2, 4), marked.bookmarks.map { it.pageIndex })
        assertEquals(listOf(4), marked.apply(SharedPdfReaderAction.BookmarkToggled(2, "Page 3", 3)).bookmarks.map { it.pageIndex })
    }

    @Test
    fun searchOpensFocusesWrapsAndCloses() {
        val results = listOf(SharedPdfSearchResult(3, 0, 4), SharedPdfSearchResult(7, 10, 4))
        val searching = state.apply(
            SharedPdfReaderAction.SearchOpened,
            SharedPdfReaderAction.SearchChanged("word"),
            SharedPdfReaderAction.SearchResultsPanelToggled,
            SharedPdfReaderAction.SearchHighlightModeToggled,
            SharedPdfReaderAction.GoToSearchResult(-1, results),
        )
        // Index -1 wraps to the last result, 1, and the page follows that result to 7. One toggle
        // each shows the results panel and switches the highlight mode to FOCUSED.
        assertEquals(1, searching.activeSearchIndex)
        assertEquals(7, searching.pageIndex)
        assertTrue(searching.isSearchResultsPanelVisible)
        assertEquals(SearchHighlightMode.FOCUSED, searching.searchHighlightMode)
        // In FOCUSED mode, only the active result is highlighted on its page.
        assertEquals(listOf(results[1]), SharedPdfSearchEngine.highlightsForPage(results, 7, 1, SearchHighlightMode.FOCUSED))
        val closed = searching.apply(SharedPdfReaderAction.SearchClosed)
        // Closing resets the query and the active index as well as the search flag.
        assertFalse(closed.isSearchActive)
        assertEquals("", closed.searchQuery)
        assertEquals(-1, closed.activeSearchIndex)
    }
}
