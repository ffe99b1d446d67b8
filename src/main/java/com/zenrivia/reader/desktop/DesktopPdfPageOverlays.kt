package com.zenrivia.reader.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation

/**
 * Joins the rectangles of one text line into one: rectangles whose vertical extents overlap by at
 * least half the smaller height lie on the same line. Lines come back top to bottom.
 */
internal fun mergePdfBoundsByLine(bounds: List<PdfPageBounds>): List<PdfPageBounds> {
    val lines = mutableListOf<PdfPageBounds>()
    for (rect in bounds.sortedWith(compareBy({ it.top }, { it.left }))) {
        val index = lines.indexOfFirst { line ->
            val overlap = minOf(line.bottom, rect.bottom) - maxOf(line.top, rect.top)
            overlap >= minOf(line.bottom - line.top, rect.bottom - rect.top) / 2f
        }
        if (index < 0) {
            lines += rect
        } else {
            val line = lines[index]
            lines[index] = PdfPageBounds(
                minOf(line.left, rect.left), minOf(line.top, rect.top),
                maxOf(line.right, rect.right), maxOf(line.bottom, rect.bottom),
            )
        }
    }
    return lines
}

@JvmName("mergePdfBoundsByLineOf")
internal fun List<PdfPageBounds>.mergePdfBoundsByLine(): List<PdfPageBounds> = mergePdfBoundsByLine(this)

/** Search matches on a page, drawn as translucent boxes over the text. */
@Composable
internal fun PdfSearchHighlightOverlay(highlights: List<PdfPageBounds>, canvasSize: IntSize, color: Color) {
    if (highlights.isEmpty()) return
    Canvas(Modifier.fillMaxSize()) {
        highlights.forEach { bounds ->
            drawRect(
                color = color,
                topLeft = Offset(bounds.left * canvasSize.width, bounds.top * canvasSize.height),
                size = Size((bounds.right - bounds.left) * canvasSize.width, (bounds.bottom - bounds.top) * canvasSize.height),
            )
        }
    }
}

/**
 * The annotation as drawn on [pageIndex] at [canvasSize]. A highlight made from a text range is
 * measured again from the page's text, one box per line, so it follows the glyphs at any size;
 * other annotations are drawn as stored.
 */
internal fun SharedPdfAnnotation.toRenderablePdfAnnotations(
    document: DesktopPdfDocument,
    pageIndex: Int,
    canvasSize: IntSize,
): List<SharedPdfAnnotation> {
    if (kind != PdfAnnotationKind.HIGHLIGHT || sourceStartIndex < 0 || sourceEndIndex < sourceStartIndex ||
        canvasSize.width <= 0 || canvasSize.height <= 0
    ) {
        return listOf(this)
    }
    val measured = runCatching {
        DesktopPdfium.textRectsForRange(document, pageIndex, sourceStartIndex, sourceEndIndex, canvasSize.width, canvasSize.height)
            .map { it.toPdfPageBounds() }
            .filter { it.right > it.left && it.bottom > it.top }
    }.getOrDefault(emptyList())
    return listOf(if (measured.isEmpty()) this else copy(bounds = mergePdfBoundsByLine(measured)))
}
