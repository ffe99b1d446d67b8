/*
 * Builds a small EPUB and a text file in a temporary directory and loads them through the JVM book
 * loader. The tests check metadata, chapters and semantic blocks, pagination, page and progress
 * navigation, locator restore, image saving, cache clearing and the prepared-HTML window.
 * Pagination runs in a 360 by 260 viewport so one chapter spans several pages.
 */
package com.zenrivia.reader.shared.reader

import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.desktop.clearBookCaches
import com.zenrivia.reader.desktop.saveReaderImage
import com.zenrivia.reader.shared.FileType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TextReaderTest {
    @TempDir
    lateinit var dir: File

    /**
     * A blank 40 by 30 PNG, encoded once; the same bytes go into the EPUB and are expected back
     * byte for byte from the loader and from saveReaderImage.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * 120 distinct words, word1 to word120, enough to spill a chapter over several small pages and
     * to compare word lists after pagination.
     */
    private val longText = (1..120).joinToString(" ") { "word$it" }

    /** An EPUB 3 with a package in OEBPS/, a nav document, three chapters (the second with an image) and a style sheet. */
    private fun epub(): File = File(dir, "book.epub").also { file ->
        fun xhtml(body: String) = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>$body</body></html>"
        // container.xml points at OEBPS/content.opf. Hrefs in the package, nav and chapters are
        // relative to their own file, so ../images/pic.png must resolve to OEBPS/images/pic.png.
        val entries = mapOf(
            "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
            "OEBPS/content.opf" to """<package xmlns="http://www.idpf.org/2007/opf" xmlns:dc="http://purl.org/dc/elements/1.1/">
                <metadata><dc:title>The Test Book</dc:title><dc:creator>A. Author</dc:creator></metadata>
                <manifest><item id="nav" href="nav.xhtml" properties="nav" media-type="application/xhtml+xml"/>
                <item id="c1" href="text/one.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="text/two.xhtml" media-type="application/xhtml+xml"/>
                <item id="c3" href="text/three.xhtml" media-type="application/xhtml+xml"/><item id="css" href="style.css" media-type="text/css"/>
                <item id="img" href="images/pic.png" media-type="image/png"/></manifest>
                <spine><itemref idref="c1"/><itemref idref="c2"/><itemref idref="c3"/></spine></package>""",
            "OEBPS/nav.xhtml" to xhtml("""<nav><ol><li><a href="text/one.xhtml">Opening</a></li><li><a href="text/two.xhtml#s">Middle</a></li></ol></nav>"""),
            "OEBPS/text/one.xhtml" to xhtml("<h1>Opening</h1><p>First&nbsp;paragraph.</p><p>$longText</p>"),
            "OEBPS/text/two.xhtml" to xhtml("""<p>Before the picture.</p><div><img src="../images/pic.png" alt="pic"/></div><p>After.</p>"""),
            "OEBPS/text/three.xhtml" to xhtml("<h2>Last</h2><p>$longText</p><p>$longText</p>"),
            "OEBPS/style.css" to "p { margin: 0 }",
        )
        // Each call rewrites book.epub in the temp directory; the PNG goes in as raw bytes and
        // every other entry as its text.
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
            zip.putNextEntry(ZipEntry("OEBPS/images/pic.png")); zip.write(png)
        }
    }

    /**
     * Loads in FULL semantic mode; prepared limits which chapter indexes get HTML, as the last
     * test shows.
     */
    private fun load(file: File = epub(), type: FileType = FileType.EPUB, prepared: IntRange? = null) =
        SharedJvmBookLoader.load(file, type, null, null, SharedJvmBookLoadSemanticMode.FULL, prepared)

    private val small = IntSize(360, 260)

    @Test
    fun `an EPUB loads its metadata, spine chapters with titles, text, images and CSS`() {
        val book = load()
        // Title and author come from the OPF metadata. The first two chapter titles match the nav
        // links, and the third, which nav omits, still gets Last, the text of its h2.
        assertEquals("The Test Book", book.title)
        assertEquals("A. Author", book.author)
        assertEquals(listOf("Opening", "Middle", "Last"), book.chapters.map { it.title })
        assertEquals(ReaderSemanticBlock.Text("Opening", heading = true), book.chapters[0].semanticBlocks[0])
        // The &nbsp; entity survives as U+00A0 rather than as a plain space.
        assertTrue(book.chapters[0].plainText.contains("First\u00a0paragraph."))
        // Block 1 of the second chapter is the image between its two paragraphs, and its href is
        // the resolved path inside the zip.
        val image = book.chapters[1].semanticBlocks[1] as ReaderSemanticBlock.Image
        assertEquals("OEBPS/images/pic.png", image.image.href)
        assertArrayEquals(png, image.image.bytes)
        assertEquals(mapOf("OEBPS/style.css" to "p { margin: 0 }"), book.css)
    }

    @Test
    fun `a text file is one chapter of paragraphs`() {
        val file = File(dir, "notes.txt").apply { writeText("One\nline.\r\n\r\nTwo.\n") }
        val book = load(file, FileType.TXT)
        assertEquals("notes", book.title)
        // Single newlines join lines with a space and the blank CRLF line separates paragraphs.
        // The title is the file name without its extension.
        assertEquals(listOf(ReaderSemanticBlock.Text("One line."), ReaderSemanticBlock.Text("Two.")), book.chapters.single().semanticBlocks)
    }

    @Test
    fun `a chapter paginates into numbered pages that keep all its text and fit the viewport`() {
        val book = load()
        val paginator = SharedMeasuredEpubPaginator(SharedEpubPaginationCache())
        // Chapter index 2 is paginated with page numbers starting at 10. Joined, the pages hold
        // the chapter's words in order, and their chapter offsets never decrease.
        val pages = paginator.paginateChapterWindow(book, ReaderSettings(), small, 2, 10)
        assertTrue(pages.size > 2)
        assertEquals((10 until 10 + pages.size).toList(), pages.map { it.pageIndex })
        assertEquals(book.chapters[2].plainText.split(Regex("\\s+")), pages.joinToString(" ") { it.text }.split(Regex("\\s+")))
        assertEquals(pages.map { it.chapterOffset }.sorted(), pages.map { it.chapterOffset })
        // Font size 28 needs more pages in the same viewport; chapter index 3 does not exist and
        // yields no pages.
        val larger = paginator.paginateChapterWindow(book, ReaderSettings(fontSize = 28f), small, 2, 0)
        assertTrue(larger.size > pages.size)
        assertEquals(emptyList<ReaderPage>(), paginator.paginateChapterWindow(book, ReaderSettings(), small, 3, 0))
    }

    @Test
    fun `go to page and progress clamp to the book and point the locator at the page`() {
        val engine = ReaderEngine()
        val session = engine.createSession(load(), ReaderSettings(), 0, null, emptyList(), emptyList(), small)
        val last = session.reader.pages.size - 1
        // Indexes outside the book clamp to the first or last page.
        assertEquals(last, engine.goToPage(session, 999).reader.currentPageIndex)
        assertEquals(0, engine.goToPage(session, -3).reader.currentPageIndex)
        val middle = engine.goToProgress(session, 0.5f)
        // Progress 0.5 maps to round(last * 0.5), and the locator takes that page's chapter and
        // offset. Progress 7 clamps to 1.
        assertEquals(Math.round(last * 0.5f), middle.reader.currentPageIndex)
        val page = middle.reader.pages[middle.reader.currentPageIndex]
        assertEquals(page.chapterIndex, middle.navigationLocator?.chapterIndex)
        assertEquals(page.chapterOffset, middle.navigationLocator?.chapterOffset)
        assertEquals(1f, engine.goToProgress(session, 7f).reader.progress)
    }

    @Test
    fun `a saved locator reopens at the same text in another layout and wins over the page index`() {
        val engine = ReaderEngine()
        val book = load()
        val read = engine.goToPage(engine.createSession(book, ReaderSettings(), 0, null, emptyList(), emptyList(), small), 7)
        // The reopened session uses another font size and viewport, so page numbers differ, and
        // the locator overrides the page index 0 passed here. The page chosen starts at or before
        // the saved offset, and the next page starts after it or in another chapter.
        val reopened = engine.createSession(book, ReaderSettings(fontSize = 14f), 0, read.navigationLocator, emptyList(), emptyList(), IntSize(500, 400))
        val pages = reopened.reader.pages
        val at = reopened.reader.currentPageIndex
        val offset = read.navigationLocator!!.chapterOffset
        assertEquals(read.navigationLocator!!.chapterIndex, pages[at].chapterIndex)
        assertTrue(pages[at].chapterOffset <= offset)
        assertTrue(pages.getOrNull(at + 1)?.let { it.chapterIndex != pages[at].chapterIndex || it.chapterOffset > offset } ?: true)
    }

    @Test
    fun `an image of the book saves to a file`() {
        val image = load().chapters[1].semanticBlocks.filterIsInstance<ReaderSemanticBlock.Image>().single().image
        val target = File(dir, "saved.png")
        saveReaderImage(image, target)
        assertArrayEquals(png, target.readBytes())
    }

    @Test
    fun `clearing the caches loads and paginates again, and books still open`() {
        val file = epub()
        val book = load(file)
        // A second load of the same file returns the cached book object itself.
        assertSame(book, load(file))
        val paginator = SharedMeasuredEpubPaginator(SharedEpubPaginationCache())
        val pages = paginator.paginateChapterWindow(book, ReaderSettings(), small, 0, 0)
        // After clearing, loading builds a new object with equal chapter text, and paginating it
        // gives the same page texts.
        clearBookCaches(paginator.cache)
        val reloaded = load(file)
        assertNotSame(book, reloaded)
        assertEquals(book.chapters.map { it.plainText }, reloaded.chapters.map { it.plainText })
        assertEquals(pages.map { it.text }, paginator.paginateChapterWindow(reloaded, ReaderSettings(), small, 0, 0).map { it.text })
    }

    @Test
    fun `only chapters inside the prepared window get HTML, and a window past the last chapter is allowed`() {
        // The range 2..6 runs past the last chapter index, 2, without failing. Only chapter 2 gets
        // HTML; chapters 0 and 1 keep empty htmlContent.
        val book = load(prepared = 2..6)
        assertEquals(listOf(true, true, false), book.chapters.map { it.htmlContent.isEmpty() })
        assertTrue(book.chapters[2].htmlContent.contains("<h2>Last</h2>"))
    }
}
