/*
 * Tests the main window's font download and delete actions end to end, against a local
 * font-service stub that serves families from a temporary folder. Each check looks at four things:
 * the in-memory font list, the reader state, the files on disk, and what a fresh database on the
 * same file loads. The stub, store and database are lazy because JUnit injects `dir` only after
 * the test instance is built, so reading it during construction would fail. Every helper runs its
 * action inside `runBlocking`, so any work the action launches in that scope has finished before
 * the assertions run.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontFamily
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.toFontFamily
import com.zenrivia.reader.stubs.FontServiceStub
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Font downloads and deletions as the main window runs them: its actions, against the font-service stand-in. */
class DesktopCustomFontsTest {
    /**
     * JUnit gives each test a fresh temporary folder, so font files and the database never carry
     * over between tests.
     */
    @TempDir
    lateinit var dir: File
    /**
     * The first test compares the downloaded bytes with a file under this "served" folder, so the
     * stub's families live here.
     */
    private val stub by lazy { FontServiceStub(File(dir, "served").apply { mkdirs() }) }
    /**
     * Downloaded font files go under "fonts", apart from the served copies, so a byte comparison
     * between the two locations is meaningful.
     */
    private val store by lazy { DesktopCustomFontStore(File(dir, "fonts"), stub.url) }
    private val database by lazy { DesktopLibraryDatabase(File(dir, "library.db")) }
    private val state = mutableStateOf(SharedReaderScreenState())
    private val customFonts = mutableStateOf(emptyList<CustomFontItem>())
    /**
     * Matches the named form used elsewhere: external lookup off and a no-op URL opener.
     */
    private val policy = SharedFeaturePolicy(false) {}

    /**
     * Stopping the stub after each test also forces its lazy creation if a test never touched it.
     */
    @AfterEach
    fun stop() = stub.stop()

    /**
     * Builds the download action with throwaway holders for every piece of state these tests never
     * inspect, then calls it with the family name and a completion callback. The callback sets the
     * flag, so the result is true for "DejaVu Sans" and false for an unknown family.
     */
    private fun download(name: String): Boolean {
        var downloaded = false
        runBlocking {
            desktopDownloadGoogleFontAction(
                policy, this, state, SharedLibraryStateProjector(), mutableStateOf(emptyList()), mutableStateOf(emptyList()), AtomicReference<Job?>(),
                customFonts, database, store, mutableStateOf(null), mutableStateOf(false), DesktopFirebaseAuthRepository(), DesktopInstallationIdStore(),
                DesktopBuildProfile(), DesktopCloudConfig(), DesktopCloudSync(), mutableStateOf(emptyList()), mutableStateOf(emptyMap()),
                mutableStateOf(emptySet()), mutableStateOf(emptyMap()), mutableStateOf(emptySet()), mutableStateOf(null),
            )(name) { downloaded = true }
        }
        return downloaded
    }

    /**
     * Deletion gets its own store, state and database, the same instances the download used, so
     * its effect on disk and in the saved library can be checked.
     */
    private fun delete(font: CustomFontItem) = runBlocking {
        desktopDeleteCustomFontAction(
            store, customFonts, state, mutableStateOf(emptyList()), com.zenrivia.reader.shared.reader.ReaderEngine(), SharedLibraryStateProjector(),
            mutableStateOf(emptyList()), mutableStateOf(emptyList()), AtomicReference<Job?>(), this, database, DesktopFirebaseAuthRepository(),
            DesktopInstallationIdStore(), policy, DesktopBuildProfile(), DesktopCloudConfig(), DesktopCloudSync(),
        )(font)
    }

    @Test
    fun `a served family is downloaded to disk, listed and kept across a restart`() {
        // The padded name still resolves, and the listed display name comes back trimmed.
        assertTrue(download(" DejaVu Sans "))
        val font = customFonts.value.single()
        assertEquals("DejaVu Sans", font.displayName)
        assertTrue(File(font.filePaths.single()).readBytes().contentEquals(File(dir, "served/DejaVu Sans/DejaVuSans.ttf").readBytes()))
        // A new database object on the same file proves the font list was written, not only held
        // in memory.
        assertEquals(listOf(font), DesktopLibraryDatabase(database.file).load().customFonts)
    }

    @Test
    fun `an unknown family leaves an error and no font`() {
        assertFalse(download("No Such Family"))
        // A failed lookup leaves a message containing "not found" and adds no font.
        assertTrue(state.value.fontDownloadError!!.contains("not found"))
        assertEquals(emptyList<CustomFontItem>(), customFonts.value)
        // A later successful download clears the earlier error.
        assertTrue(download("DejaVu Sans"))
        assertNull(state.value.fontDownloadError)
    }

    @Test
    fun `a deleted font is gone from the list and disk, and reading falls back to the default`() {
        download("DejaVu Sans")
        val font = customFonts.value.single()
        state.value = state.value.copy(readerSettings = state.value.readerSettings.copy(customFont = font))
        // Saves and reloads with the font selected, so the deletion below starts from a persisted
        // selection.
        assertEquals(font, DesktopLibraryDatabase(database.file).apply { save(state.value, emptyList(), emptyList(), customFonts.value) }.load().state.readerSettings.customFont)
        assertNotEquals(FontFamily.Default, font.toFontFamily())
        delete(font)
        assertEquals(emptyList<CustomFontItem>(), DesktopLibraryDatabase(database.file).load().customFonts)
        assertFalse(File(font.filePaths.single()).exists())
        assertNull(state.value.readerSettings.customFont)
        assertEquals(FontFamily.Default, font.toFontFamily())
    }

    @Test
    fun `a family downloaded again keeps one entry, and fonts sort by name ignoring case`() {
        download("DejaVu Sans")
        download("DejaVu Sans")
        assertEquals(1, customFonts.value.size)
        // With a case-insensitive comparator, "b", "C", "a" sorts to a, b, C. A plain code-point
        // sort would put "C" first, because upper-case letters come before lower-case ones.
        val names = listOf("b", "C", "a").map(::CustomFontItem).sortedWith(downloadGoogleFontDisplayNameComparator())
        assertEquals(listOf("a", "b", "C"), names.map { it.displayName })
    }
}
