package com.zenrivia.reader.shared.reader

import com.zenrivia.reader.shared.ReaderLocator

data class ReaderPage(
    val pageIndex: Int,
    val chapterIndex: Int,
    val text: String,
)

data class ReaderViewState(
    val book: SharedJvmBook,
    val settings: ReaderSettings,
    val pages: List<ReaderPage>,
    val currentPageIndex: Int,
) {
    val visiblePages: List<ReaderPage> get() = listOfNotNull(pages.getOrNull(currentPageIndex))
    val progress: Float get() = if (pages.size <= 1) 1f else currentPageIndex.toFloat() / (pages.size - 1)
}

data class ReaderSessionState(
    val reader: ReaderViewState,
    val navigationLocator: ReaderLocator?,
)

/**
 * Splits a loaded book into pages and moves through them. A page holds about as much text as
 * fits the settings' page width at their font size (a rough character budget); the text reader's
 * issue replaces this with measured layout.
 */
class ReaderEngine {
    fun createSession(
        book: SharedJvmBook,
        settings: ReaderSettings,
        initialPageIndex: Int,
        initialReadingPosition: ReaderLocator?,
        initialBookmarks: List<ReaderLocator>,
        initialHighlights: List<ReaderLocator>,
    ): ReaderSessionState {
        val charsPerPage = ((settings.pageWidth / (settings.fontSize * 0.55f)) * 30).toInt().coerceAtLeast(200)
        val pages = book.chapters.flatMapIndexed { chapterIndex, chapter ->
            chapter.plainText.chunkedAtSpaces(charsPerPage).map { ReaderPage(0, chapterIndex, it) }
        }.mapIndexed { index, page -> page.copy(pageIndex = index) }
        val chapterStart = initialReadingPosition?.chapterIndex?.let { chapter -> pages.indexOfFirst { it.chapterIndex == chapter } }
        val start = (chapterStart?.takeIf { it >= 0 } ?: initialPageIndex).coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        return goToPage(ReaderSessionState(ReaderViewState(book, settings, pages, start), null), start)
    }

    fun goToPage(session: ReaderSessionState, pageIndex: Int): ReaderSessionState {
        val index = pageIndex.coerceIn(0, (session.reader.pages.size - 1).coerceAtLeast(0))
        val chapter = session.reader.pages.getOrNull(index)?.chapterIndex
        return ReaderSessionState(session.reader.copy(currentPageIndex = index), ReaderLocator(chapterIndex = chapter))
    }

    fun goToProgress(session: ReaderSessionState, progress: Float): ReaderSessionState =
        goToPage(session, Math.round(progress.coerceIn(0f, 1f) * (session.reader.pages.size - 1)))

    private fun String.chunkedAtSpaces(size: Int): List<String> {
        val chunks = mutableListOf<String>()
        var start = 0
        while (start < length) {
            var end = minOf(start + size, length)
            if (end < length) lastIndexOf(' ', end).takeIf { it > start }?.let { end = it + 1 }
            chunks += substring(start, end)
            start = end
        }
        return chunks.ifEmpty { listOf("") }
    }
}
