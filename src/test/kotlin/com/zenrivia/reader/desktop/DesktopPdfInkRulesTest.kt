/*
 * Checks two PDF ink rules on a 1000×1000 canvas, where page points are fractions of the canvas (x
 * 0.5 is 500 px). The eraser hit test counts the path between two pointer samples, a wider eraser,
 * and the segment between a stroke's points. Dragging with snapping on keeps a highlighter on its
 * start height, but not a pen.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.ui.sharedPdfHitTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DesktopPdfInkRulesTest {
    private val canvas = IntSize(1000, 1000)

    @Test
    fun theEraserRemovesAStrokeItsMoveCrossedBetweenTwoSamples() {
        // The stroke is almost a dot, running from (500, 100) to (500, 101) in canvas pixels.
        val stroke = SharedPdfAnnotation(
            id = "ink_1", pageIndex = 0, kind = PdfAnnotationKind.INK, tool = PdfInkTool.PEN,
            points = listOf(PdfPagePoint(0.5f, 0.1f, 0), PdfPagePoint(0.5f, 0.101f, 1)),
            colorArgb = 0, strokeWidth = 2f, createdAt = 0,
        )
        // Both samples are far from the stroke; only the way between them crosses it.
        assertFalse(sharedPdfHitTest(stroke, Offset(700f, 100f), canvas))
        assertTrue(sharedPdfHitTest(stroke, Offset(700f, 100f), canvas, previousPoint = Offset(300f, 100f)))
        // A wide eraser reaches a stroke a plain press misses.
        assertFalse(sharedPdfHitTest(stroke, Offset(530f, 100f), canvas))
        assertTrue(sharedPdfHitTest(stroke, Offset(530f, 100f), canvas, strokeWidthPx = 80f))
        // A long line drawn with few points is hit between them.
        val line = stroke.copy(points = listOf(PdfPagePoint(0.1f, 0.5f, 0), PdfPagePoint(0.9f, 0.5f, 1)))
        // The line runs from (100, 500) to (900, 500); the press lands 5 px below its middle, far
        // from both end points.
        assertTrue(sharedPdfHitTest(line, Offset(500f, 505f), canvas))
    }

    @Test
    fun aSnappedHighlighterStrokeIsAStraightLineAtItsStartHeight() {
        val start = listOf(PdfPagePoint(0.1f, 0.2f, 0))
        // The second drag replaces the first point, leaving two points. The y stays at 0.2 (200
        // px) though the drags were at 260 and 240, and x 600 becomes 0.6.
        val snapped = start.withDesktopPdfDragPoint(Offset(400f, 260f), canvas, PdfInkTool.HIGHLIGHTER, true, 5)
            .withDesktopPdfDragPoint(Offset(600f, 240f), canvas, PdfInkTool.HIGHLIGHTER, true, 6)
        assertEquals(listOf(PdfPagePoint(0.1f, 0.2f, 0), PdfPagePoint(0.6f, 0.2f, 6)), snapped)
        val pen = start.withDesktopPdfDragPoint(Offset(400f, 260f), canvas, PdfInkTool.PEN, true, 5)
        // With the pen, the same drag keeps its own height, so 260 px becomes 0.26.
        assertEquals(listOf(PdfPagePoint(0.1f, 0.2f, 0), PdfPagePoint(0.4f, 0.26f, 5)), pen)
    }
}
