/*
 * Tests the desktop library end to end with real files in a temporary folder. Comic, PDF, text,
 * EPUB and PPTX files are built on the fly, then imported, opened, removed and saved out through
 * the same top-level functions the main window calls. The inner `App` groups the mutable holders
 * those functions share. Many functions also share its `pending` reference, which holds the
 * delayed database write: tests join it before reloading the database, and the last test shows how
 * it is replaced and flushed. Window placement persistence is checked separately through a
 * properties file.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.FileType
import com.zenrivia.reader.shared.ImportedBookFile
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedFileCapabilities
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.SharedAppTab
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Each test builds its own `App` on its `runBlocking` scope, so import and save jobs run on that
 * scope and can be joined.
 */
class DesktopLibraryTest {
    @TempDir
    lateinit var dir: File

    /** The app's holders, as the main window makes them. */
    private inner class App(val scope: CoroutineScope) {
        /**
         * One database file per test folder; reloading it through `load()` is how the tests tell
         * that a change was persisted.
         */
        val database = DesktopLibraryDatabase(File(dir, "library.db"))
        val projector = SharedLibraryStateProjector()
        val state = mutableStateOf(SharedReaderScreenState())
        /**
         * Starts with one shelf whose id is "s", which the removal test refers to in its shelf
         * refs.
         */
        val shelfRecords = mutableStateOf(listOf(ShelfRecord("s", "Shelf")))
        val shelfRefs = mutableStateOf(emptyList<BookShelfRef>())
        val fonts = mutableStateOf(emptyList<CustomFontItem>())
        /**
         * Holds the scheduled database write, or null. The tests join it before loading, because
         * the write is not immediate.
         */
        val pending = AtomicReference<Job?>(null)
        val windows = mutableStateOf(emptyList<DesktopReaderWindowState>())
        val notice = mutableStateOf<DesktopFeatureNoticeState?>(null)
        /**
         * The source of focus request ids. Opening a book that already has a window takes 1 from
         * here, as the single-window test checks.
         */
        val nextRequestId = mutableStateOf(1L)

        /**
         * Returns the import job. Callers join it before checking the library, because the work
         * runs on the scope.
         */
        fun import(vararg files: File) = importDesktopBooks(
            files.map { ImportedBookFile(it.path, it.name) }, DesktopBookImporter(File(dir, "books")), state, projector,
            shelfRecords, shelfRefs, pending, scope, fonts, database, notice,
        )

        /** Opens as the library and the password prompt do, and waits for the window's content. */
        suspend fun open(book: BookItem, password: String? = null) = coroutineScope {
            // Wrapped in `coroutineScope`, so this returns only after everything `openReader`
            // launched has finished, including loading the window's content.
            openReader(
                SharedFeaturePolicy(false) {}, this, state, projector, shelfRecords, shelfRefs, pending, fonts, database,
                mutableStateOf(emptySet()), mutableStateOf(emptyMap()), mutableStateOf(emptySet()), nextRequestId,
                mutableStateOf(SharedAppTab.LIBRARY), windows, ConcurrentHashMap(), DesktopOpdsRepository(dir), ReaderEngine(),
                DesktopGeminiCloudTtsAdapter(), DesktopBuildProfile(), false, mutableStateOf(ReaderAiByokSettings()), book, password,
            )
        }
    }

    /**
     * A CBZ holding only a ComicInfo.xml entry. The import reads its Title and Writer as the
     * book's title and author.
     */
    private fun comic(name: String, title: String) = File(dir, name).also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("ComicInfo.xml"))
            zip.write("<ComicInfo><Title>$title</Title><Writer>W. Riter</Writer></ComicInfo>".toByteArray())
        }
    }

    /**
     * A two-page PDF with optional document info. When a user password is given, it is encrypted
     * with a fixed owner password and a 128-bit key, so opening it without the user password
     * triggers the prompt.
     */
    private fun pdf(name: String, userPassword: String? = null, title: String? = null) = File(dir, name).also { file ->
        PDDocument().use { document ->
            repeat(2) { document.addPage(PDPage()) }
            title?.let { document.documentInformation.apply { this.title = it; author = "A. Uthor" } }
            userPassword?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission()).apply { encryptionKeyLength = 128 }) }
            document.save(file)
        }
    }

    /**
     * The file name serves as the id, and the name without its extension as the title.
     */
    private fun book(file: File, type: FileType) = BookItem(file.name, file.path, file.nameWithoutExtension, type)

    @Test
    fun importedBooksAreListedWithTheirMetadataAndSurviveAReload() = runBlocking {
        val original = comic("one.cbz", "First Comic")
        val app = App(this)
        app.import(original, pdf("paper.pdf", title = "Paper")).join()
        // The copy has a new name and path but the same bytes, and it is reported as already in
        // the library. Duplicate detection therefore does not rely on the file name. Only
        // "two.cbz" counts as newly imported.
        app.import(original.copyTo(File(dir, "same-again.cbz")), comic("two.cbz", "Second")).join()
        assertEquals(
            setOf("Second" to "W. Riter", "First Comic" to "W. Riter", "Paper" to "A. Uthor"),
            app.state.value.libraryBooks.map { it.title to it.author }.toSet(),
        )
        assertEquals("Imported 1 book(s). 1 already in the library.", app.notice.value?.message)
        // Waits for the scheduled write so the reload below sees the final state.
        app.pending.get()?.join()
        val reloaded = app.database.load()
        // Compared as sets, so the stored order of books is not checked.
        assertEquals(app.state.value.rawLibraryBooks.toSet(), reloaded.state.rawLibraryBooks.toSet())
        assertEquals(app.shelfRecords.value, reloaded.shelfRecords)
    }

    @Test
    fun eachFileTypeOpensInItsReaderAndALockedPdfAsksForItsPassword() = runBlocking {
        // Calls the loader directly, without any window, so each file type's raw open result can
        // be inspected.
        suspend fun open(file: File, type: FileType, password: String? = null) = loadDesktopReaderOpen(
            DesktopReaderOpening(1, file.name, password), SharedFileCapabilities.surfaceFor(type), book(file, type),
            DesktopOpdsRepository(dir), ReaderSettings(), ReaderEngine(),
        )
        val opened = open(pdf("plain.pdf"), FileType.PDF) as DesktopReaderOpenResult.Pdf
        assertEquals(2, opened.document.pageCount)
        // The document is closed by the test, since no window owns it.
        opened.document.close()
        val locked = pdf("locked.pdf", userPassword = "secret")
        // With no password the prompt is not flagged as a wrong attempt; a wrong password sets the
        // flag, and the right one opens the document.
        assertEquals(false, (open(locked, FileType.PDF) as DesktopReaderOpenResult.PasswordRequired).wasIncorrectPassword)
        assertEquals(true, (open(locked, FileType.PDF, "wrong") as DesktopReaderOpenResult.PasswordRequired).wasIncorrectPassword)
        assertTrue(open(locked, FileType.PDF, "secret") is DesktopReaderOpenResult.Pdf)
        val text = open(File(dir, "t.txt").apply { writeText("Call me Ishmael.") }, FileType.TXT) as DesktopReaderOpenResult.Text
        assertEquals("Call me Ishmael.", text.session.reader.visiblePages.single().text)
        val epub = File(dir, "e.epub").also { file ->
            ZipOutputStream(file.outputStream()).use { zip ->
                mapOf(
                    "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="e.opf"/></rootfiles></container>""",
                    "e.opf" to """<package><manifest><item id="c" href="c.xhtml"/></manifest><spine><itemref idref="c"/></spine></package>""",
                    "c.xhtml" to "<html><body><p>Call me Ishmael.</p></body></html>",
                ).forEach { (name, content) -> zip.putNextEntry(ZipEntry(name)); zip.write(content.toByteArray()) }
            }
        }
        assertEquals("Call me Ishmael.", (open(epub, FileType.EPUB) as DesktopReaderOpenResult.Text).session.reader.visiblePages.single().text)
        // A slide deck comes back as a PDF result, so it is shown in the PDF viewer; one blank
        // slide is enough.
        val deck = File(dir, "d.pptx").also { file -> XMLSlideShow().use { it.createSlide(); file.outputStream().use(it::write) } }
        (open(deck, FileType.PPTX) as DesktopReaderOpenResult.Pdf).document.close()
        val broken = File(dir, "broken.pdf").apply { writeText("not a pdf") }
        // A file with a .pdf name but no PDF content gives a failure whose message starts with
        // "Could not open PDF".
        assertTrue((open(broken, FileType.PDF) as DesktopReaderOpenResult.Failure).message.startsWith("Could not open PDF"))
    }

    @Test
    fun aBookOpensInOneWindowAndOpeningItAgainFocusesIt() = runBlocking {
        val app = App(this)
        val locked = book(pdf("locked.pdf", userPassword = "secret"), FileType.PDF)
        app.open(locked)
        // The first open without a password creates the window in its password-prompt state, not
        // marked as a wrong attempt.
        assertEquals(DesktopReaderWindowContent.PasswordRequired(false), app.windows.value.single().content)
        app.open(locked, password = "secret")
        // Opening again with the password fills the existing window rather than adding a second
        // one.
        assertTrue(app.windows.value.single().content is DesktopReaderWindowContent.Pdf)
        app.open(locked)
        // A third open only asks the existing window for focus, taking request id 1 from
        // `nextRequestId`.
        assertEquals(1L, app.windows.value.single().focusRequestId)
        // Releases the open PDF held by the window.
        closeReaderResources(app.windows.value.single())
    }

    @Test
    fun theAppsReaderSettingsReachTextBooksOpenedAndOpen() = runBlocking {
        val app = App(this)
        // The settings are set in the app state before opening, so the new window must take them
        // from there.
        val sepia = ReaderSettings(themeName = "Sepia", backgroundArgb = 0xFFF4ECD8.toInt(), textureId = "paper.png")
        app.state.value = SharedReaderScreenState(readerSettings = sepia)
        app.open(book(File(dir, "t.txt").apply { writeText("Call me Ishmael.") }, FileType.TXT))
        fun settings() = (app.windows.value.single().content as DesktopReaderWindowContent.Text).session.reader.settings
        assertEquals(sepia, settings())
        // Pushes changed settings to the open text windows. Only the theme change shows up in the
        // window's settings; the font size of 30 does not.
        followReaderSettings(app.windows, ReaderEngine(), sepia.copy(themeName = "Dark", fontSize = 30f))
        assertEquals(sepia.copy(themeName = "Dark"), settings())
    }

    @Test
    fun removingSelectedBooksClosesTheirWindowsAndDeletesTheirFiles() = runBlocking {
        val app = App(this)
        app.import(comic("one.cbz", "One"), comic("two.cbz", "Two")).join()
        // Relies on the import having produced exactly two books.
        val (keep, remove) = app.state.value.libraryBooks
        // A window showing the book to be removed; it has to close when the book goes.
        app.windows.value = listOf(DesktopReaderWindowState("w", remove.id, remove, 1))
        // The book to be removed sits on shelf "s" next to the kept one, so only its ref should
        // disappear.
        app.shelfRefs.value = listOf(BookShelfRef("s", remove.id), BookShelfRef("s", keep.id))
        app.state.value = app.state.value.copy(selectedBookIds = setOf(remove.id))
        // Builds the removal action for the current selection and runs it at once.
        RemoveSelectedBooksAction(
            app.state, this, app.windows, app.notice, mutableStateOf(emptySet()), mutableStateOf(emptyMap()), app.projector,
            app.shelfRecords, app.shelfRefs, app.pending, app.fonts, app.database, DesktopGeminiCloudTtsAdapter(),
            mutableStateOf(emptySet()), mutableStateOf(emptyMap()), mutableStateOf(emptySet()), null, DesktopInstallationIdStore(),
            SharedFeaturePolicy(false) {}, DesktopBuildProfile(), null, null,
        )()
        app.pending.get()?.join()
        assertEquals(listOf(keep.id), app.state.value.libraryBooks.map { it.id })
        assertEquals(emptyList<DesktopReaderWindowState>(), app.windows.value)
        assertEquals(listOf(BookShelfRef("s", keep.id)), app.shelfRefs.value)
        // The kept book's imported file stays, while the removed book's file is deleted.
        assertTrue(File(keep.path!!).isFile && !File(remove.path!!).exists())
        assertEquals(listOf(keep.id), app.database.load().state.rawLibraryBooks.map { it.id })
    }

    @Test
    fun theOriginalFileIsSavedWhereTheUserChooses() = runBlocking {
        val app = App(this)
        val source = comic("one.cbz", "One")
        val target = File(dir, "saved/copy.cbz").apply { parentFile.mkdirs() }
        // The lambda stands for the user's choice of destination. The returned job is joined so
        // the copy has finished before the bytes are compared.
        saveDesktopOriginalFile(app.state, app.projector, app.shelfRecords, app.shelfRefs, app.pending, this, app.fonts, app.database, book(source, FileType.CBZ)) { target }!!.join()
        assertTrue(source.readBytes().contentEquals(target.readBytes()))
    }

    @Test
    fun theMainWindowsPlaceAndSizeAreKept() {
        val windowState = WindowState(position = WindowPosition(40.dp, 50.dp), size = DpSize(800.dp, 600.dp))
        // Saves through one store object and loads through another on the same file, proving the
        // values go through disk.
        DesktopWindowStateStore(File(dir, "w.properties")).save(DesktopWindowStateSnapshot.fromWindowState(windowState)!!)
        val restored = DesktopWindowStateStore(File(dir, "w.properties")).load()!!
        assertEquals(WindowPosition(40.dp, 50.dp) to DpSize(800.dp, 600.dp), restored.position to restored.size)
        // A window state left at its defaults gives no snapshot, so there is nothing to save.
        assertEquals(null, DesktopWindowStateSnapshot.fromWindowState(WindowState()))
    }

    @Test
    fun quickChangesAreWrittenOnceAndAFlushWritesAtOnce() = runBlocking {
        val app = App(this)
        // Each call replaces the app state with one that has only the given books, which schedules
        // a delayed database write.
        fun apply(books: List<BookItem>) = updateState(
            app.projector, app.shelfRecords, app.shelfRefs, app.state, app.pending, this, app.fonts, app.database,
            SharedReaderScreenState(rawLibraryBooks = books),
        )
        val a = book(File(dir, "a.pdf"), FileType.PDF)
        apply(listOf(a))
        val first = app.pending.get()!!
        // A second change arriving before the first write cancels it, so quick changes produce one
        // write.
        apply(listOf(a, a.copy(id = "b")))
        assertTrue(first.isCancelled)
        // Nothing has reached the database yet, because the write is still waiting.
        assertEquals(0, app.database.load().state.rawLibraryBooks.size)
        // The flush used before the window is disposed writes the current state straight away and
        // clears the pending job.
        flushDesktopPersistenceBeforeDispose(app.pending, ConcurrentHashMap(), app.database, app.state.value, emptyList(), emptyList(), emptyList())
        assertEquals(2, app.database.load().state.rawLibraryBooks.size)
        assertEquals(null, app.pending.get())
    }
}
