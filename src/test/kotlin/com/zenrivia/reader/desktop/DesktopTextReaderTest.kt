/*
 * Checks how the desktop text reader opens, saves and re-lays-out a position on a long generated
 * TXT book. It covers which stored field decides the start page, and that a page turn is written
 * to the library state except while the book's window closes. It also checks that re-layouts and
 * reopening keep the page, and that the library database round-trips the position. open() runs the
 * loader through runBlocking and casts to the text result, so any other result fails with a
 * ClassCastException. reflow() rebuilds a session for a new viewport.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.mutableStateOf
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.FileType
import com.zenrivia.reader.shared.ReaderFeatureSurface
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.reader.ReaderReadingMode.PAGINATED
import com.zenrivia.reader.shared.reader.ReaderReadingMode.SCROLL
import com.zenrivia.reader.shared.reader.ReaderSessionState
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopTextReaderTest {
    @TempDir
    lateinit var dir: File

    private val engine = ReaderEngine()

    private fun book(): BookItem {
        // 60 paragraphs, each "Paragraph n" plus 60 repetitions of "words ", separated by blank
        // lines, so the book spans many pages.
        val file = File(dir, "long.txt").apply { writeText((1..60).joinToString("\n\n") { "Paragraph $it " + "words ".repeat(60) }) }
        return BookItem(id = "b1", path = file.path, displayName = file.name, type = FileType.TXT)
    }

    private fun open(book: BookItem) = runBlocking {
        loadDesktopReaderOpen(DesktopReaderOpening(1, book.id), ReaderFeatureSurface.TEXT_READER, book, DesktopOpdsRepository(dir), ReaderSettings(), engine)
    } as DesktopReaderOpenResult.Text

    @Test
    fun `stored progress is clamped and used only without a page index or locator`() {
        // 150 % clamps to the last page.
        val atEnd = open(book().copy(progressPercentage = 150f)).session.reader
        assertEquals(atEnd.pages.size - 1, atEnd.currentPageIndex)
        // With no page index, 37.5 % maps to round((pages − 1) × 0.375).
        assertEquals(Math.round((atEnd.pages.size - 1) * 0.375f), open(book().copy(progressPercentage = 37.5f)).session.reader.currentPageIndex)
        // A stored page index of 2 wins over 90 %.
        assertEquals(2, open(book().copy(progressPercentage = 90f, lastPageIndex = 2)).session.reader.currentPageIndex)
    }

    @Test
    fun `a page turn is saved on the library book and reopens there, but not while its window closes`() {
        val book = book()
        val session = engine.goToPage(open(book).session, 5)
        val state = mutableStateOf(SharedReaderScreenState(rawLibraryBooks = listOf(book)))
        val closing = mutableStateOf(emptySet<String>())
        val dirty = mutableStateOf(emptySet<String>())
        // Saves the session's page 5 and its progress for the book, through the same states on
        // each call.
        fun save() = updateBookReadingState(
            mutableStateOf(emptyList()), state, closing, mutableStateOf(emptyMap()), dirty, SharedLibraryStateProjector(),
            mutableStateOf(emptyList()), mutableStateOf(emptyList()), AtomicReference(null), CoroutineScope(Dispatchers.Unconfined),
            mutableStateOf(emptyList()), null, engine, ConcurrentHashMap(), mutableStateOf(emptyMap()), mutableStateOf(emptySet()),
            book.id, session.reader.currentPageIndex, session.reader.progress, session,
        )
        // While the book id is in the closing set, saving leaves the library book as it was.
        closing.value = setOf(book.id)
        save()
        assertEquals(book, state.value.rawLibraryBooks.single())
        closing.value = emptySet()
        save()
        val saved = state.value.rawLibraryBooks.single()
        assertEquals(5, saved.lastPageIndex)
        // The percentage is stored as progress × 100, and the book is marked dirty.
        assertEquals(session.reader.progress * 100f, saved.progressPercentage)
        assertEquals(setOf(book.id), dirty.value)
        assertEquals(5, open(saved).session.reader.currentPageIndex)
    }

    /** Lays the book out again for a viewport, as the reader window does on a resize. */
    private fun reflow(session: ReaderSessionState, viewport: IntSize) = with(session) {
        // Keeps the current page, locator, bookmarks and highlights, and changes only the
        // viewport.
        engine.createSession(reader.book, reader.settings, reader.currentPageIndex, navigationLocator, bookmarks, highlights, viewport)
    }

    private val window = IntSize(600, 500)

    @Test
    fun `re-flows and a reopen keep the page being read`() {
        val book = book()
        val reading = engine.goToPage(reflow(open(book).session, window), 10)
        // Three re-layouts through other sizes and back to the window size end on page 10 again.
        val reflowed = reflow(reflow(reflow(reading, IntSize(700, 560)), IntSize(520, 430)), window)
        assertEquals(10, reflowed.reader.currentPageIndex)
        // Reopening with the saved locator at the window size lands on page 10.
        val reopened = reflow(open(book.copy(lastPageIndex = 10, readerPosition = reflowed.navigationLocator)).session, window)
        assertEquals(10, reopened.reader.currentPageIndex)
    }

    @Test
    fun `the reading position is kept in the library database and a restart opens by it`() {
        val reading = reflow(engine.goToPage(reflow(open(book()).session, window), 10), IntSize(700, 560))
        // The stored page index is taken from the 700 × 560 layout, while the reopen at 600 × 500
        // is expected on page 10, the page reached at that size.
        val book = book().copy(lastPageIndex = reading.reader.currentPageIndex, readerPosition = reading.navigationLocator)
        DesktopLibraryDatabase(File(dir, "library.db")).save(SharedReaderScreenState(rawLibraryBooks = listOf(book)), emptyList(), emptyList(), emptyList())
        // A second database on the same file loads the book back equal to what was saved.
        val restored = DesktopLibraryDatabase(File(dir, "library.db")).load().state.rawLibraryBooks.single()
        assertEquals(book, restored)
        assertEquals(10, reflow(open(restored).session, window).reader.currentPageIndex)
    }

    @Test
    fun `only a reading-mode change resets the Compose surface`() {
        // A mode change without the native browser resets the surface; neither the same mode nor
        // the native browser does.
        assertTrue(shouldResetDesktopTextReaderWindowSurface(PAGINATED, SCROLL, usesNativeBrowser = false))
        assertFalse(shouldResetDesktopTextReaderWindowSurface(SCROLL, SCROLL, usesNativeBrowser = false))
        assertFalse(shouldResetDesktopTextReaderWindowSurface(PAGINATED, SCROLL, usesNativeBrowser = true))
    }
}
