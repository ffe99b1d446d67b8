package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.PdfNormalizedPoint
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.hypot

/** The text of one page: one box per character, each in page fractions (0..1, from the top-left corner); Rect.Zero for a character with no box. */
class DesktopPdfTextPageData(
    val text: String,
    internal val charBoxes: List<Rect>,
)

/** What a document is made of: PDF pages through PDFium, PPTX slides through POI, or the images of a comic. */
internal interface DesktopPdfPageSource {
    /** Page sizes in points. */
    fun pageSizes(): List<DesktopPdfPageSize>
    fun render(pageIndex: Int, width: Int, height: Int): BufferedImage
    fun textPage(pageIndex: Int): DesktopPdfTextPageData
    /** The link under a point given in page fractions. */
    fun linkAt(pageIndex: Int, x: Float, y: Float): DesktopPdfLinkTarget? = null
    fun close() {}
}

enum class DesktopPdfSelectionHandle { START, END }

/** A run of selected characters on one page (indexes inclusive), with one box per line in page fractions. */
data class DesktopPdfTextSelection(
    val startIndex: Int,
    val endIndex: Int,
    val text: String,
    val lineBounds: List<PdfPageBounds>,
) {
    /** The handle whose grip is under the point: START at the top-left of the first line, END at the bottom-right of the last. */
    fun handleAt(point: Offset, canvasSize: IntSize): DesktopPdfSelectionHandle? {
        val first = lineBounds.firstOrNull() ?: return null
        val last = lineBounds.last()
        val start = Offset(first.left * canvasSize.width, first.top * canvasSize.height)
        val end = Offset(last.right * canvasSize.width, last.bottom * canvasSize.height)
        val startDistance = (point - start).getDistance()
        val endDistance = (point - end).getDistance()
        return when {
            startDistance > SELECTION_HANDLE_RADIUS_PX && endDistance > SELECTION_HANDLE_RADIUS_PX -> null
            startDistance <= endDistance -> DesktopPdfSelectionHandle.START
            else -> DesktopPdfSelectionHandle.END
        }
    }
}

private const val SELECTION_HANDLE_RADIUS_PX = 24f

class DesktopPdfPasswordException(message: String) : Exception(message)

class DesktopPdfDocument internal constructor(
    val path: String,
    val title: String,
    internal val source: DesktopPdfPageSource,
    /** The password the PDF opened with, kept for the annotated copy. */
    internal val password: String? = null,
) {
    val handleId: Long = nextHandleId.incrementAndGet()
    val pageSizes: List<DesktopPdfPageSize> = source.pageSizes()
    val pageCount: Int get() = pageSizes.size
    val embeddedAnnotations: List<SharedPdfEmbeddedAnnotation> by lazy { DesktopPdfium.loadEmbeddedAnnotations(this) }
    internal val textPages = ConcurrentHashMap<Int, DesktopPdfTextPageData>()

    fun textPageData(pageIndex: Int): DesktopPdfTextPageData =
        textPages.getOrPut(pageIndex) { source.textPage(pageIndex) }

    /** The character under the point, or else the nearest one within a short reach. */
    internal fun charHitAt(pageIndex: Int, point: Offset, canvasSize: IntSize): DesktopPdfCharHit? {
        if (canvasSize.width <= 0 || canvasSize.height <= 0) return null
        val boxes = textPageData(pageIndex).charBoxes
        val x = point.x / canvasSize.width
        val y = point.y / canvasSize.height
        val normalized = PdfNormalizedPoint(x, y)
        boxes.indexOfFirst { it != Rect.Zero && it.contains(Offset(x, y)) }.takeIf { it >= 0 }?.let {
            return DesktopPdfCharHit(it, "glyph", point, normalized)
        }
        var nearest = -1
        var nearestDistance = Float.MAX_VALUE
        boxes.forEachIndexed { index, box ->
            if (box == Rect.Zero) return@forEachIndexed
            val dx = (maxOf(box.left - x, 0f, x - box.right)) * canvasSize.width
            val dy = (maxOf(box.top - y, 0f, y - box.bottom)) * canvasSize.height
            val distance = hypot(dx, dy)
            if (distance < nearestDistance) {
                nearest = index
                nearestDistance = distance
            }
        }
        return if (nearest >= 0 && nearestDistance <= CHAR_HIT_REACH_PX) DesktopPdfCharHit(nearest, "nearest", point, normalized) else null
    }

    /** The word (letters and digits) under the point, or the single non-blank character there. */
    fun wordSelectionAt(pageIndex: Int, position: Offset, pageSize: IntSize): DesktopPdfTextSelection? {
        val hit = charHitAt(pageIndex, position, pageSize) ?: return null
        val text = textPageData(pageIndex).text
        if (text[hit.index].isWhitespace()) return null
        var start = hit.index
        var end = hit.index
        if (text[hit.index].isLetterOrDigit()) {
            while (start > 0 && text[start - 1].isLetterOrDigit()) start--
            while (end < text.length - 1 && text[end + 1].isLetterOrDigit()) end++
        }
        return selectionBetweenIndexes(pageIndex, start, end, pageSize, includeGlyphBounds = true)
    }

    /**
     * The characters from one index to the other, in either order. With glyph bounds each line's box is the union of all its
     * characters; the lighter preview takes only the line's first and last character.
     */
    fun selectionBetweenIndexes(
        pageIndex: Int,
        startIndex: Int,
        endIndex: Int,
        canvasSize: IntSize,
        includeGlyphBounds: Boolean,
    ): DesktopPdfTextSelection? {
        val page = textPageData(pageIndex)
        if (page.text.isEmpty()) return null
        val start = minOf(startIndex, endIndex).coerceIn(0, page.text.length - 1)
        val end = maxOf(startIndex, endIndex).coerceIn(0, page.text.length - 1)
        val lines = DesktopPdfium.lineRects(page, start, end).map { line ->
            if (includeGlyphBounds) line.reduce { a, b -> a.union(b) } else line.first().union(line.last())
        }
        return DesktopPdfTextSelection(
            startIndex = start,
            endIndex = end,
            text = page.text.substring(start, end + 1),
            lineBounds = lines.map { it.asPdfPageBounds() },
        )
    }

    internal fun linkAt(pageIndex: Int, position: Offset, canvasSize: IntSize): DesktopPdfLinkTarget? {
        if (canvasSize.width <= 0 || canvasSize.height <= 0) return null
        return source.linkAt(pageIndex, position.x / canvasSize.width, position.y / canvasSize.height)
    }

    fun close() = source.close()

    private companion object {
        val nextHandleId = AtomicLong()
        const val CHAR_HIT_REACH_PX = 12f
    }
}

private fun Rect.union(other: Rect) = Rect(minOf(left, other.left), minOf(top, other.top), maxOf(right, other.right), maxOf(bottom, other.bottom))

/** A rectangle in page fractions as the shared PDF model holds it. */
internal fun Rect.asPdfPageBounds(): PdfPageBounds = PdfPageBounds(left, top, right, bottom)

/** A rectangle in pixels on a canvas of the given size. */
data class DesktopPdfCanvasRect(val rect: Rect, val canvas: IntSize) {
    fun toPdfPageBounds(): PdfPageBounds =
        Rect(rect.left / canvas.width, rect.top / canvas.height, rect.right / canvas.width, rect.bottom / canvas.height).asPdfPageBounds()
}

/** The drag preview: the selection without per-glyph line boxes. */
internal fun selectionPreviewBetweenIndexes(
    document: DesktopPdfDocument,
    pageIndex: Int,
    startIndex: Int,
    endIndex: Int,
    canvasSize: IntSize,
): DesktopPdfTextSelection? = document.selectionBetweenIndexes(pageIndex, startIndex, endIndex, canvasSize, includeGlyphBounds = false)

internal fun linkAt(document: DesktopPdfDocument, pageIndex: Int, position: Offset, canvasSize: IntSize): DesktopPdfLinkTarget? =
    document.linkAt(pageIndex, position, canvasSize)
