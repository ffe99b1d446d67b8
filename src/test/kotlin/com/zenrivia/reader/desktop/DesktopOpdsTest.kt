package com.zenrivia.reader.desktop

import androidx.compose.runtime.mutableStateOf
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.opds.OpdsCatalog
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import com.zenrivia.reader.shared.opds.SharedOpdsStreamUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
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

/** The catalog jobs against the stub OPDS server (stubs/OpdsStubServer.java) serving three tiny books, two a page. */
class DesktopOpdsTest {
    private val policy = SharedFeaturePolicy(externalLookup = false, openUrl = {})
    private val controller = SharedOpdsController()
    private val opdsState = mutableStateOf(SharedOpdsScreenState())

    private fun run(job: CoroutineScope.() -> Unit): SharedOpdsScreenState {
        runBlocking { job() }
        return opdsState.value
    }

    private fun open(url: String = catalogUrl) =
        run { OpenOpdsCatalogAction(policy, this, controller, opdsState)(OpdsCatalog("stub", "Stub", url)) }

    private fun titles() = opdsState.value.entries.map { it.title }

    @Test
    fun opensTheCatalogsNavigationFeed() {
        open()
        assertEquals(listOf("All books", "Comics", "EPUB", "PDF"), titles())
        assertFalse(opdsState.value.isLoading)
    }

    @Test
    fun browsesIntoASubFeedAndBack() {
        open()
        run { openOpdsFeedUrl(policy, this, controller, opdsState, opdsState.value.entries.last().navigationUrl!!) }
        assertEquals(listOf("Moby Dick"), titles())
        assertTrue(opdsState.value.canGoBack)
        run { navigateOpdsBack(this, controller, opdsState) }
        assertEquals("All books", titles().first())
        assertFalse(opdsState.value.canGoBack)
    }

    @Test
    fun searchesByATitleWordThroughTheOpenSearchDescription() {
        open()
        run { searchOpds(policy, this, controller, opdsState, "moby") }
        assertEquals(listOf("Moby Dick"), titles())
    }

    @Test
    fun loadsTheNextPageOfALongFeed() {
        open()
        run { openOpdsFeedUrl(policy, this, controller, opdsState, opdsState.value.entries.first().navigationUrl!!) }
        assertEquals(2, titles().size)
        run { loadNextOpdsPage(policy, this, controller, opdsState) }
        assertEquals(listOf("Alice", "Comic One", "Moby Dick"), titles())
        assertNull(opdsState.value.nextPageUrl)
    }

    @Test
    fun downloadsAnAcquisitionWithProgress() {
        open()
        run { searchOpds(policy, this, controller, opdsState, "moby") }
        val target = File(books, "download.tmp").apply { deleteOnExit() }
        val progress = mutableListOf<Float?>()
        runBlocking { controller.download(opdsState.value.entries.single().acquisitions.single(), target) { progress += it } }
        assertArrayEquals(File(books, "Moby_Dick.pdf").readBytes(), target.readBytes())
        assertEquals(1f, progress.last())
    }

    @Test
    fun streamsAComicsPagesWithoutImportingIt() {
        open()
        run { openOpdsFeedUrl(policy, this, controller, opdsState, opdsState.value.entries[1].navigationUrl!!) }
        val entry = opdsState.value.entries.single()
        val stream = SharedOpdsStreamUri("stub", entry.streamUrlTemplate!!, entry.streamPageCount!!)
        val document = DesktopPdfium.loadOpdsStream(stream.toString(), entry.title, stream, opdsState.value.catalog)
        assertEquals(2, document.pageCount)
        assertEquals(0xFF0000FF.toInt(), document.source.render(1, 2, 3).getRGB(0, 0))
    }

    @Test
    fun anUnreachableCatalogShowsAnError() {
        val port = ServerSocket(0).use { it.localPort }
        open("http://127.0.0.1:$port/opds")
        assertNotNull(opdsState.value.error)
        assertFalse(opdsState.value.isLoading)
    }

    companion object {
        private lateinit var server: Process
        private lateinit var books: File
        private lateinit var catalogUrl: String

        @JvmStatic
        @BeforeAll
        fun startStub() {
            books = Files.createTempDirectory("opds-books").toFile()
            File(books, "Moby_Dick.pdf").writeText("%PDF-1.4 tiny")
            File(books, "Alice.epub").writeText("epub")
            ZipOutputStream(File(books, "Comic_One.cbz").outputStream()).use { zip ->
                listOf(0xFF0000, 0x0000FF).forEachIndexed { index, rgb ->
                    zip.putNextEntry(ZipEntry("0$index.png"))
                    ImageIO.write(BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }, "png", zip)
                }
            }
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "stubs/OpdsStubServer.java", "--port", "0", "--page-size", "2", books.path).start()
            catalogUrl = server.inputStream.bufferedReader().readLine().substringAfter(" at ")
        }

        @JvmStatic
        @AfterAll
        fun stopStub() {
            server.destroy()
            books.deleteRecursively()
        }
    }
}
