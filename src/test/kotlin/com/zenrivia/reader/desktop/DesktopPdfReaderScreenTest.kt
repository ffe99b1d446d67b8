/*
 * Drives the PDF reader screen's top-level functions directly, without composing any UI, against a
 * five-page PDF built with PDFBox in the JUnit temp directory. Every helper passes the same
 * field-held states (reader state, stroke, eraser, selection, menu, handle, draft, jump history,
 * scroll states), so each test reads the effect of one call off those fields. The document is lazy
 * because JUnit injects the temp directory only after the instance is constructed, and pdfState is
 * lazy because it needs the document's page count. Settings turn on two-page spreads, which is why
 * page targets are expected to land on even indexes.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfReaderViewport
import com.zenrivia.reader.shared.pdf.SharedPdfRichDocument
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import com.zenrivia.reader.shared.pdf.withText
import com.zenrivia.reader.shared.reader.ReaderSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/** What the PDF reader screen does, through the functions the screen calls, on a five-page PDF made here. */
class DesktopPdfReaderScreenTest {
    @TempDir
    lateinit var dir: File
    /**
     * Built on first use: writes book.pdf with five blank pages, puts two lines of Helvetica 24
     * text on the first page, then opens the file with DesktopPdfium. Those two lines are what the
     * highlight test expects to become two boxes.
     */
    private val document by lazy {
        val file = File(dir, "book.pdf")
        PDDocument().use { doc ->
            repeat(5) { doc.addPage(PDPage()) }
            PDPageContentStream(doc, doc.getPage(0)).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                it.newLineAtOffset(72f, 700f)
                it.showText("Hello PDF world")
                // Moves 40 points down from the first baseline at y = 700, so the second line sits
                // below the first in page space.
                it.newLineAtOffset(0f, -40f)
                it.showText("second line")
                it.endText()
            }
            doc.save(file)
        }
        DesktopPdfium.load(file, null, trustedLocal = true)
    }
    /**
     * The zoom limit of 8 is what sanitized() is expected to clamp an over-large zoom of 30 down
     * to in the viewport test.
     */
    private val zoomSpec = PdfZoomSpec(maximumZoom = 8f, maxRenderPixels = 64_000_000)
    /**
     * US Letter in points (612 × 792), used as the canvas so canvas pixels match PDF points at
     * scale 1.
     */
    private val canvas = IntSize(612, 792)
    private val settings = mutableStateOf(ReaderSettings(pdfTwoPageSpread = true))
    private val pdfState by lazy { mutableStateOf(SharedPdfReaderState(pageCount = document.pageCount)) }
    /**
     * Starts with one point so the tests can see that leaving a page clears it.
     */
    private val stroke = mutableStateOf(listOf(PdfPagePoint(0.1f, 0.1f, 0)))
    private val eraser = mutableStateOf<Offset?>(null)
    private val startIndex = mutableStateOf<Int?>(null)
    private val endIndex = mutableStateOf<Int?>(null)
    private val startHit = mutableStateOf<DesktopPdfCharHit?>(null)
    private val endHit = mutableStateOf<DesktopPdfCharHit?>(null)
    private val selection = mutableStateOf<DesktopPdfTextSelection?>(null)
    /**
     * Starts open at (1, 1) so the tests can see the calls close it.
     */
    private val menu = mutableStateOf<Offset?>(Offset(1f, 1f))
    private val handle = mutableStateOf<DesktopPdfSelectionHandle?>(null)
    private val draft = mutableStateOf<SharedPdfTextDraft?>(null)
    private val jumps = mutableStateOf(SharedPdfJumpHistory())
    private val horizontal = ScrollState(0)
    private val vertical = ScrollState(0)
    private val list = LazyListState()
    private val rich = SharedPdfRichTextController(5, SharedPdfRichDocument()) {}
    /**
     * Unconfined runs launched coroutines on the calling thread up to their first suspension, so
     * work the functions launch is visible as soon as the call returns.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @AfterEach
    fun close() = document.close()

    /**
     * Turns to target in pagination mode, passing the current page as the page being left. The
     * fresh states and AtomicReferences created inline fill arguments that the test never reads
     * back.
     */
    private fun go(target: Int) = goToPage(
        document, PdfDisplayMode.PAGINATION, rich, scope,
        settings, pdfState, mutableStateOf(false), draft, zoomSpec, document.handleId, stroke, eraser, startIndex, endIndex, startHit,
        endHit, selection, menu, handle, jumps, horizontal, vertical, AtomicReference(null), AtomicReference(null), mutableStateOf(null),
        pdfState.value.pageIndex, mutableIntStateOf(0), mutableIntStateOf(0), mutableStateOf(null), list, target,
    )

    /**
     * Starts a text draft at `at` on the current page. Size defaults to the Letter canvas, and a
     * zero size is expected to open nothing.
     */
    private fun startDraft(style: MutableState<SharedPdfTextStyleConfig>, at: Offset, size: IntSize = canvas) = startActiveTextDraft(
        draft, zoomSpec, document, document.handleId, pdfState, stroke, eraser, startIndex, endIndex, startHit, endHit, selection, menu, handle,
        style, pdfState.value.pageIndex, at, size,
    )

    /**
     * Activates a link from the current page in pagination mode. A web target is expected to
     * surface in dialog instead of turning the page.
     */
    private fun link(target: DesktopPdfLinkTarget, dialog: MutableState<String?>) = activatePdfLink(
        pdfState.value.pageIndex, document, stroke, eraser, startIndex, endIndex, startHit, endHit, selection, menu, handle, PdfDisplayMode.PAGINATION,
        rich, scope, settings, pdfState, mutableStateOf(false),
        draft, zoomSpec, document.handleId, jumps, horizontal, vertical, AtomicReference(null), AtomicReference(null), mutableStateOf(null),
        mutableIntStateOf(0), mutableIntStateOf(0), mutableStateOf(null), list, SharedFeaturePolicy(true) {}, dialog, target,
    )

    @Test
    fun aPageLinkLandsOnItsSpreadRecordsTheJumpAndGoesBackAWebLinkAsks() {
        val dialog = mutableStateOf<String?>(null)
        // Page link to index 3: spreads start on even pages, so the reader is expected on page 2,
        // with page 0 kept as the jump's back entry.
        link(DesktopPdfLinkTarget(destPageIndex = 3), dialog)
        assertEquals(2, pdfState.value.pageIndex, "a spread starts on an even page")
        assertEquals(0, jumps.value.backPage)
        assertTrue(stroke.value.isEmpty(), "leaving a page drops its stroke")
        assertNull(menu.value)
        // Index 12 is past the last page (index 4 of five), so the turn is expected to stop at 4.
        go(12)
        assertEquals(4, pdfState.value.pageIndex)
        // Going back from page 4 returns to the recorded back page 0.
        goBackInJumpHistory(
            jumps, document, PdfDisplayMode.PAGINATION, rich, scope,
            settings, pdfState, mutableStateOf(false), draft, zoomSpec, document.handleId, stroke, eraser, startIndex, endIndex, startHit,
            endHit, selection, menu, handle, horizontal, vertical, AtomicReference(null), AtomicReference(null), mutableStateOf(null),
            4, mutableIntStateOf(0), mutableIntStateOf(0), mutableStateOf(null), list,
        )
        assertEquals(0, pdfState.value.pageIndex)
        // The forward entry is 2, the link's landing page, not the 4 reached by go(12), so a plain
        // page turn is not expected to enter the jump history.
        assertEquals(2, jumps.value.forwardPage)
        link(DesktopPdfLinkTarget(uri = " www.example.org "), dialog)
        assertEquals("https://www.example.org", dialog.value)
        assertEquals(0, pdfState.value.pageIndex)
    }

    @Test
    fun theScrubberPreviewsThenCommitsAndRecordsTheJump() {
        val start = mutableStateOf<Int?>(null)
        val preview = mutableStateOf<Int?>(null)
        // A scrub to position 3.4 only sets the preview, expected at 2, the start of that spread;
        // the current page stays 0.
        updatePdfPageScrub(document, PdfDisplayMode.PAGINATION, start, pdfState, settings, preview, 3.4f)
        assertEquals(2, preview.value)
        assertEquals(0, pdfState.value.pageIndex, "a preview does not turn the page")
        // Committing the scrub turns to the previewed page, records page 0 as the jump back and
        // clears the scrub start.
        finishPdfPageScrub(
            document, start, preview, pdfState, jumps, PdfDisplayMode.PAGINATION, rich,
            scope, settings, mutableStateOf(false), draft, zoomSpec, document.handleId, stroke, eraser, startIndex,
            endIndex, startHit, endHit, selection, menu, handle, horizontal, vertical, AtomicReference(null), AtomicReference(null),
            mutableStateOf(null), 0, mutableIntStateOf(0), mutableIntStateOf(0), mutableStateOf(null), list,
        )
        assertEquals(2, pdfState.value.pageIndex)
        assertEquals(0, jumps.value.backPage)
        assertNull(start.value)
    }

    @Test
    fun zoomKeepsThePointUnderThePointer() {
        // Content point (100 + 50) / 1 = 150 sits at 300 after doubling, so 250 keeps it 50 px into the viewport.
        assertEquals(250, desktopPdfAnchoredScrollTarget(100, 50f, 1f, 2f))
        // Reverse case: content point (10 + 50) / 2 = 30 sits at 30 at zoom 1. Keeping it 50 px
        // into the viewport would need −20, so the target is clamped to 0.
        assertEquals(0, desktopPdfAnchoredScrollTarget(10, 50f, 2f, 1f))
        // The expected (200, 200) equals (200, 300) − (0, 100) scaled by 2 / 1 − 1, the shift of
        // that point when the zoom doubles.
        val delta = desktopPdfAnchoredPageScrollDelta(Offset.Zero, Offset(0f, 100f), Offset(0f, 100f), Offset(200f, 300f), 1f, 2f)
        assertEquals(IntOffset(200, 200), delta)
        // The bounds cap the x shift at 50, while y's 200 fits within 1000 and is kept.
        assertEquals(IntOffset(50, 200), desktopPdfReachableScrollDelta(delta!!, DesktopPdfZoomScrollBounds(0, 50, 0, 1000)))
    }

    @Test
    fun theViewportIsSavedOnLeavingAndRestoredOnReopen() {
        val file = File(dir, "viewports.properties")
        val store = DesktopPdfViewportStore(file)
        // Page 3 at zoom 2 in vertical scroll is the state to be saved; latest starts at a
        // different viewport so the update shows.
        pdfState.value = pdfState.value.copy(pageIndex = 3, zoom = 2f, displayMode = PdfDisplayMode.VERTICAL_SCROLL)
        val latest = mutableStateOf(SharedPdfReaderViewport(0, PdfDisplayMode.PAGINATION, 1f, 0, 0, 0, 0))
        var progress = 0f
        // Scroll values 40 and 70 and list position (3, 12) are expected to be copied into the
        // saved viewport unchanged. The callback records the percent and writes the viewport to
        // the store under the key "book".
        persistPdfViewport(
            ScrollState(40), ScrollState(70), LazyListState(3, 12), document, zoomSpec, pdfState, mutableStateOf(null), latest,
            mutableStateOf({ _: Int, percent: Float, viewport: SharedPdfReaderViewport -> progress = percent; store.save("book", viewport) }),
            PdfDisplayMode.VERTICAL_SCROLL, settings,
        )
        val expected = SharedPdfReaderViewport(3, PdfDisplayMode.VERTICAL_SCROLL, 2f, 40, 70, 3, 12)
        assertEquals(expected, latest.value)
        // 80 matches (3 + 1) / 5 pages × 100 for page index 3 of five.
        assertEquals(80f, progress)
        // A new store on the same file reads the saved viewport back, and an unknown key gives
        // null.
        assertEquals(expected, DesktopPdfViewportStore(file).load("book"))
        assertNull(DesktopPdfViewportStore(file).load("other"))
        // sanitized with five pages clamps page 9 and list index 9 to 4, zoom 30 to the spec's
        // maximum of 8, and every negative scroll value to 0.
        assertEquals(
            SharedPdfReaderViewport(4, PdfDisplayMode.PAGINATION, 8f, 0, 0, 4, 0),
            SharedPdfReaderViewport(9, PdfDisplayMode.PAGINATION, 30f, -5, -1, 9, -2).sanitized(5, zoomSpec),
        )
    }

    @Test
    fun aSelectionIsHighlightedOneBoxPerLineAndCopied() {
        // Selects from the first to the last character of page 0's text, covering both lines, with
        // glyph bounds.
        val text = document.textPageData(0).text
        val picked = document.selectionBetweenIndexes(0, text.length - 1, 0, canvas, includeGlyphBounds = true)!!
        selection.value = picked
        // Highlighting is given opaque yellow. The stored colour is expected with alpha 0x66 in
        // place of FF, with one box per line, and with the selection and menu closed.
        highlightSelection(
            document, zoomSpec, pdfState, stroke, eraser, startIndex, endIndex, startHit, endHit, selection, menu, handle,
            0, picked, canvas, 0xFFFFEB3B.toInt(),
        )
        val highlight = pdfState.value.annotations.single()
        assertEquals(PdfAnnotationKind.HIGHLIGHT, highlight.kind)
        assertEquals(2, highlight.bounds.size, "two lines of text give two boxes")
        // The first line's box ends above the second's top, since page bounds run top-down.
        assertTrue(highlight.bounds[0].bottom <= highlight.bounds[1].top)
        assertEquals(0x66FFEB3B, highlight.colorArgb)
        assertEquals(picked.text, highlight.text)
        assertNull(selection.value)
        assertNull(menu.value)

        var clip: AnnotatedString? = null
        // A clipboard that only keeps the last text set on it.
        val clipboard = object : ClipboardManager {
            override fun getText() = clip
            override fun setText(annotatedString: AnnotatedString) { clip = annotatedString }
        }
        copySelection(clipboard, picked)
        assertTrue(clip!!.text.startsWith("Hello PDF world"))
        // Copying whitespace-only text is expected not to call setText, so the earlier copy
        // remains.
        copySelection(clipboard, picked.copy(text = "  "))
        assertTrue(clip!!.text.startsWith("Hello"), "blank text leaves the clipboard as it was")
    }

    @Test
    fun aNewTextBoxCommitsTheTypedOneAndDropsAnEmptyOne() {
        val style = mutableStateOf(SharedPdfTextStyleConfig(fontSize = 20f, colorArgb = 0xFF000000.toInt()))
        // A zero-size canvas leaves no draft.
        startDraft(style, Offset(10f, 10f), IntSize.Zero)
        assertNull(draft.value, "no canvas, no draft")
        // Two empty drafts in a row: the first is dropped, not committed, when the second starts.
        startDraft(style, Offset(100f, 100f))
        startDraft(style, Offset(200f, 200f))
        assertTrue(pdfState.value.annotations.isEmpty(), "an empty box leaves nothing")
        // Gives the open draft some text; starting another box then commits it as a TEXT
        // annotation and opens a new, empty draft.
        draft.value = draft.value!!.withText("note", canvas)
        startDraft(style, Offset(300f, 300f))
        assertEquals(listOf("note"), pdfState.value.annotations.map { it.text })
        assertEquals(PdfAnnotationKind.TEXT, pdfState.value.annotations.single().kind)
        assertEquals("", draft.value!!.text)
        // Turning the page is expected to close the open draft.
        go(2)
        assertNull(draft.value, "leaving the page commits the open box")
    }

    @Test
    fun theHighlightSheetDeletesItsHighlight() {
        // A highlight already on page 0 and selected, so the sheet is open for it.
        val highlight = SharedPdfAnnotation("h", 0, PdfAnnotationKind.HIGHLIGHT, PdfInkTool.HIGHLIGHTER, text = "Hello", colorArgb = 0x66FFEB3B, createdAt = 1)
        pdfState.value = pdfState.value.copy(annotations = listOf(highlight), selectedAnnotationId = "h")
        val focus = mutableIntStateOf(0)
        // Deleting is expected to remove the highlight, clear the selection and bump the focus
        // counter from 0 to 1.
        deleteSelectedTextHighlight(zoomSpec, stroke, eraser, startIndex, endIndex, startHit, endHit, selection, menu, handle, pdfState, document, document.handleId, focus, highlight)
        assertTrue(pdfState.value.annotations.isEmpty())
        assertNull(pdfState.value.selectedAnnotationId, "the sheet closes")
        assertEquals(1, focus.intValue, "the reader takes the focus back")
    }

    @Test
    fun aPenColourAddedInTheDockJoinsThePenPalette() {
        // Appends green to the current palette.
        val palette = pdfState.value.penPalette + 0xFF00FF00.toInt()
        onMarkupDockPenPaletteChanged(zoomSpec, document, document.handleId, pdfState, stroke, eraser, startIndex, endIndex, startHit, endHit, selection, menu, handle, palette)
        assertEquals(palette, pdfState.value.penPalette)
    }

    @Test
    fun richTextTypedIsSavedWhenTheScreenGoesAway() {
        val file = File(dir, "book.pdf.richtext.json")
        // Controller whose save callback writes the rich-text JSON file next to the book.
        val typed = SharedPdfRichTextController(5, SharedPdfRichDocument()) { saveRichTextFile(file, it) }
        // Prefixes "note" to the global text, which is expected to land on page 0.
        typed.updateValue(TextFieldValue("note" + typed.globalTextFieldValue.text))
        // Runs the screen's disposable effect in a bare scope and disposes it at once, as happens
        // when the screen leaves composition.
        with(DisposableEffectScope()) {
            pdfReaderDisposableEffect(
                AtomicReference(null), AtomicReference(null), document, mutableStateOf(null), mutableStateOf(null),
                mutableStateOf(false), mutableStateOf({ _: Boolean -> }), typed,
            )
        }.dispose()
        // Reading the file back gives only page 0, holding "note".
        assertEquals(mapOf(0 to "note"), loadDesktopPdfRichText(file).pageTexts)
    }
}
