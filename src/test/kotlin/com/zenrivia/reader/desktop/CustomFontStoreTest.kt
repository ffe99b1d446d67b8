package com.zenrivia.reader.desktop

import androidx.compose.ui.text.font.FontFamily
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.stubs.FontServiceStub
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CustomFontStoreTest {
    @TempDir
    lateinit var dir: File
    private val stub by lazy { FontServiceStub(File(dir, "served").apply { mkdirs() }) }

    private fun store() = DesktopCustomFontStore(File(dir, "fonts"), stub.url)

    @AfterEach
    fun stop() = stub.stop()

    @Test
    fun `a served family is downloaded to disk, listed and kept across a reload`() {
        val font = downloadGoogleFontResult(store(), " DejaVu Sans ").getOrThrow()
        assertEquals("DejaVu Sans", font.displayName)
        assertTrue(File(font.filePaths.single()).readBytes().contentEquals(File(dir, "served/DejaVu Sans/DejaVuSans.ttf").readBytes()))
        assertEquals(listOf(font), store().loadFonts())
    }

    @Test
    fun `an unknown family fails and leaves nothing behind`() {
        val result = store().downloadGoogleFont("No Such Family")
        assertTrue(result.exceptionOrNull()!!.message!!.contains("not found"))
        assertEquals(emptyList<CustomFontItem>(), store().loadFonts())
    }

    @Test
    fun `a deleted family is gone from the list and from disk, and a reader using it falls back to the default`() {
        val font = store().downloadGoogleFont("DejaVu Sans").getOrThrow()
        assertNotEquals(FontFamily.Default, customFontFamily(store().loadFonts(), font.displayName))
        store().deleteFont(font)
        assertEquals(emptyList<CustomFontItem>(), store().loadFonts())
        assertFalse(File(font.filePaths.single()).exists())
        assertEquals(FontFamily.Default, customFontFamily(store().loadFonts(), font.displayName))
    }

    @Test
    fun `a second download of a family replaces the first`() {
        val store = store()
        store.downloadGoogleFont("DejaVu Sans").getOrThrow()
        store.downloadGoogleFont("DejaVu Sans").getOrThrow()
        assertEquals(1, store.loadFonts().size)
    }

    @Test
    fun `fonts sort by name ignoring case`() {
        val names = listOf("b", "C", "a").map(::CustomFontItem).sortedWith(downloadGoogleFontDisplayNameComparator())
        assertEquals(listOf("a", "b", "C"), names.map { it.displayName })
    }
}
