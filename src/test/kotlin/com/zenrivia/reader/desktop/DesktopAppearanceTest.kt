/*
 * Tests that appearance settings take effect and survive a save and load of the library database:
 * seed colour, imported reader textures, custom themes, page layout and text settings, plus
 * dismissing the feature notice. Most tests change a setting through a handler or store and then
 * read it back from a fresh database.load().
 */
package com.zenrivia.reader.desktop

import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.reader.ReaderTextAlign
import java.io.File
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopAppearanceTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy, because JUnit injects the TempDir field only after the instance is built; the database
     * is created the first time a test body touches it.
     */
    private val database by lazy { DesktopLibraryDatabase(File(dir, "library.db")) }
    private val state = mutableStateOf(SharedReaderScreenState())

    /**
     * runBlocking supplies the handler's scope and does not return until anything the handler
     * launches has finished, so the saved state can be checked right after.
     */
    private fun changeSeedColor(color: Color?) = runBlocking {
        AppSeedColorChangedHandler(
            state, SharedLibraryStateProjector(), mutableStateOf(emptyList<ShelfRecord>()), mutableStateOf(emptyList<BookShelfRef>()),
            AtomicReference<Job?>(null), this, mutableStateOf(emptyList<CustomFontItem>()), database,
        )(color)
    }

    @Test
    fun `a seed colour recolours the app and is kept, and reset goes back to the default colours`() {
        val teal = Color(0xFF00796B)
        changeSeedColor(teal)
        assertEquals(teal.toArgb(), database.load().state.appSeedColorArgb)
        // The seeded scheme's primary colour should equal the seed itself.
        assertEquals(teal, desktopColorScheme(state.value.appSeedColorArgb).primary)
        changeSeedColor(null)
        assertNull(database.load().state.appSeedColorArgb)
        // A null seed falls back to the default light scheme.
        assertEquals(lightColorScheme().primary, desktopColorScheme(state.value.appSeedColorArgb).primary)
    }

    @Test
    fun `an imported texture is copied into the data folder, listed, applied and given as a data URI`() {
        val textures = DesktopReaderTextures(File(dir, "textures"))
        // The source file has an upper-case extension, yet the data URI below must report
        // image/png.
        val image = File(dir, "paper.PNG").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        val ids = mutableStateOf(emptyList<String>())
        // Returns new settings pointing at the imported texture, and adds its id to the list
        // state.
        val settings = EpistemeDesktopApp.importDesktopReaderTexture(ids, ReaderSettings(), image, textures)!!
        val id = settings.textureId!!
        assertEquals(listOf(id), ids.value)
        assertEquals(listOf(id), textures.ids())
        val uri = ReaderTextureDataUri(textures)(id)
        assertEquals("data:image/png;base64,", uri.substringBefore(",") + ",")
        // The URI's payload must be the file's exact bytes, in base64.
        assertArrayEquals(image.readBytes(), Base64.getDecoder().decode(uri.substringAfter(",")))
        // With no file chosen, import returns null and the id list stays as it was.
        assertNull(EpistemeDesktopApp.importDesktopReaderTexture(ids, settings, null, textures))
        assertEquals(listOf(id), ids.value)
    }

    @Test
    fun `a custom theme reaches the reader settings and both are kept`() {
        val store = DesktopReaderThemeStore(File(dir, "reader-themes.json"))
        val mint = ThemeDefinition("Mint", 0xFFE3F2E1.toInt(), 0xFF1A3D5C.toInt())
        store.save(listOf(mint))
        assertEquals(listOf(mint), store.load())
        // withTheme applies the theme's name and colours but keeps the existing texture.
        val settings = ReaderSettings(textureId = "paper.png").withTheme(store.load().single())
        assertEquals(ReaderSettings(themeName = "Mint", backgroundArgb = mint.backgroundArgb, textArgb = mint.textArgb, textureId = "paper.png"), settings)
        // Saved with empty shelf, reference and font lists; only the reader settings are checked.
        database.save(SharedReaderScreenState(readerSettings = settings), emptyList(), emptyList(), emptyList())
        assertEquals(settings, database.load().state.readerSettings)
    }

    @Test
    fun `the page layout and text size settings are kept`() {
        val settings = ReaderSettings(
            pdfTwoPageSpread = true, pdfVerticalPageGapVisible = false, pdfPageNumberOverlayVisible = true,
            fontSize = 24f, textAlign = ReaderTextAlign.JUSTIFY, pageWidth = 600,
        )
        database.save(SharedReaderScreenState(readerSettings = settings), emptyList(), emptyList(), emptyList())
        assertEquals(settings, database.load().state.readerSettings)
    }

    @Test
    fun `dismissing the feature notice hides it`() {
        val notice = mutableStateOf<DesktopFeatureNoticeState?>(DesktopFeatureNoticeState("Imported 1 book(s)."))
        // Invoking the ref clears the notice state to null.
        DismissDesktopFeatureNoticeRef(notice)()
        assertNull(notice.value)
    }
}
