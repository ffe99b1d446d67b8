/*
 * Opens PDFs with PDFium through JNA, plus PPTX and CBZ files through other page sources, and
 * wraps each in a DesktopPdfDocument. renderPage and extractReflowPage call the document's page
 * source. For PDFs that source is PdfiumPageSource, whose page() checks that the document is open
 * and then loads the page with withPage under the DesktopPdfium lock, closing it afterwards.
 * Positions handed to and returned by this code are page fractions with y measured down from the
 * top; they become PDF units, with y up from the bottom, only when PDFium is called. Saving
 * reopens the file on disk, writes annotations and notes into that handle, and streams a copy to
 * the target through a FileWrite callback.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntSize
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.DoubleByReference
import com.sun.jna.ptr.FloatByReference
import com.sun.jna.ptr.IntByReference
import com.zenrivia.reader.shared.FileType
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReflowImageElement
import com.zenrivia.reader.shared.pdf.SharedPdfRichPageLayout
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/**
 * The desktop limits handed to PdfZoomSpec: zoom up to 8× and at most 64,000,000 render pixels,
 * for example 8000 × 8000.
 */
val DesktopPdfZoomSpec = PdfZoomSpec(
    maximumZoom = 8.0f,
    maxRenderPixels = 64_000_000,
)

/**
 * Walks the cause chain recursively, so a DesktopPdfPasswordException wrapped in any number of
 * other exceptions still counts; a chain without one returns false.
 */
fun Throwable.isDesktopPdfPasswordException(): Boolean =
    this is DesktopPdfPasswordException || cause?.isDesktopPdfPasswordException() == true

/** The document engine: PDFium (through JNA) for PDFs, and the same page model for PPTX slides and comic pages. */
object DesktopPdfium {
    /** The PDFium functions the engine calls (fpdfview.h, fpdf_text.h, fpdf_doc.h, fpdf_annot.h, fpdf_save.h, fpdf_edit.h). */
    @Suppress("FunctionName")
    interface PdfiumLibrary : Library {
        fun FPDF_InitLibrary()
        /**
         * A null result means failure; openPdf then reads FPDF_GetLastError to tell a password
         * error from the rest.
         */
        fun FPDF_LoadDocument(path: String, password: String?): Pointer?
        fun FPDF_GetLastError(): NativeLong
        fun FPDF_CloseDocument(document: Pointer)
        fun FPDF_GetPageCount(document: Pointer): Int
        fun FPDF_GetPageSizeByIndex(document: Pointer, index: Int, width: DoubleByReference, height: DoubleByReference): Int
        /**
         * Called twice through utf16: first with a null buffer and zero length to learn the byte
         * length, then with a buffer of that size.
         */
        fun FPDF_GetMetaText(document: Pointer, tag: String, buffer: ByteArray?, length: NativeLong): NativeLong
        fun FPDF_LoadPage(document: Pointer, index: Int): Pointer?
        fun FPDF_ClosePage(page: Pointer)
        fun FPDFBitmap_Create(width: Int, height: Int, alpha: Int): Pointer?
        fun FPDFBitmap_FillRect(bitmap: Pointer, left: Int, top: Int, width: Int, height: Int, color: NativeLong)
        fun FPDFBitmap_GetBuffer(bitmap: Pointer): Pointer
        fun FPDFBitmap_GetStride(bitmap: Pointer): Int
        fun FPDFBitmap_GetWidth(bitmap: Pointer): Int
        fun FPDFBitmap_GetHeight(bitmap: Pointer): Int
        fun FPDFBitmap_GetFormat(bitmap: Pointer): Int
        fun FPDFBitmap_Destroy(bitmap: Pointer)
        fun FPDF_RenderPageBitmap(bitmap: Pointer, page: Pointer, startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, flags: Int)
        fun FPDFText_LoadPage(page: Pointer): Pointer?
        fun FPDFText_ClosePage(textPage: Pointer)
        fun FPDFText_CountChars(textPage: Pointer): Int
        fun FPDFText_GetUnicode(textPage: Pointer, index: Int): Int
        /**
         * The outputs come in the order left, right, bottom, top, unlike FPDFPageObj_GetBounds
         * below (left, bottom, right, top); JNA maps arguments by position, so each order must
         * match the C signature.
         */
        fun FPDFText_GetCharBox(textPage: Pointer, index: Int, left: DoubleByReference, right: DoubleByReference, bottom: DoubleByReference, top: DoubleByReference): Int
        fun FPDFLink_GetLinkAtPoint(page: Pointer, x: Double, y: Double): Pointer?
        fun FPDFLink_GetDest(document: Pointer, link: Pointer): Pointer?
        fun FPDFLink_GetAction(link: Pointer): Pointer?
        fun FPDFAction_GetType(action: Pointer): NativeLong
        fun FPDFAction_GetDest(document: Pointer, action: Pointer): Pointer?
        fun FPDFAction_GetURIPath(document: Pointer, action: Pointer, buffer: ByteArray?, length: NativeLong): NativeLong
        fun FPDFDest_GetDestPageIndex(document: Pointer, dest: Pointer): Int
        fun FPDFPage_GetAnnotCount(page: Pointer): Int
        fun FPDFPage_GetAnnot(page: Pointer, index: Int): Pointer?
        fun FPDFPage_CloseAnnot(annot: Pointer)
        fun FPDFAnnot_GetSubtype(annot: Pointer): Int
        /** rect: left, top, right, bottom (FS_RECTF). */
        fun FPDFAnnot_GetRect(annot: Pointer, rect: FloatArray): Int
        fun FPDFAnnot_GetStringValue(annot: Pointer, key: String, buffer: ByteArray?, length: NativeLong): NativeLong
        fun FPDFPage_CreateAnnot(page: Pointer, subtype: Int): Pointer?
        fun FPDFAnnot_SetRect(annot: Pointer, rect: FloatArray): Int
        fun FPDFAnnot_SetColor(annot: Pointer, type: Int, r: Int, g: Int, b: Int, a: Int): Int
        fun FPDFAnnot_GetColor(annot: Pointer, type: Int, r: IntByReference, g: IntByReference, b: IntByReference, a: IntByReference): Int
        /** quad: x1, y1 .. x4, y4 (FS_QUADPOINTSF). */
        fun FPDFAnnot_AppendAttachmentPoints(annot: Pointer, quad: FloatArray): Int
        /** points: x, y pairs (FS_POINTF[]); count as size_t. */
        fun FPDFAnnot_AddInkStroke(annot: Pointer, points: FloatArray, count: NativeLong): Int
        fun FPDFAnnot_SetBorder(annot: Pointer, horizontalRadius: Float, verticalRadius: Float, borderWidth: Float): Int
        /** value: UTF-16LE, zero-terminated (FPDF_WIDESTRING). */
        fun FPDFAnnot_SetStringValue(annot: Pointer, key: String, value: ByteArray): Int
        /**
         * The FileWrite structure is passed by reference and PDFium calls its WriteBlock for each
         * chunk; saveAnnotatedCopy treats a zero result as failure.
         */
        fun FPDF_SaveAsCopy(document: Pointer, fileWrite: FileWrite, flags: Int): Int
        fun FPDFPage_CountObjects(page: Pointer): Int
        fun FPDFPage_GetObject(page: Pointer, index: Int): Pointer?
        fun FPDFPageObj_GetType(pageObject: Pointer): Int
        fun FPDFPageObj_GetBounds(pageObject: Pointer, left: FloatByReference, bottom: FloatByReference, right: FloatByReference, top: FloatByReference): Int
        /**
         * Returns a new bitmap that the caller destroys; extractReflowPage does so in a finally
         * block.
         */
        fun FPDFImageObj_GetRenderedBitmap(document: Pointer, page: Pointer, imageObject: Pointer): Pointer?
    }

    /** FPDF_FILEWRITE: version 1 and the block writer PDFium calls while saving. */
    @Suppress("PropertyName")
    class FileWrite(writer: (ByteArray) -> Unit) : Structure() {
        @JvmField var version: Int = 1
        /**
         * Copies the size bytes at data into a new array before calling writer, so writer receives
         * an ordinary Kotlin array; returning 1 tells PDFium the block was written.
         */
        @JvmField var WriteBlock: WriteBlockCallback = object : WriteBlockCallback {
            override fun invoke(fileWrite: Pointer?, data: Pointer, size: NativeLong): Int {
                writer(data.getByteArray(0, size.toInt()))
                return 1
            }
        }

        /**
         * JNA lays out Structure fields in this order, which must match the C struct: the int
         * version first, then the function pointer.
         */
        override fun getFieldOrder() = listOf("version", "WriteBlock")
    }

    /**
     * The callback type JNA turns into a native function pointer for WriteBlock; its single method
     * is what PDFium invokes.
     */
    interface WriteBlockCallback : Callback {
        fun invoke(fileWrite: Pointer?, data: Pointer, size: NativeLong): Int
    }

    /**
     * The FPDF_GetLastError code that openPdf turns into DesktopPdfPasswordException.
     */
    private const val FPDF_ERR_PASSWORD = 4L
    /**
     * The render flag passed to FPDF_RenderPageBitmap so that annotations are drawn along with the
     * page content.
     */
    private const val FPDF_ANNOT = 0x01
    /**
     * Action types compared with FPDFAction_GetType in linkAt; any other type yields no link
     * target.
     */
    private const val PDFACTION_GOTO = 1L
    private const val PDFACTION_URI = 3L
    /**
     * The page object type for images; extractReflowPage skips every other object type.
     */
    private const val FPDF_PAGEOBJ_IMAGE = 3
    /**
     * The two bitmap formats extractReflowPage accepts; in BGRx the fourth byte is not alpha, so
     * bitmapImage forces those pixels opaque.
     */
    private const val FPDFBitmap_BGRx = 3
    private const val FPDFBitmap_BGRA = 4
    /**
     * Subtype numbers used when writing notes, free text, highlights and ink, and when
     * embeddedAnnotations skips links, popups and widgets; they match the positions in
     * ANNOT_SUBTYPES, e.g. 9 is Highlight.
     */
    private const val ANNOT_TEXT = 1
    private const val ANNOT_FREETEXT = 3
    private const val ANNOT_HIGHLIGHT = 9
    private const val ANNOT_INK = 15
    private const val ANNOT_LINK = 2
    private const val ANNOT_POPUP = 16
    private const val ANNOT_WIDGET = 20
    /** The annotation subtypes by PDFium's FPDF_ANNOT_* number. */
    private val ANNOT_SUBTYPES = listOf(
        "Unknown", "Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine", "Highlight", "Underline",
        "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup", "FileAttachment", "Sound", "Movie", "Widget", "Screen",
        "PrinterMark", "TrapNet", "Watermark", "ThreeD", "RichMedia", "XFAWidget", "Redact",
    )

    /** The library, loaded and initialised once; every call into it holds this object's lock (PDFium is not thread-safe). */
    internal val library: PdfiumLibrary by lazy {
        // Native.load resolves the platform's pdfium library by name, and FPDF_InitLibrary runs on
        // first access, before any other call; lazy's default mode is synchronized, so concurrent
        // first uses still initialise only once.
        Native.load("pdfium", PdfiumLibrary::class.java).also { it.FPDF_InitLibrary() }
    }

    /** Opens a local PDF; trustedLocal is the caller's word on where the file came from, and PDFium opens both kinds alike. */
    fun load(file: File, password: String?, trustedLocal: Boolean): DesktopPdfDocument {
        val pdf = openPdf(file, password)
        // openPdf takes the lock itself, so metaText is locked separately here; a missing or blank
        // Title falls back to the file name, so report.pdf becomes report.
        val title = synchronized(this) { metaText(pdf, "Title") }
        return DesktopPdfDocument(
            path = file.path,
            title = title.ifBlank { file.nameWithoutExtension },
            source = PdfiumPageSource(pdf),
            password = password,
        )
    }

    /** Opens a PDF with PDFium; a missing or wrong password raises DesktopPdfPasswordException. */
    internal fun openPdf(file: File, password: String?): Pointer = synchronized(this) {
        // A null handle means failure, and the error code is read at once while the lock is still
        // held, before any other PDFium call can run.
        library.FPDF_LoadDocument(file.path, password) ?: run {
            val error = library.FPDF_GetLastError().toLong()
            if (error == FPDF_ERR_PASSWORD) throw DesktopPdfPasswordException("The PDF needs a password: ${file.name}")
            // Any other code becomes an IllegalStateException that names the file and the code.
            error("PDFium could not open ${file.name} (error $error)")
        }
    }

    /**
     * PPTX documents carry no password and take their title from the file name;
     * DesktopPptxDocuments supplies the page source.
     */
    fun loadPptx(file: File): DesktopPdfDocument =
        DesktopPdfDocument(path = file.path, title = file.nameWithoutExtension, source = DesktopPptxDocuments.load(file))

    fun loadComic(file: File, type: FileType): DesktopPdfDocument {
        // Only CBZ is accepted; any other FileType throws IllegalArgumentException before
        // DesktopComicPages is created.
        require(type == FileType.CBZ) { "Not a comic archive: $type" }
        return DesktopPdfDocument(path = file.path, title = file.nameWithoutExtension, source = DesktopComicPages(file))
    }

    fun renderPage(document: DesktopPdfDocument, pageIndex: Int, scale: Float): DesktopPdfPageRender {
        // Page sizes times scale give pixels, e.g. 612 × 792 at 1.5 gives 918 × 1188; each side is
        // at least 1, so a tiny scale never asks for an empty bitmap.
        val size = document.pageSizes[pageIndex]
        val width = (size.width * scale).roundToInt().coerceAtLeast(1)
        val height = (size.height * scale).roundToInt().coerceAtLeast(1)
        val image = document.source.render(pageIndex, width, height)
        return DesktopPdfPageRender(image.toComposeImageBitmap(), width, height)
    }

    /** The glyph boxes of the characters start..endInclusive on a canvas of width × height pixels. */
    fun textRectsForRange(document: DesktopPdfDocument, pageIndex: Int, startIndex: Int, endIndex: Int, width: Int, height: Int): List<DesktopPdfCanvasRect> {
        val page = document.textPageData(pageIndex)
        // An empty page or a reversed range gives no boxes.
        if (page.text.isEmpty() || endIndex < startIndex) return emptyList()
        val canvas = IntSize(width, height)
        // The range is clamped to the page's characters, and the lines are flattened so callers
        // get one box per boxed character; fractions times the canvas size give pixels, e.g. left
        // 0.1 on a canvas 1000 pixels wide is x 100.
        return lineRects(page, startIndex.coerceAtLeast(0), endIndex.coerceAtMost(page.text.length - 1)).flatten().map {
            DesktopPdfCanvasRect(Rect(it.left * width, it.top * height, it.right * width, it.bottom * height), canvas)
        }
    }

    /** The boxed characters of a range, grouped into lines (a new line where a box no longer overlaps the previous one vertically). */
    internal fun lineRects(page: DesktopPdfTextPageData, start: Int, end: Int): List<List<Rect>> {
        val lines = mutableListOf<MutableList<Rect>>()
        for (index in start..end) {
            // Characters without a box, stored as Rect.Zero, or past the end of the box list are
            // skipped, so they neither join nor break a line.
            val box = page.charBoxes.getOrNull(index)?.takeIf { it != Rect.Zero } ?: continue
            val line = lines.lastOrNull()
            val previous = line?.last()
            // A box joins the line if it overlaps the previous box vertically and does not step
            // back more than one box width; after a box at left 0.5 and width 0.01 the limit is
            // 0.49, so a box at left 0.2 starts a new line even within the same band.
            if (previous != null && box.top < previous.bottom && box.bottom > previous.top && box.left >= previous.left - previous.width) {
                line.add(box)
            } else {
                lines.add(mutableListOf(box))
            }
        }
        return lines
    }

    /** Every case-insensitive match of the query, page by page. */
    fun search(document: DesktopPdfDocument, query: String): List<SharedPdfSearchResult> {
        // A query of only spaces also matches nothing, rather than matching everywhere.
        if (query.isBlank()) return emptyList()
        return (0 until document.pageCount).flatMap { pageIndex ->
            val text = document.textPageData(pageIndex).text
            // Each search restarts one character after the previous match, so matches may overlap:
            // "aa" in "aaa" is found at 0 and 1; matchIndex indexes the page text, the same index
            // space as the character boxes.
            generateSequence(text.indexOf(query, ignoreCase = true).takeIf { it >= 0 }) { previous ->
                text.indexOf(query, previous + 1, ignoreCase = true).takeIf { it >= 0 }
            }.map { index ->
                SharedPdfSearchResult(pageIndex = pageIndex, matchIndex = index, matchLength = query.length)
            }.toList()
        }
    }

    /** Extracts the text of every page not yet held, reporting (indexed, total) after each, until isActive turns false. */
    fun indexSearchPages(document: DesktopPdfDocument, onProgress: (Int, Int) -> Unit, isActive: () -> Boolean) {
        for (pageIndex in 0 until document.pageCount) {
            // isActive is checked before each page, so a stop request takes effect once the page
            // being extracted is done.
            if (!isActive()) return
            document.textPageData(pageIndex)
            // Progress is 1-based, so the last report for a 10-page document is (10, 10).
            onProgress(pageIndex + 1, document.pageCount)
        }
    }

    /** The annotations the PDF file itself holds (comments, highlights, ink …; not links, popups or form fields). */
    fun loadEmbeddedAnnotations(document: DesktopPdfDocument): List<SharedPdfEmbeddedAnnotation> {
        // Only PdfiumPageSource carries embedded annotations; any other page source gives an empty
        // list.
        val source = document.source as? PdfiumPageSource ?: return emptyList()
        return (0 until document.pageCount).flatMap { pageIndex -> source.embeddedAnnotations(pageIndex) }
    }

    /**
     * A page's text as paragraphs, and its images (a comic page or a slide: the page itself), each placed by the y of its
     * top edge in PDF units (up from the bottom of the page), images sorted top first.
     */
    internal fun extractReflowPage(document: DesktopPdfDocument, pageIndex: Int): Pair<List<Pair<Float, String>>, List<SharedPdfReflowImageElement>> {
        // Page size in PDF units; height turns top-down fractions into PDF y values below.
        val (width, height) = document.pageSizes[pageIndex]
        val page = document.textPageData(pageIndex)
        // The page's lines: a character whose box is clear of the current line's band (its glyphs' top to bottom) starts the next.
        class Line(var top: Float, var bottom: Float, val text: StringBuilder = StringBuilder())
        val lines = mutableListOf<Line>()
        page.text.forEachIndexed { index, char ->
            val box = page.charBoxes.getOrNull(index)?.takeIf { it != Rect.Zero }
            val last = lines.lastOrNull()
            // A box lying wholly below or wholly above the current band starts a new line, and the
            // first boxed character always starts one.
            if (box != null && (last == null || box.top >= last.bottom || box.bottom <= last.top)) {
                lines.add(Line(box.top, box.bottom))
            } else if (box != null && last != null) {
                // An overlapping box stretches the band to cover both, so a tall glyph can draw
                // later characters into the same line.
                last.top = minOf(last.top, box.top)
                last.bottom = maxOf(last.bottom, box.bottom)
            }
            // Unboxed characters join the current line, and any that come before the first boxed
            // character are dropped because no line exists yet; CR and LF become spaces so that
            // words on either side of a break stay apart.
            lines.lastOrNull()?.text?.append(if (char == '\r' || char == '\n') ' ' else char)
        }
        // A paragraph starts where the gap to the line above is taller than that line, or the step from its top well over the page's usual line pitch.
        val pitch = lines.zipWithNext { a, b -> b.top - a.top }.filter { it > 0 }.sorted().let { it.getOrElse((it.size - 1) / 2) { 1f } }
        val paragraphs = mutableListOf<Pair<Float, StringBuilder>>()
        lines.forEachIndexed { index, line ->
            val above = lines.getOrNull(index - 1)
            // For example, if the line above spans 0.10 to 0.11, a line whose top is below 0.12
            // opens a paragraph by the first test.
            if (above == null || line.top - above.bottom > above.bottom - above.top || line.top - above.top > pitch * 1.3f) {
                // The paragraph's y is its first line's top in PDF units up from the bottom: top
                // 0.1 on a page 792 units high gives 712.8.
                paragraphs.add((1 - line.top) * height to StringBuilder())
            }
            paragraphs.last().second.append(line.text)
        }
        // Runs of spaces collapse to one and empty paragraphs are dropped; the paragraphs keep
        // text order and are not sorted.
        val texts = paragraphs.map { (y, text) -> y to text.toString().replace(Regex(" +"), " ").trim() }.filter { it.second.isNotEmpty() }
        // A non-PDFium source has no image objects, so the whole page is rendered at its rounded
        // page size as one image, placed at yPos = height, the top of the page.
        val source = document.source as? PdfiumPageSource
            ?: return texts to listOf(SharedPdfReflowImageElement(height, pngDataUri(document.source.render(pageIndex, width.roundToInt(), height.roundToInt()))))
        // Objects are walked inside source.page, so the lock is held and the page stays loaded for
        // every call below.
        val images = source.page(pageIndex) { pdfPage ->
            (0 until library.FPDFPage_CountObjects(pdfPage)).mapNotNull { index ->
                val pageObject = library.FPDFPage_GetObject(pdfPage, index) ?: return@mapNotNull null
                // Every object whose type is not an image returns null and drops out.
                if (library.FPDFPageObj_GetType(pageObject) != FPDF_PAGEOBJ_IMAGE) return@mapNotNull null
                // These are four separate references; only top is read, and it becomes the image's
                // yPos in PDF units.
                val (left, bottom, right, top) = List(4) { FloatByReference() }
                library.FPDFPageObj_GetBounds(pageObject, left, bottom, right, top)
                // An image that cannot be rendered is skipped; a bitmap that is created is
                // destroyed by the finally block, even when its format is rejected.
                val bitmap = library.FPDFImageObj_GetRenderedBitmap(source.pdf, pdfPage, pageObject) ?: return@mapNotNull null
                try {
                    val format = library.FPDFBitmap_GetFormat(bitmap)
                    // Any other format is skipped, because bitmapImage reads four bytes per pixel.
                    if (format != FPDFBitmap_BGRx && format != FPDFBitmap_BGRA) return@mapNotNull null
                    val image = bitmapImage(bitmap, library.FPDFBitmap_GetWidth(bitmap), library.FPDFBitmap_GetHeight(bitmap), opaque = format == FPDFBitmap_BGRx)
                    SharedPdfReflowImageElement(top.value, pngDataUri(image))
                } finally {
                    library.FPDFBitmap_Destroy(bitmap)
                }
            }
        }
        return texts to images.sortedWith(ReflowImageYPosDescending())
    }

    /** The page's paragraphs and images in reading order (top to bottom), as HTML. */
    internal fun mergeReflowElements(texts: List<Pair<Float, String>>, images: List<SharedPdfReflowImageElement>): List<String> {
        // The images are sorted again so callers may pass them in any order, while texts are
        // walked in the order given.
        val pending = images.sortedWith(ReflowImageYPosDescending()).toMutableList()
        val html = mutableListOf<String>()
        texts.forEach { (y, text) ->
            while (pending.isNotEmpty() && pending.first().yPos > y) html.add("<img src=\"${pending.removeAt(0).dataUri}\" alt=\"\">")
            // Paragraph text is escaped; the data URI needs no escaping, being base64 after a
            // fixed prefix.
            html.add("<p>${text.escapeHtml()}</p>")
        }
        // Images below the last paragraph, or all images on a page without text, go at the end.
        pending.forEach { html.add("<img src=\"${it.dataUri}\" alt=\"\">") }
        return html
    }

    /**
     * The image is encoded as PNG in memory and base64-encoded whole into a data URI, so the HTML
     * needs no separate files.
     */
    private fun pngDataUri(image: BufferedImage) =
        "data:image/png;base64," + Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())

    /**
     * & must be replaced first; doing it last would turn the &lt; and &gt; just produced into
     * &amp;lt; and &amp;gt;.
     */
    private fun String.escapeHtml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Opens the PDF afresh, adds the annotations and notes to it, and writes it to the target. */
    internal fun saveAnnotatedCopy(
        document: DesktopPdfDocument,
        target: File,
        annotations: List<SharedPdfAnnotation>,
        notes: List<SharedPdfRichPageLayout>,
    ) {
        // This is a second handle opened from the file on disk, so the annotations never touch the
        // open document's handle; the stored password reopens encrypted files.
        val pdf = openPdf(File(document.path), document.password)
        try {
            (annotations.map { it.pageIndex } + notes.map { it.pageIndex }).distinct().forEach { pageIndex ->
                val size = document.pageSizes[pageIndex]
                // Each page with annotations or notes is loaded once, thanks to distinct, and both
                // kinds are written while it is loaded; page sizes come from the open document.
                withPage(pdf, pageIndex) { page ->
                    annotations.filter { it.pageIndex == pageIndex }.forEach { writeAnnotation(page, it, size) }
                    // Each note becomes a Text annotation in a fixed 20-unit square set 20 units
                    // in from the page's top-left corner, with the note as Contents; several notes
                    // on one page share that spot.
                    notes.filter { it.pageIndex == pageIndex }.forEach { note ->
                        addAnnot(page, ANNOT_TEXT, floatArrayOf(20f, size.height - 20f, 40f, size.height - 40f), 0xFFFFD54F.toInt()) { annot ->
                            library.FPDFAnnot_SetStringValue(annot, "Contents", wideString(note.text))
                        }
                    }
                }
            }
            // The lock is held for the whole save; each block goes straight to the buffered
            // stream, which use closes when the save returns or throws.
            synchronized(this) {
                target.outputStream().buffered().use { out ->
                    check(library.FPDF_SaveAsCopy(pdf, FileWrite { out.write(it) }, 0) != 0) { "PDFium could not save ${target.name}" }
                }
            }
        } finally {
            // The reopened document is closed even when writing an annotation or saving fails.
            synchronized(this) { library.FPDF_CloseDocument(pdf) }
        }
    }

    /** One reader annotation as a PDF annotation, its page fractions turned into PDF units (y up from the bottom). */
    private fun writeAnnotation(page: Pointer, annotation: SharedPdfAnnotation, size: DesktopPdfPageSize) {
        // x scales by width and y is flipped, so fraction 0, the page top, becomes height; on a
        // 600 × 800 page y(0.25) is 600.
        fun x(fraction: Float) = fraction * size.width
        fun y(fraction: Float) = (1 - fraction) * size.height
        when (annotation.kind) {
            PdfAnnotationKind.HIGHLIGHT -> {
                val bounds = annotation.bounds.ifEmpty { listOfNotNull(annotation.rect) }
                if (bounds.isEmpty()) return
                // The outer rect spans all bounds, and the smallest top fraction gives the highest
                // PDF y: one bound of 0.1, 0.25, 0.5, 0.3 on a 600 × 800 page gives 60, 600, 300,
                // 560.
                val rect = floatArrayOf(x(bounds.minOf { it.left }), y(bounds.minOf { it.top }), x(bounds.maxOf { it.right }), y(bounds.maxOf { it.bottom }))
                addAnnot(page, ANNOT_HIGHLIGHT, rect, annotation.colorArgb) { annot ->
                    bounds.forEach {
                        // One quad per bound, with its corners in the order top-left, top-right,
                        // bottom-left, bottom-right.
                        library.FPDFAnnot_AppendAttachmentPoints(
                            annot,
                            floatArrayOf(x(it.left), y(it.top), x(it.right), y(it.top), x(it.left), y(it.bottom), x(it.right), y(it.bottom)),
                        )
                    }
                    // Contents is set only when there is text.
                    if (annotation.text.isNotEmpty()) library.FPDFAnnot_SetStringValue(annot, "Contents", wideString(annotation.text))
                }
            }
            PdfAnnotationKind.INK -> {
                // A stroke with no points writes nothing.
                if (annotation.points.isEmpty()) return
                // The rect grows by half the stroke width on every side so that the line's edges
                // fall inside it; the smallest y fraction is the top, hence the + half on y.
                val half = annotation.strokeWidth / 2
                val rect = floatArrayOf(
                    x(annotation.points.minOf { it.x }) - half, y(annotation.points.minOf { it.y }) + half,
                    x(annotation.points.maxOf { it.x }) + half, y(annotation.points.maxOf { it.y }) - half,
                )
                addAnnot(page, ANNOT_INK, rect, annotation.colorArgb) { annot ->
                    val points = annotation.points.flatMap { listOf(x(it.x), y(it.y)) }.toFloatArray()
                    // All the points form one stroke, and the count passed is the number of
                    // points, not of floats.
                    library.FPDFAnnot_AddInkStroke(annot, points, NativeLong(annotation.points.size.toLong()))
                    // The stroke width is used unscaled, as in the rect above.
                    library.FPDFAnnot_SetBorder(annot, 0f, 0f, annotation.strokeWidth)
                }
            }
            PdfAnnotationKind.TEXT -> {
                // A text annotation without a rect writes nothing.
                val box = annotation.rect ?: return
                addAnnot(page, ANNOT_FREETEXT, floatArrayOf(x(box.left), y(box.top), x(box.right), y(box.bottom)), annotation.colorArgb) { annot ->
                    val color = annotation.colorArgb
                    // Each colour byte becomes a 0–1 decimal with a '.' point under any locale:
                    // 0xFFFF8000 gives 1.000 0.502 0.000.
                    val rgb = listOf(color shr 16, color shr 8, color).joinToString(" ") { "%.3f".format(java.util.Locale.ROOT, (it and 0xFF) / 255f) }
                    // The default appearance string sets the fill colour, the /Helv font and the
                    // size; a font size of 0 or less falls back to 12, written as 12.0.
                    library.FPDFAnnot_SetStringValue(annot, "DA", wideString("$rgb rg /Helv ${annotation.fontSize.takeIf { it > 0f } ?: 12f} Tf"))
                    library.FPDFAnnot_SetStringValue(annot, "Contents", wideString(annotation.text))
                }
            }
        }
    }

    /** Creates an annotation of the subtype with its rect (left, top, right, bottom in PDF units) and colour, then lets [fill] finish it. */
    private fun addAnnot(page: Pointer, subtype: Int, rect: FloatArray, colorArgb: Int, fill: (Pointer) -> Unit) {
        // Creation failure throws; once created, the annotation handle is closed even if setting a
        // value or fill throws.
        val annot = library.FPDFPage_CreateAnnot(page, subtype) ?: error("PDFium could not create an annotation")
        try {
            library.FPDFAnnot_SetRect(annot, rect)
            // The channels come from the ARGB int; ushr keeps alpha in 0–255, whereas shr would
            // give -1 for an alpha of 0xFF.
            library.FPDFAnnot_SetColor(annot, 0, colorArgb shr 16 and 0xFF, colorArgb shr 8 and 0xFF, colorArgb and 0xFF, colorArgb ushr 24)
            fill(annot)
        } finally {
            library.FPDFPage_CloseAnnot(annot)
        }
    }

    /**
     * The function is inline and takes the DesktopPdfium lock, so block runs under it; the lock is
     * reentrant, which lets PdfiumPageSource.page call this while already holding it, and a page
     * that fails to load throws with a 1-based page number.
     */
    internal inline fun <T> withPage(pdf: Pointer, pageIndex: Int, block: (Pointer) -> T): T = synchronized(this) {
        val page = library.FPDF_LoadPage(pdf, pageIndex) ?: error("PDFium could not load page ${pageIndex + 1}")
        // closePage is called on the page in finally, whether block returns or throws.
        val closePage: (Pointer) -> Unit = ClosePdfiumPage(library)
        try {
            block(page)
        } finally {
            closePage(page)
        }
    }

    /**
     * Reads a document metadata entry such as Title through the two-call utf16 helper.
     */
    internal fun metaText(pdf: Pointer, tag: String): String = utf16 { buffer, length -> library.FPDF_GetMetaText(pdf, tag, buffer, length) }

    /** A UTF-16LE string from a PDFium getter that is called once for the byte length and once to fill the buffer. */
    internal inline fun utf16(read: (ByteArray?, NativeLong) -> NativeLong): String {
        // The first call only measures, with a null buffer and zero length.
        val length = read(null, NativeLong(0)).toInt()
        // Two bytes or fewer can hold at most a UTF-16 terminator, so the result is empty and the
        // second call is skipped.
        if (length <= 2) return ""
        val buffer = ByteArray(length)
        read(buffer, NativeLong(length.toLong()))
        // Trailing NUL characters are trimmed, so the 6 bytes of "Hi" plus its terminator give
        // "Hi".
        return String(buffer, Charsets.UTF_16LE).trimEnd('\u0000')
    }

    /**
     * The appended NUL encodes as two zero bytes, so "Hi" becomes 6 bytes ending in 0, 0.
     */
    internal fun wideString(value: String): ByteArray = (value + '\u0000').toByteArray(Charsets.UTF_16LE)

    /** Copies a PDFium BGRA bitmap (the int layout of TYPE_INT_ARGB) into a BufferedImage. */
    internal fun bitmapImage(bitmap: Pointer, width: Int, height: Int, opaque: Boolean = false): BufferedImage {
        val buffer = library.FPDFBitmap_GetBuffer(bitmap)
        val stride = library.FPDFBitmap_GetStride(bitmap)
        val pixels = IntArray(width * height)
        // Rows start stride bytes apart, and the stride can exceed width × 4, so each row is read
        // separately: with width 3 and stride 16, row 1 begins at byte 16 and the last 4 bytes of
        // row 0 are skipped.
        for (row in 0 until height) buffer.read(row.toLong() * stride, pixels, row * width, width)
        // In BGRx the fourth byte is not alpha, so every pixel's alpha is set to 0xFF.
        if (opaque) pixels.indices.forEach { pixels[it] = pixels[it] or 0xFF000000.toInt() }
        return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, width, height, pixels, 0, width) }
    }

    /** A PDF opened in PDFium. */
    internal class PdfiumPageSource(val pdf: Pointer) : DesktopPdfPageSource {
        /**
         * Set only by close, and read by page under the same DesktopPdfium lock, so a close waits
         * for a running page call and any later call fails with IllegalStateException.
         */
        private var closed = false

        /**
         * One pair of references is reused for every page; each page's values are copied out right
         * after its call.
         */
        override fun pageSizes(): List<DesktopPdfPageSize> = synchronized(DesktopPdfium) {
            val width = DoubleByReference()
            val height = DoubleByReference()
            (0 until library.FPDF_GetPageCount(pdf)).map { index ->
                library.FPDF_GetPageSizeByIndex(pdf, index, width, height)
                DesktopPdfPageSize(width.value.toFloat(), height.value.toFloat())
            }
        }

        override fun render(pageIndex: Int, width: Int, height: Int): BufferedImage = page(pageIndex) { page ->
            val bitmap = library.FPDFBitmap_Create(width, height, 1) ?: error("PDFium could not allocate a $width×$height bitmap")
            try {
                // The bitmap is cleared to fully transparent first, so areas the page does not
                // paint stay transparent.
                library.FPDFBitmap_FillRect(bitmap, 0, 0, width, height, NativeLong(0x00000000L))
                // Rendering starts at the origin with no rotation and fills the whole bitmap, so a
                // width-to-height ratio that differs from the page's stretches the page.
                library.FPDF_RenderPageBitmap(bitmap, page, 0, 0, width, height, 0, FPDF_ANNOT)
                // The pixels are copied out before the finally block destroys the native bitmap.
                bitmapImage(bitmap, width, height)
            } finally {
                library.FPDFBitmap_Destroy(bitmap)
            }
        }

        override fun textPage(pageIndex: Int): DesktopPdfTextPageData = page(pageIndex) { page ->
            val size = pageSize(pageIndex)
            // Without a text page the result is empty text and no boxes.
            val textPage = library.FPDFText_LoadPage(page) ?: return@page DesktopPdfTextPageData("", emptyList())
            try {
                val left = DoubleByReference()
                val right = DoubleByReference()
                val bottom = DoubleByReference()
                val top = DoubleByReference()
                val text = StringBuilder()
                // There is one box per character, so text and boxes keep the same length and index
                // i refers to the same character in both.
                val boxes = (0 until library.FPDFText_CountChars(textPage)).map { index ->
                    val code = library.FPDFText_GetUnicode(textPage, index)
                    // Codes outside 1..0xFFFF, including 0 and anything beyond one UTF-16 unit,
                    // become U+FFFD, so each code adds exactly one char and later indices stay
                    // aligned with their boxes.
                    text.append(if (code in 1..0xFFFF) code.toChar() else '\uFFFD')
                    // A failed lookup or a box of no width is stored as Rect.Zero, which lineRects
                    // and extractReflowPage skip.
                    if (library.FPDFText_GetCharBox(textPage, index, left, right, bottom, top) == 0 || right.value <= left.value) {
                        Rect.Zero
                    } else {
                        // Boxes become page fractions with y down from the top: on a 612 × 792
                        // page, left 72, right 80, bottom 700, top 712 give 0.118, 0.101, 0.131,
                        // 0.116.
                        Rect(
                            (left.value / size.width).toFloat(),
                            (1 - top.value / size.height).toFloat(),
                            (right.value / size.width).toFloat(),
                            (1 - bottom.value / size.height).toFloat(),
                        )
                    }
                }
                DesktopPdfTextPageData(text.toString(), boxes)
            } finally {
                // The text page is closed here; the page itself is closed by withPage.
                library.FPDFText_ClosePage(textPage)
            }
        }

        override fun linkAt(pageIndex: Int, x: Float, y: Float): DesktopPdfLinkTarget? = page(pageIndex) { page ->
            val size = pageSize(pageIndex)
            // x and y are page fractions with y down from the top, and they are turned into PDF
            // units with y up, the space FPDFLink_GetLinkAtPoint works in.
            val link = library.FPDFLink_GetLinkAtPoint(page, (x * size.width).toDouble(), ((1 - y) * size.height).toDouble())
                ?: return@page null
            // A direct destination is used first; only links without one fall back to their
            // action.
            val dest = library.FPDFLink_GetDest(pdf, link)
            if (dest != null) return@page DesktopPdfLinkTarget(destPageIndex = library.FPDFDest_GetDestPageIndex(pdf, dest))
            val action = library.FPDFLink_GetAction(link) ?: return@page null
            when (library.FPDFAction_GetType(action).toLong()) {
                // A GoTo action without a destination gives null.
                PDFACTION_GOTO -> library.FPDFAction_GetDest(pdf, action)
                    ?.let { DesktopPdfLinkTarget(destPageIndex = library.FPDFDest_GetDestPageIndex(pdf, it)) }
                PDFACTION_URI -> {
                    // The URI is read with the same two-call pattern, length first; the buffer has
                    // at least one byte, so a zero length never produces an empty array.
                    val length = library.FPDFAction_GetURIPath(pdf, action, null, NativeLong(0)).toInt()
                    val buffer = ByteArray(length.coerceAtLeast(1))
                    library.FPDFAction_GetURIPath(pdf, action, buffer, NativeLong(buffer.size.toLong()))
                    // The bytes are decoded as UTF-8 and trailing NULs dropped.
                    DesktopPdfLinkTarget(uri = String(buffer, Charsets.UTF_8).trimEnd('\u0000'))
                }
                else -> null
            }
        }

        fun embeddedAnnotations(pageIndex: Int): List<SharedPdfEmbeddedAnnotation> = page(pageIndex) { page ->
            val size = pageSize(pageIndex)
            (0 until library.FPDFPage_GetAnnotCount(page)).mapNotNull { index ->
                val annot = library.FPDFPage_GetAnnot(page, index) ?: return@mapNotNull null
                try {
                    val subtype = library.FPDFAnnot_GetSubtype(annot)
                    // Links, popups and form widgets are left out; every other subtype, listed in
                    // the table or not, is returned.
                    if (subtype == ANNOT_LINK || subtype == ANNOT_POPUP || subtype == ANNOT_WIDGET) return@mapNotNull null
                    val rect = FloatArray(4)
                    library.FPDFAnnot_GetRect(annot, rect)
                    // The id uses the index among all of the page's annotations, skipped ones
                    // included, so ids can have gaps such as embedded-0-0 then embedded-0-2; max
                    // and min of rect[1] and rect[3] give top and bottom in either stored order; a
                    // subtype past the table maps to Unknown.
                    SharedPdfEmbeddedAnnotation(
                        id = "embedded-$pageIndex-$index",
                        pageIndex = pageIndex,
                        bounds = Rect(
                            rect[0] / size.width,
                            1 - maxOf(rect[1], rect[3]) / size.height,
                            rect[2] / size.width,
                            1 - minOf(rect[1], rect[3]) / size.height,
                        ).asPdfPageBounds(),
                        subtype = ANNOT_SUBTYPES.getOrElse(subtype) { "Unknown" },
                        author = annotString(annot, "T"),
                        contents = annotString(annot, "Contents"),
                        colorArgb = annotColor(annot),
                    )
                } finally {
                    library.FPDFPage_CloseAnnot(annot)
                }
            }
        }

        /**
         * Returns null when FPDFAnnot_GetColor fails; otherwise the channels are packed as ARGB,
         * so a 255, r 255, g 128, b 0 gives 0xFFFF8000.
         */
        private fun annotColor(annot: Pointer): Int? {
            val (r, g, b, a) = List(4) { IntByReference() }
            if (library.FPDFAnnot_GetColor(annot, 0, r, g, b, a) == 0) return null
            return (a.value shl 24) or (r.value shl 16) or (g.value shl 8) or b.value
        }

        /**
         * Reads a string entry, such as T or Contents, through the two-call utf16 helper.
         */
        private fun annotString(annot: Pointer, key: String): String =
            utf16 { buffer, length -> library.FPDFAnnot_GetStringValue(annot, key, buffer, length) }

        /** Runs [block] on the loaded page; a closed document fails here rather than inside PDFium. */
        fun <T> page(pageIndex: Int, block: (Pointer) -> T): T = synchronized(DesktopPdfium) {
            check(!closed) { "The document is closed" }
            withPage(pdf, pageIndex, block)
        }

        /**
         * It takes no lock of its own; it is called only inside page blocks, which already hold
         * the lock.
         */
        private fun pageSize(pageIndex: Int): DesktopPdfPageSize {
            val width = DoubleByReference()
            val height = DoubleByReference()
            library.FPDF_GetPageSizeByIndex(pdf, pageIndex, width, height)
            return DesktopPdfPageSize(width.value.toFloat(), height.value.toFloat())
        }

        override fun close() = synchronized(DesktopPdfium) {
            // Calling close again skips FPDF_CloseDocument, so the document is closed only once.
            if (!closed) library.FPDF_CloseDocument(pdf)
            closed = true
        }
    }
}
