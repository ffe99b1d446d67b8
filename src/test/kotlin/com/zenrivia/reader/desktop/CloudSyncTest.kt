/*
 * Tests the desktop account actions and cloud sync end to end against a local cloud stub set up
 * with the password "secret". Each test builds one or more Profile objects. A Profile points the
 * data-folder system property at its own temp subfolder and then creates its cloud services,
 * database and state holders, so two profiles in one test act like two installs sharing one cloud.
 * Tests go in a fixed order: set up books, sidecars, shelves or fonts; sign in; sync; then check
 * what the other profile or the cloud holds. The AfterEach hook stops the stub and puts the
 * property back.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.mutableStateOf
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.FileType
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotationSerializer
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.stubs.CloudServiceStub
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CloudSyncTest {
    @TempDir
    lateinit var dir: File
    /**
     * JUnit makes a new instance of this class for each test, so each test gets its own stub, and
     * stop() shuts it down.
     */
    private val stub = CloudServiceStub("secret")
    /**
     * Read before any Profile changes the property, so stop() can restore the value the run
     * started with.
     */
    private val dataDir = System.getProperty("zenrivia.dataDir")

    @AfterEach
    fun stop() {
        stub.stop()
        System.setProperty("zenrivia.dataDir", dataDir)
    }

    /** One data folder with the app's holders, as the main window makes them. */
    private inner class Profile(val name: String) {
        /**
         * Property initialisers run top to bottom, so the data folder is set before cloud and
         * database below are built. A later Profile with the same name reuses the folder, which is
         * how the tests simulate a restart.
         */
        val home = File(dir, name).also { System.setProperty("zenrivia.dataDir", it.path) }
        /**
         * All three endpoints point at the same stub.
         */
        val cloud = DesktopCloudServices(DesktopCloudConfig(stub.url, stub.url, stub.url))
        val state = mutableStateOf(SharedReaderScreenState())
        val shelfRecords = mutableStateOf(emptyList<ShelfRecord>())
        val shelfRefs = mutableStateOf(emptyList<BookShelfRef>())
        val fonts = mutableStateOf(emptyList<CustomFontItem>())
        /**
         * Ids of books whose changes still have to go up; flushDesktopCloudDirtyBooks empties it
         * once it has credentials.
         */
        val dirty = mutableStateOf(emptySet<String>())
        val dirtySidecars = mutableStateOf(emptySet<String>())
        val busy = mutableStateOf(false)
        val message = mutableStateOf<String?>(null)
        val refreshed = mutableStateOf(false)
        val database = DesktopLibraryDatabase(File(home, "library.db"))
        /**
         * The unconfined scope runs launched work straight away on the caller's thread until its
         * first suspension, so holder updates land before the next assertion.
         */
        val library = DesktopLibraryHolders(
            state, SharedLibraryStateProjector(), shelfRecords, shelfRefs, AtomicReference(null), CoroutineScope(Dispatchers.Unconfined), fonts, null,
        )
        val policy = SharedFeaturePolicy(false) {}

        /**
         * coroutineScope hands the action a scope and waits for every child it launches before
         * signIn returns.
         */
        suspend fun signIn(password: String = "secret") = coroutineScope {
            // The stub stores credits under this e-mail, so setCredits in the refresh test must
            // use the same one.
            cloud.auth.email.value = "reader@example.org"
            cloud.auth.password.value = password
            // The action is built and then invoked at once by the trailing call.
            SignInDesktopAccountAction(
                cloud.config, this, state, library.libraryProjector, shelfRecords, shelfRefs, AtomicReference(null), fonts, database,
                busy, message, cloud.auth, refreshed, policy, DesktopBuildProfile(), cloud.settings, cloud.profiles,
            )()
        }

        /**
         * Returns the action without running it, so a test can launch it and watch busy while it
         * is still running.
         */
        fun refreshAction() = EpistemeDesktopAppRefreshAccount(
            busy, policy, DesktopBuildProfile(), cloud.auth, refreshed, state, cloud.settings, library.libraryProjector, shelfRecords,
            shelfRefs, AtomicReference(null), library.scope, fonts, database, cloud.profiles, message,
        )

        /**
         * Returns the status text shown to the user, which the tests compare word for word.
         */
        suspend fun sync() = runDesktopCloudSync(cloud, library, dirty, dirtySidecars)

        /**
         * single throws if the id matches no book or more than one.
         */
        fun book(id: String) = state.value.rawLibraryBooks.single { it.id == id }

        /**
         * The id, the file name and the folder name are all the content string. The file text is
         * "%PDF " plus that string, which later tests read back to prove the bytes came down.
         */
        fun addBook(content: String, page: Int): BookItem {
            val file = File(home, "books/$content/$content.pdf").apply { parentFile.mkdirs(); writeText("%PDF $content") }
            val book = BookItem(content, file.path, content, FileType.PDF, title = "Title $content", addedAt = 1L, lastPageIndex = page)
            // Goes through library.update rather than assigning state directly, as the app does.
            library.update(state.value.copy(rawLibraryBooks = state.value.rawLibraryBooks + book))
            return book
        }
    }

    /**
     * A minimal ink annotation on page 0; only its id matters to these tests.
     */
    private fun annotation(id: String) =
        SharedPdfAnnotation(id, 0, PdfAnnotationKind.INK, PdfInkTool.PEN, colorArgb = 0, createdAt = 1L)

    /**
     * The explicit modification time decides which side counts as newer when annotation files are
     * compared during sync.
     */
    private fun writeAnnotations(book: BookItem, time: Long, vararg ids: String) =
        desktopBookSidecarFile(book.path!!, "annotations").apply {
            writeText(SharedPdfAnnotationSerializer.encode(ids.map(::annotation)))
            setLastModified(time)
        }

    private fun annotationIds(book: BookItem) =
        SharedPdfAnnotationSerializer.decode(desktopBookSidecarFile(book.path!!, "annotations").readText()).map { it.id }

    @Test
    fun `sign-in takes the setup password, refuses another with a message, and shows no credits`() = runBlocking {
        val a = Profile("a")
        // A wrong password must leave no session.
        a.signIn("wrong")
        assertNull(a.cloud.auth.session.value)
        assertTrue(a.message.value!!.contains("wrong e-mail or password"))
        a.signIn()
        assertEquals("reader@example.org", a.cloud.auth.session.value!!.email)
        assertEquals(0L, a.cloud.profiles.profile.value!!.credits)
        assertFalse(a.busy.value)
        // A fresh Profile with the same name reads the same data folder, so the stored session
        // must still be there.
        assertNotNull(Profile("a").cloud.auth.session.value, "the session survives a restart")
    }

    @Test
    fun `refresh is busy while it runs and loads the credits, and sign-out forgets the session`() = runBlocking {
        val a = Profile("a")
        a.signIn()
        stub.setCredits("reader@example.org", 5)
        // runBlocking runs on a single thread, so the launched refresh only starts at the yield
        // below.
        val refresh = launch { a.refreshAction()() }
        // Lets the refresh run up to its first suspension, a pending stub call, while busy is
        // still true.
        yield()
        assertTrue(a.busy.value)
        refresh.join()
        assertFalse(a.busy.value)
        assertEquals(5L, a.cloud.profiles.profile.value!!.credits)
        assertEquals("Profile refreshed.", a.message.value)
        EpistemeDesktopAppSignOutAction(
            a.cloud.auth, a.cloud.profiles, a.refreshed, a.library.scope, mutableStateOf(emptyList()), DesktopGeminiCloudTtsAdapter(), null,
            a.policy, DesktopBuildProfile(), false, mutableStateOf(ReaderAiByokSettings()), a.state,
            a.cloud.settings, a.library.libraryProjector, a.shelfRecords, a.shelfRefs, AtomicReference(null), a.fonts, a.database, a.message,
        )()
        assertNull(a.cloud.auth.session.value)
        assertNull(a.cloud.profiles.profile.value)
        // After sign-out, a restart finds no stored session.
        assertNull(Profile("a").cloud.auth.session.value)
        assertEquals("Sign in to sync with the cloud.", a.sync())
    }

    @Test
    fun `a sync puts books, annotations, positions, shelves and fonts up, and a second data folder pulls them down`() = runBlocking {
        val a = Profile("a")
        val book = a.addBook("b1", page = 7)
        writeAnnotations(book, 1_000_000L, "x")
        a.shelfRecords.value = listOf(ShelfRecord("s1", "Favourites"))
        a.shelfRefs.value = listOf(BookShelfRef("s1", "b1"))
        val fontFile = File(a.home, "fonts/Serif/serif.ttf").apply { parentFile.mkdirs(); writeText("font") }
        a.fonts.value = listOf(CustomFontItem("Serif", listOf(fontFile.path)))
        a.signIn()
        // The first sync uploads 3 items. The second finds nothing changed and moves nothing.
        assertEquals("Synced: 3 up, 0 down.", a.sync())
        assertEquals("Synced: 0 up, 0 down.", a.sync(), "nothing changed, nothing moves")

        val b = Profile("b")
        val folder = File(dir, "shared").path
        // Profile b uses folder sync, so the book it pulls is written under this folder.
        b.cloud.settings.folder = folder
        b.state.value = b.state.value.copy(isFolderSyncEnabled = true)
        b.signIn()
        b.sync()
        val pulled = b.book("b1")
        assertEquals(7, pulled.lastPageIndex)
        assertEquals("%PDF b1", File(pulled.path!!).readText())
        assertTrue(pulled.path!!.startsWith(folder))
        assertEquals(listOf("x"), annotationIds(pulled))
        assertTrue(desktopBookSidecarFile(pulled.path!!, "book").isFile)
        assertEquals(a.shelfRecords.value, b.shelfRecords.value)
        assertEquals(a.shelfRefs.value, b.shelfRefs.value)
        assertEquals("font", File(b.fonts.value.single().filePaths.single()).readText())

        // Deleting in one data folder deletes in the cloud, and the other follows on its next sync;
        // a removed sync-folder book leaves the folder and its shelf, and stays removed.
        b.state.value = b.state.value.copy(selectedBookIds = setOf("b1"))
        // Waits for any work the two actions launch before the folder is checked.
        coroutineScope {
            // Removes the selected b1 from profile b only.
            removeSelectedBooks(
                b.state, this, mutableStateOf(emptyList()), mutableStateOf(null), mutableStateOf(emptySet()), mutableStateOf(emptyMap()),
                b.library.libraryProjector, b.shelfRecords, b.shelfRefs, AtomicReference(null), b.fonts, null, DesktopGeminiCloudTtsAdapter(),
                b.dirty, mutableStateOf(emptyMap()), b.dirtySidecars, b.cloud.auth, b.cloud.installation, b.policy, DesktopBuildProfile(),
                b.cloud.config, b.cloud.sync,
            )
            // Deletes the font in profile a, using a store rooted at a's own fonts folder.
            desktopDeleteCustomFontAction(
                DesktopCustomFontStore(File(a.home, "fonts")), a.fonts, a.state, mutableStateOf(emptyList()), ReaderEngine(),
                a.library.libraryProjector, a.shelfRecords, a.shelfRefs, AtomicReference(null), this, a.database, a.cloud.auth,
                a.cloud.installation, a.policy, DesktopBuildProfile(), a.cloud.config, a.cloud.sync,
            )(a.fonts.value.single())
        }
        assertEquals(emptyList<String>(), File(folder).list()!!.toList(), "the book file and its sidecars left the folder")
        // b syncs first and a second, so a sees the deletion b left in the cloud.
        b.sync()
        a.sync()
        assertTrue(b.state.value.rawLibraryBooks.isEmpty() && a.state.value.rawLibraryBooks.isEmpty())
        // The cloud keeps the book record but marks it deleted, so it is not pulled back down.
        assertTrue(remoteBook(b.cloud.firestore, b.cloud.credentials()!!, pulled)!!.deleted)
        assertEquals(emptyList<BookShelfRef>(), a.shelfRefs.value + b.shelfRefs.value)
        // b loses the font on its sync because a deleted it.
        assertTrue(b.fonts.value.isEmpty())
    }

    @Test
    fun `the newer annotation file wins either way, and deleted annotations stay deleted`() = runBlocking {
        val a = Profile("a")
        val bookA = a.addBook("b1", page = 0)
        writeAnnotations(bookA, 1_000_000L, "x", "y")
        a.signIn()
        a.sync()
        val b = Profile("b")
        val bookB = b.addBook("b1", page = 0)
        b.signIn()
        b.sync()
        // b had no local annotation file, so the cloud copy from a comes down.
        assertEquals(listOf("x", "y"), annotationIds(bookB), "no local file: the cloud's comes down")

        // b's file at 3,000,000 is newer than a's at 1,000,000 and goes up on b's sync.
        writeAnnotations(bookB, 3_000_000L, "x", "y", "z")
        b.sync()
        // Records y as deleted locally for a's copy of the book.
        DesktopCloudSidecarSync.recordAnnotationDeletions(bookA.path!!, "1", setOf("y"))
        // Fixes the deletion record's time instead of leaving it at the current time.
        desktopBookSidecarFile(bookA.path!!, "deleted-annotations").setLastModified(2_000_000L)
        // a's local file is at 1,000,000 and the cloud file is at 3,000,000. The cloud file wins
        // with x, y and z, and y is dropped because a recorded it as deleted, which leaves x and
        // z.
        a.sync()
        assertEquals(listOf("x", "z"), annotationIds(bookA), "newer cloud file wins, less what was deleted here")

        // a's file is now at 4,000,000, newer than the cloud's, so it goes up and b takes it on
        // its next sync.
        writeAnnotations(bookA, 4_000_000L, "x")
        a.sync()
        b.sync()
        assertEquals(listOf("x"), annotationIds(bookB), "newer local file wins and goes up")
    }

    @Test
    fun `books marked dirty go up with their new position once signed in`() = runBlocking {
        val a = Profile("a")
        val book = a.addBook("b1", page = 1)
        val moved = book.copy(lastPageIndex = 9)
        a.library.update(a.state.value.copy(rawLibraryBooks = listOf(moved)))
        a.dirty.value = setOf("b1")
        // Nothing is signed in yet, so nothing is sent.
        flushDesktopCloudDirtyBooks(a.cloud, a.library, a.dirty, a.dirtySidecars)
        assertEquals(setOf("b1"), a.dirty.value, "no credentials: the marks stay")
        a.signIn()
        flushDesktopCloudDirtyBooks(a.cloud, a.library, a.dirty, a.dirtySidecars)
        assertTrue(a.dirty.value.isEmpty())
        val credentials = a.cloud.credentials()!!
        assertEquals(9, remoteBook(a.cloud.firestore, credentials, moved)!!.lastPageIndex)
        // The book file is stored in the drive under "book-" plus the book id.
        assertNotNull(a.cloud.drive.download(credentials.driveAccessToken, "book-b1"))
    }

    @Test
    fun `folder sync adds the folder's books with metadata and writes their sidecars next to them`() = runBlocking {
        val folder = File(dir, "folder").apply { mkdirs() }
        // A minimal EPUB. The container points to book.opf, which holds the title and creator the
        // import reads.
        ZipOutputStream(File(folder, "Tale.epub").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("META-INF/container.xml"))
            zip.write("""<container><rootfiles><rootfile full-path="book.opf"/></rootfiles></container>""".toByteArray())
            zip.putNextEntry(ZipEntry("book.opf"))
            zip.write("""<package xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>A Tale</dc:title><dc:creator>Ann</dc:creator></package>""".toByteArray())
        }
        val a = Profile("a")
        a.cloud.settings.folder = folder.path
        a.state.value = a.state.value.copy(isFolderSyncEnabled = true)
        // Folder sync imports books without any sign-in.
        a.sync()
        val book = a.state.value.rawLibraryBooks.single()
        assertEquals(File(folder, "Tale.epub").path, book.path)
        assertEquals("A Tale" to "Ann", book.title to book.author)
        a.library.update(a.state.value.copy(rawLibraryBooks = listOf(book.copy(lastPageIndex = 3))))
        // This sync writes the "book" sidecar holding the new position 3.
        a.sync()
        assertTrue(desktopBookSidecarFile(book.path!!, "book").isFile)
        val b = Profile("b")
        // A second profile scans the same folder with no cloud. The sidecar alone has to supply
        // the id, metadata and position.
        syncDesktopFolder(folder.path, b.library)
        assertEquals(book.copy(lastPageIndex = 3), b.book(book.id), "the sidecar carries id, metadata and position")
    }
}
