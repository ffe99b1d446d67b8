/*
 * Exercises the desktop document engine end to end: loading, rendering, hit testing and selection,
 * links, search, embedded annotations, saving copies, HTML reflow, printing, and the PPTX and CBZ
 * loaders. pdf() builds a two-page Letter PDF with one Helvetica 24 line and a small black image
 * per page, plus a web link, a page link and a note on page 0. Each test opens its own document
 * and closes it through the local use helper. Offsets are top-down in points, so a PDF y becomes
 * 792 − y.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.FileType
import com.zenrivia.reader.shared.SaveMode
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfRichPageLayout
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Printable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** The engine on documents made here: a two-page PDF (text, a web link, a page link, a note), a PPTX and a CBZ. */
class DesktopPdfiumTest {
    @TempDir
    lateinit var dir: File
    private val letter = IntSize(612, 792)

    private fun pdf(): File = File(dir, "book.pdf").also { file ->
        PDDocument().use { doc ->
            val pages = listOf("Hello PDF world", "Second page").map { line ->
                PDPage(PDRectangle.LETTER).also { page ->
                    doc.addPage(page)
                    PDPageContentStream(doc, page).use {
                        it.beginText()
                        it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                        it.newLineAtOffset(72f, 700f)
                        it.showText(line)
                        it.endText()
                        // An 8 × 8 black image drawn at 20 × 20 points; reflow is expected to emit
                        // it as a data-URI img after the page's text.
                        it.drawImage(LosslessFactory.createFromImage(doc, BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)), 300f, 400f, 20f, 20f)
                    }
                }
            }
            // Web link covering PDF y 600–620, which is 172–192 from the top.
            pages[0].annotations.add(PDAnnotationLink().apply {
                rectangle = PDRectangle(72f, 600f, 128f, 20f)
                action = PDActionURI().apply { uri = "https://example.org/" }
            })
            // Page link covering PDF y 500–520, which is 272–292 from the top, pointing to the
            // second page.
            pages[0].annotations.add(PDAnnotationLink().apply {
                rectangle = PDRectangle(72f, 500f, 128f, 20f)
                action = PDActionGoTo().apply { destination = PDPageFitDestination().apply { page = pages[1] } }
            })
            // The only annotation that is not a link; embeddedAnnotations is expected to report it
            // alone.
            pages[0].annotations.add(PDAnnotationText().apply {
                rectangle = PDRectangle(400f, 700f, 20f, 20f)
                contents = "Note here"
            })
            doc.save(file)
        }
    }

    private fun book() = DesktopPdfium.load(pdf(), password = null, trustedLocal = true)

    @Test
    fun loadsPageCountSizesAndTitle() = book().use { doc ->
        assertEquals(2, doc.pageCount)
        assertEquals(DesktopPdfPageSize(612f, 792f), doc.pageSizes[0])
        // No title is set in the PDF, and the expected title is the file name without .pdf.
        assertEquals("book", doc.title)
    }

    @Test
    fun rendersAtTheScaleWithTheText() = book().use { doc ->
        val render = DesktopPdfium.renderPage(doc, 0, 1.5f)
        // 612 × 1.5 = 918 and 792 × 1.5 = 1188.
        assertEquals(918 to 1188, render.width to render.height)
        val image = render.image.toAwtImage()
        // The first baseline, 792 − 700 = 92 points down, is at 138 px at 1.5×, the bottom of the
        // y window; x = 72 × 1.5 = 108 lies inside the x window. A hit needs alpha above 128 and a
        // low blue channel.
        val darkInH = (105..135).any { x -> (112..138).any { y -> image.getRGB(x, y).let { it ushr 24 > 128 && it and 0xFF < 128 } } }
        assertTrue(darkInH, "the H of the first line is drawn")
        assertEquals(0, image.getRGB(5, 5) ushr 24, "blank paper is left transparent for the theme")
    }

    @Test
    fun hitsWordsAndSelectsRanges() = book().use { doc ->
        assertEquals(0, doc.charHitAt(0, Offset(78f, 84f), letter)?.index)
        assertEquals("Hello", doc.wordSelectionAt(0, Offset(78f, 84f), letter)?.text)
        // Indexes 0 to 8 inclusive are the nine characters of "Hello PDF", all on one line.
        val selection = doc.selectionBetweenIndexes(0, 8, 0, letter, includeGlyphBounds = true)!!
        assertEquals("Hello PDF", selection.text)
        assertEquals(1, selection.lineBounds.size)
        val line = selection.lineBounds.single()
        // 72 / 612 ≈ 0.118 sets the left range; the top lies a cap height above the baseline at 92
        // / 792 ≈ 0.116.
        assertTrue(line.left in 0.1f..0.13f && line.top in 0.08f..0.11f && line.bottom < 0.13f, "line box $line")
        // Pressing at the box's top-left corner, in canvas pixels, grabs the start handle.
        assertEquals(DesktopPdfSelectionHandle.START, selection.handleAt(Offset(line.left * 612, line.top * 792), letter))
        // Characters 0–4 of "Hello" give one rectangle each, all inside the line box up to a small
        // float margin.
        val rects = DesktopPdfium.textRectsForRange(doc, 0, 0, 4, 612, 792).map { it.toPdfPageBounds() }
        assertEquals(5, rects.size)
        assertTrue(rects.all { it.left >= line.left && it.right <= line.right + 0.001f })
    }

    @Test
    fun followsWebAndPageLinks() = book().use { doc ->
        assertEquals(DesktopPdfLinkTarget(uri = "https://example.org/"), linkAt(doc, 0, Offset(100f, 182f), letter))
        assertEquals(DesktopPdfLinkTarget(destPageIndex = 1), linkAt(doc, 0, Offset(100f, 282f), letter))
        assertEquals(null, linkAt(doc, 0, Offset(300f, 400f), letter))
    }

    @Test
    fun searchesEveryPage() = book().use { doc ->
        assertEquals(listOf(1 to 7), DesktopPdfium.search(doc, "PAGE").map { it.pageIndex to it.matchIndex })
    }

    @Test
    fun readsTheFilesOwnAnnotations() = book().use { doc ->
        val note = doc.embeddedAnnotations.single()
        assertEquals(listOf("Text", "Note here", 0), listOf(note.subtype, note.contents, note.pageIndex))
    }

    @Test
    fun savesOriginalAndAnnotatedCopies() = book().use { doc ->
        val original = File(dir, "original.pdf")
        // ORIGINAL mode is expected to copy the source bytes unchanged.
        saveDesktopPdfCopy(doc, original, SaveMode.ORIGINAL, emptyList(), emptyList())
        assertTrue(original.readBytes().contentEquals(File(doc.path).readBytes()))
        val highlight = SharedPdfAnnotation(
            id = "h", pageIndex = 0, kind = PdfAnnotationKind.HIGHLIGHT, tool = PdfInkTool.HIGHLIGHTER,
            bounds = listOf(PdfPageBounds(0.1f, 0.09f, 0.3f, 0.12f)), text = "Hello", colorArgb = 0x80FFEB3B.toInt(), createdAt = 0,
        )
        val annotated = File(dir, "annotated.pdf")
        // ANNOTATED mode is expected to write the highlight as a Highlight annotation on page 0
        // and the typed rich text as a Text annotation on page 1.
        saveDesktopPdfCopy(doc, annotated, SaveMode.ANNOTATED, listOf(highlight), listOf(SharedPdfRichPageLayout(1, 0, 5, "Typed")))
        DesktopPdfium.load(annotated, null, trustedLocal = true).use { copy ->
            val found = copy.embeddedAnnotations.map { Triple(it.pageIndex, it.subtype, it.contents) }
            assertTrue(Triple(0, "Highlight", "Hello") in found && Triple(1, "Text", "Typed") in found, "$found")
            // The written highlight reads back within 0.01 of its normalized left and top.
            val bounds = copy.embeddedAnnotations.first { it.subtype == "Highlight" }.bounds
            assertEquals(0.1f, bounds.left, 0.01f)
            assertEquals(0.09f, bounds.top, 0.01f)
        }
    }

    @Test
    fun reflowsTheTextIntoHtml() = book().use { doc ->
        val html = File(dir, "book.html")
        val done = mutableListOf<Int>()
        // Starts at page 1 and reports progress once per page, 1 then 2.
        assertTrue(DesktopPdfReflowGenerator.generateHtmlFile(doc, html, startPage = 1) { done.add(it) })
        assertEquals(listOf(1, 2), done)
        // Page 1's paragraph is followed by its image as a PNG data URI, and then the section
        // closes.
        assertTrue(Regex("<p>Hello PDF world</p>\n<img src=\"data:image/png;base64,[^\"]+\" alt=\"\">\n</section>").containsMatchIn(html.readText()))
        assertTrue("<p>Second page</p>" in html.readText())
    }

    @Test
    fun reflowKeepsAParagraphsLinesInOneParagraphAHeadingApartAndAComicPageAsItsPicture() {
        val file = File(dir, "paragraphs.pdf")
        PDDocument().use { doc ->
            PDPageContentStream(doc, PDPage(PDRectangle.LETTER).also(doc::addPage)).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN), 12f)
                it.setLeading(14f)
                it.newLineAtOffset(72f, 700f)
                // Times 12 with 14 pt leading: three wrapped lines, an empty line that doubles the
                // gap, then a new sentence.
                listOf("Rivers and roads that come", "across our maps are drawn", "in one colour.", "", "Next one.").forEach { line -> it.showText(line); it.newLine() }
                it.endText()
            }
            PDPageContentStream(doc, PDPage(PDRectangle.LETTER).also(doc::addPage)).use {
                val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
                listOf(720f to "Heron pictures", 690f to "Herons wait in the", 676f to "shallow water for", 662f to "fish to pass.", 370f to "A heron.").forEach { (y, line) ->
                    it.beginText()
                    it.setFont(font, if (y == 720f) 20f else 12f)
                    it.newLineAtOffset(72f, y)
                    it.showText(line)
                    it.endText()
                }
                // Image spanning PDF y 400–600, between the body lines and the caption.
                it.drawImage(LosslessFactory.createFromImage(doc, BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)), 72f, 400f, 200f, 200f)
            }
            doc.save(file)
        }
        val comic = File(dir, "comic.cbz")
        // A one-image CBZ, to check that a comic page reflows as just its picture.
        ZipOutputStream(comic.outputStream()).use { ImageIO.write(BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", it.apply { putNextEntry(ZipEntry("1.png")) }) }
        val html = File(dir, "reflow.html")
        // The same html file is reused: the PDF reflow is checked first, then overwritten by the
        // comic's.
        DesktopPdfium.load(file, null, trustedLocal = true).use { DesktopPdfReflowGenerator.generateHtmlFile(it, html, 1) {} }
        // The three lines are expected joined with spaces into one paragraph, and the wider gap is
        // expected to start a second.
        assertTrue("<p>Rivers and roads that come across our maps are drawn in one colour.</p>\n<p>Next one.</p>" in html.readText(), html.readText())
        // The heading stays a paragraph of its own, the body lines join, and the image sits before
        // the caption, in page order.
        assertTrue(Regex("<p>Heron pictures</p>\n<p>Herons wait in the shallow water for fish to pass.</p>\n<img [^>]+>\n<p>A heron.</p>").containsMatchIn(html.readText()), html.readText())
        DesktopPdfium.loadComic(comic, FileType.CBZ).use { DesktopPdfReflowGenerator.generateHtmlFile(it, html, 1) {} }
        // A comic page has no text, so its section holds only the image.
        assertTrue(Regex("<section id=\"page-1\">\n<img src=\"data:image/png;base64,[^\"]+\" alt=\"\">\n</section>").containsMatchIn(html.readText()))
    }

    @Test
    fun printsEachPageAndNoMore() = book().use { doc ->
        val paper = BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB)
        val graphics = paper.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 612, 792) }
        // Page index 0 of two prints and marks the white paper; index 2 is past the end.
        assertEquals(Printable.PAGE_EXISTS, desktopPdfPrintable(doc).print(graphics, PageFormat(), 0))
        assertTrue((0 until 612).any { x -> (0 until 792).any { y -> paper.getRGB(x, y) and 0xFF < 128 } }, "page 1 is drawn")
        assertEquals(Printable.NO_SUCH_PAGE, desktopPdfPrintable(doc).print(graphics, PageFormat(), 2))
    }

    @Test
    fun opensPptxSlidesWithSelectableText() {
        val file = File(dir, "deck.pptx")
        XMLSlideShow().use { show ->
            show.createSlide().createTextBox().apply {
                anchor = Rectangle(50, 50, 400, 100)
                setText("Slide text").fontSize = 24.0
            }
            file.outputStream().use(show::write)
        }
        DesktopPdfium.loadPptx(file).use { doc ->
            assertEquals(listOf(DesktopPdfPageSize(720f, 540f)), doc.pageSizes)
            assertEquals("Slide text\n", doc.textPageData(0).text)
            // (70, 70) is inside the box's first word.
            assertEquals("Slide", doc.wordSelectionAt(0, Offset(70f, 70f), IntSize(720, 540))?.text)
            assertEquals(1, DesktopPdfium.search(doc, "text").size)
            // 720 × 0.5 = 360.
            assertEquals(360, DesktopPdfium.renderPage(doc, 0, 0.5f).width)
        }
    }

    @Test
    fun opensComicPagesInNameOrder() {
        val file = File(dir, "comic.cbz")
        ZipOutputStream(file.outputStream()).use { zip ->
            listOf("2.png" to 40, "1.png" to 50).forEach { (name, width) ->
                zip.putNextEntry(ZipEntry(name))
                ImageIO.write(BufferedImage(width, 60, BufferedImage.TYPE_INT_RGB), "png", zip)
            }
        }
        DesktopPdfium.loadComic(file, FileType.CBZ).use { doc ->
            assertEquals(listOf(DesktopPdfPageSize(50f, 60f), DesktopPdfPageSize(40f, 60f)), doc.pageSizes)
            // The second page, 40 × 60, is 80 × 120 at scale 2.
            assertEquals(80 to 120, DesktopPdfium.renderPage(doc, 1, 2f).let { it.width to it.height })
        }
    }

    /**
     * Runs block and closes the document even when an assertion inside it throws.
     */
    private fun <T> DesktopPdfDocument.use(block: (DesktopPdfDocument) -> T): T = try {
        block(this)
    } finally {
        close()
    }
}
