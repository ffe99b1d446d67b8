/*
 * Tests OPDS catalog browsing, searching, paging, downloading and streaming against a stub server
 * process. The companion starts that process once for the whole class; it serves three small books
 * from a temporary folder, two entries to a page. The actions are invoked through `run`, which
 * waits for the work they launch and returns the final screen state. `opdsState` also records
 * every state assigned to it in `emitted`, so intermediate states such as download progress can be
 * checked. The later tests also pass the library holders, so a download's effect on the library
 * can be seen.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.opds.OpdsCatalog
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsDownloadState
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.ui.SharedAppTab
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** Catalog browsing, search and downloads against the stub OPDS server (stubs/OpdsStubServer.java) serving three tiny books, two a page. */
class DesktopOpdsTest {
    /**
     * Named form of the feature policy: external lookup off and a no-op URL opener.
     */
    private val policy = SharedFeaturePolicy(externalLookup = false, openUrl = {})
    private val controller = SharedOpdsController()
    private val emitted = mutableListOf<SharedOpdsScreenState>()
    /**
     * A hand-written MutableState in place of `mutableStateOf`, so that every assignment is also
     * appended to `emitted` and not only the latest is kept.
     */
    private val opdsState = object : MutableState<SharedOpdsScreenState> {
        override var value = SharedOpdsScreenState()
            set(state) { field = state.also { emitted += it } }
        override fun component1() = value
        override fun component2(): (SharedOpdsScreenState) -> Unit = { value = it }
    }

    /**
     * `runBlocking` returns only once all coroutines the job launched on its scope have finished,
     * so the returned state reflects completed loads.
     */
    private fun run(job: CoroutineScope.() -> Unit): SharedOpdsScreenState {
        runBlocking { job() }
        return opdsState.value
    }

    /**
     * Opens the stub catalog by default; the unreachable test passes a URL with a dead port
     * instead.
     */
    private fun open(url: String = catalogUrl) =
        run { OpenOpdsCatalogAction(policy, this, controller, opdsState)(OpdsCatalog("stub", "Stub", url)) }

    private fun titles() = opdsState.value.entries.map { it.title }

    @Test
    fun opensTheCatalogsNavigationFeed() {
        open()
        // The root is a navigation feed with one entry per collection, and loading has finished.
        assertEquals(listOf("All books", "Comics", "EPUB", "PDF"), titles())
        assertFalse(opdsState.value.isLoading)
    }

    @Test
    fun browsesIntoASubFeedAndBack() {
        open()
        // The last navigation entry is "PDF", and the only PDF served is Moby_Dick.pdf.
        run { openOpdsFeedUrl(policy, this, controller, opdsState, opdsState.value.entries.last().navigationUrl!!) }
        assertEquals(listOf("Moby Dick"), titles())
        assertTrue(opdsState.value.canGoBack)
        // Going back restores the root feed, and since the root is the first feed, there is no
        // further back.
        run { navigateOpdsBack(this, controller, opdsState) }
        assertEquals("All books", titles().first())
        assertFalse(opdsState.value.canGoBack)
    }

    @Test
    fun searchesByATitleWordThroughTheOpenSearchDescription() {
        open()
        // A padded, lower-case query still finds the title.
        run { searchOpds(policy, this, controller, opdsState, " moby dick ") }
        assertEquals(listOf("Moby Dick"), titles())
    }

    @Test
    fun loadsTheNextPageOfALongFeed() {
        open()
        // "All books" has three entries, but at two to a page only two arrive at first.
        run { openOpdsFeedUrl(policy, this, controller, opdsState, opdsState.value.entries.first().navigationUrl!!) }
        assertEquals(2, titles().size)
        run { loadNextOpdsPage(policy, this, controller, opdsState) }
        // The next page is appended to the two already shown, and with no later page the next-page
        // URL becomes null.
        assertEquals(listOf("Alice", "Comic One", "Moby Dick"), titles())
        assertNull(opdsState.value.nextPageUrl)
    }

    // The app's holders, as the main window keeps them.
    private val state = mutableStateOf(SharedReaderScreenState())
    /**
     * The same holders are shared by the download, stream and removal tests below.
     */
    private val shelfRecords = mutableStateOf(emptyList<ShelfRecord>())
    private val shelfRefs = mutableStateOf(emptyList<BookShelfRef>())
    private val customFonts = mutableStateOf(emptyList<CustomFontItem>())
    private val readerWindows = mutableStateOf(emptyList<DesktopReaderWindowState>())
    /**
     * This one set is passed for several parameters of the actions below; the tests never inspect
     * it.
     */
    private val ids = mutableStateOf(emptySet<String>())
    private val timestamps = mutableStateOf(emptyMap<String, Long>())
    private val guards = mutableStateOf(emptyMap<String, BookItem>())
    /**
     * The database and repository live in the served books folder, which the companion creates
     * before any test instance exists.
     */
    private val database by lazy { DesktopLibraryDatabase(File(books, "library.db")) }
    private val repository by lazy { DesktopOpdsRepository(books) }

    @Test
    fun downloadsABookIntoTheLibraryWithProgress() {
        open()
        // Only the comic matches "comic", so `single()` below picks it.
        run { searchOpds(policy, this, controller, opdsState, "comic") }
        val entry = opdsState.value.entries.single()
        run {
            DownloadOpdsBookReference(
                policy, this, state, SharedLibraryStateProjector(), shelfRecords, shelfRefs, AtomicReference(null), customFonts, database,
                opdsState, controller, repository, SharedStringResolver(), DesktopBookImporter(File(books, "library")), HashMap(),
                DesktopFirebaseAuthRepository(), DesktopInstallationIdStore(), DesktopBuildProfile(), null, null, null,
                mutableStateOf(null), null, readerWindows, guards, ids, timestamps, ids, mutableStateOf(null),
            )(entry, entry.acquisitions.single())
        }
        assertEquals(listOf("Comic One"), state.value.rawLibraryBooks.map { it.displayName })
        assertEquals("Imported 1 book(s).", opdsState.value.downloadingState[entry.id]?.message)
        // One recorded state must show the download still running at full progress, which only the
        // `emitted` history can reveal.
        assertTrue(emitted.any { it.downloadingState[entry.id] == SharedOpdsDownloadState(isDownloading = true, progress = 1f) })
    }

    @Test
    fun streamsAComicWithoutImportingItAndRemovingTheCatalogClosesIt() {
        // `addCatalog` returns the controller's state with the new catalog, which is then opened,
        // so that catalog can later be removed.
        run { OpenOpdsCatalogAction(policy, this, controller, opdsState)(controller.addCatalog("Stub", catalogUrl).catalogs.single()) }
        run { searchOpds(policy, this, controller, opdsState, "comic") }
        // The catalogs are written to the repository that the stream action receives.
        repository.save(opdsState.value.catalogs)
        run {
            desktopStreamOpdsBookAction(
                policy, state, SharedLibraryStateProjector(), shelfRecords, shelfRefs, AtomicReference(null), this, customFonts,
                database, ids, timestamps, ids, mutableStateOf(1L), mutableStateOf(SharedAppTab.CATALOGS), readerWindows,
                ConcurrentHashMap(), repository, ReaderEngine(), DesktopGeminiCloudTtsAdapter(), DesktopBuildProfile(), false,
                mutableStateOf(ReaderAiByokSettings()),
            )(opdsState.value.entries.single(), opdsState.value.catalog)
        }
        // The streamed comic opens straight into a window as PDF content, one page per image.
        val document = (readerWindows.value.single().content as DesktopReaderWindowContent.Pdf).document
        assertEquals(2, document.pageCount)
        // Page 1 is the second image, whose top-left pixel was set to 0x0000FF; read back with
        // opaque alpha it is 0xFF0000FF.
        assertEquals(0xFF0000FF.toInt(), document.source.render(1, 2, 3).getRGB(0, 0))
        // Streaming leaves the library untouched.
        assertTrue(state.value.rawLibraryBooks.isEmpty())
        run {
            // Removing the catalog closes the window streaming from it and empties the catalog
            // list.
            RemoveOpdsCatalogRef(
                controller, opdsState, state, this, readerWindows, mutableStateOf(null), ids, guards, SharedLibraryStateProjector(),
                shelfRecords, shelfRefs, AtomicReference(null), customFonts, database, DesktopGeminiCloudTtsAdapter(), ids, timestamps,
                ids, SharedStringResolver(),
            )(opdsState.value.catalog!!)
        }
        assertTrue(readerWindows.value.isEmpty())
        assertTrue(opdsState.value.catalogs.isEmpty())
    }

    @Test
    fun anUnreachableCatalogShowsAnError() {
        // Binds a free port and closes it at once, so nothing is listening there when the catalog
        // URL is pointed at it.
        val port = ServerSocket(0).use { it.localPort }
        open(catalogUrl.replace(Regex(":\\d+/"), ":$port/"))
        assertNotNull(opdsState.value.error)
        assertFalse(opdsState.value.isLoading)
    }

    companion object {
        /**
         * The stub server process, started once for the class and destroyed after all tests.
         */
        private lateinit var server: Process
        private lateinit var books: File
        private lateinit var catalogUrl: String

        @JvmStatic
        @BeforeAll
        fun startStub() {
            // The folder the stub serves. Titles seen in the tests match these file names with
            // underscores read as spaces.
            books = Files.createTempDirectory("opds-books").toFile()
            File(books, "Moby_Dick.pdf").writeText("%PDF-1.4 tiny")
            File(books, "Alice.epub").writeText("epub")
            // Two 2×3 PNG pages, 00.png and 01.png, whose top-left pixels are 0xFF0000 and
            // 0x0000FF; the stream test reads back the second.
            ZipOutputStream(File(books, "Comic_One.cbz").outputStream()).use { zip ->
                listOf(0xFF0000, 0x0000FF).forEachIndexed { index, rgb ->
                    zip.putNextEntry(ZipEntry("0$index.png"))
                    ImageIO.write(BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }, "png", zip)
                }
            }
            // Uses the launcher of the JVM running the tests, so the stub runs on the same Java.
            val java = File(System.getProperty("java.home"), "bin/java").path
            // The stub is run as a single source file. Port 0 lets it pick a free port, and a page
            // size of 2 makes the three-book feed span two pages.
            server = ProcessBuilder(java, "stubs/OpdsStubServer.java", "--port", "0", "--page-size", "2", books.path).start()
            // Blocks until the stub prints its first line, then takes the text after " at " as the
            // catalog URL, port included.
            catalogUrl = server.inputStream.bufferedReader().readLine().substringAfter(" at ")
        }

        @JvmStatic
        @AfterAll
        fun stopStub() {
            // Stops the server and removes the served files and the library the tests wrote into
            // the same folder.
            server.destroy()
            books.deleteRecursively()
        }
    }
}
