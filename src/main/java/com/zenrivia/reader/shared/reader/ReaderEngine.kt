package com.zenrivia.reader.shared.reader

import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.ReaderLocator

/** One page of a text book: its blocks, its chapter, and where in the chapter's text it starts. */
data class ReaderPage(
    val pageIndex: Int,
    val chapterIndex: Int,
    val chapterOffset: Int,
    val blocks: List<ReaderSemanticBlock>,
) {
    val text: String get() = blocks.filterIsInstance<ReaderSemanticBlock.Text>().joinToString("\n") { it.text }
}

/** The book laid out for a viewport (dp) in the settings, and the page the reader is on. */
data class ReaderViewState(
    val book: SharedJvmBook,
    val settings: ReaderSettings,
    val viewport: IntSize,
    val pages: List<ReaderPage>,
    val currentPageIndex: Int,
) {
    val visiblePages: List<ReaderPage> get() = listOfNotNull(pages.getOrNull(currentPageIndex))

    /** 0 on the first page, 1 on the last. */
    val progress: Float get() = if (pages.size <= 1) 1f else currentPageIndex.toFloat() / (pages.size - 1)
}

data class ReaderSessionState(
    val reader: ReaderViewState,
    val navigationLocator: ReaderLocator?,
    val bookmarks: List<ReaderLocator>,
    val highlights: List<ReaderLocator>,
)

/** Lays text books out in pages through the paginator and moves through them. */
class ReaderEngine(
    val paginator: SharedMeasuredEpubPaginator = SharedMeasuredEpubPaginator(SharedEpubPaginationCache()),
) {
    /**
     * Paginates the book for the viewport and opens it at the reading position, or else at the
     * page index. The same call lays an open book out again for a new viewport or settings.
     */
    fun createSession(
        book: SharedJvmBook,
        settings: ReaderSettings,
        initialPageIndex: Int,
        initialReadingPosition: ReaderLocator?,
        initialBookmarks: List<ReaderLocator>,
        initialHighlights: List<ReaderLocator>,
        viewport: IntSize = DEFAULT_VIEWPORT,
    ): ReaderSessionState {
        val pages = mutableListOf<ReaderPage>()
        book.chapters.indices.forEach { chapter ->
            pages += paginator.paginateChapterWindow(book, settings, viewport, chapter, pages.size)
        }
        val located = initialReadingPosition?.chapterIndex?.let { chapter ->
            pages.indexOfLast { it.chapterIndex == chapter && it.chapterOffset <= initialReadingPosition.chapterOffset }
                .takeIf { it >= 0 } ?: pages.indexOfFirst { it.chapterIndex >= chapter }.takeIf { it >= 0 }
        }
        val session = ReaderSessionState(
            reader = ReaderViewState(book, settings, viewport, pages, 0),
            navigationLocator = null,
            bookmarks = initialBookmarks,
            highlights = initialHighlights,
        )
        // A located reading position stays the locator, so laying the book out again keeps the place read.
        return goToPage(session, located ?: initialPageIndex).let { if (located != null) it.copy(navigationLocator = initialReadingPosition) else it }
    }

    /** Moves to the page (clamped to the book) and points the locator at its start. */
    fun goToPage(session: ReaderSessionState, pageIndex: Int): ReaderSessionState {
        val index = pageIndex.coerceIn(0, (session.reader.pages.size - 1).coerceAtLeast(0))
        val page = session.reader.pages.getOrNull(index)
        return session.copy(
            reader = session.reader.copy(currentPageIndex = index),
            navigationLocator = page?.let { ReaderLocator(chapterIndex = it.chapterIndex, chapterOffset = it.chapterOffset) },
        )
    }

    /** Moves to the page at progress (0 to 1) through the book. */
    fun goToProgress(session: ReaderSessionState, progress: Float): ReaderSessionState =
        goToPage(session, Math.round(progress.coerceIn(0f, 1f) * (session.reader.pages.size - 1).coerceAtLeast(0)))

    companion object {
        val DEFAULT_VIEWPORT = IntSize(900, 700)
    }
}
