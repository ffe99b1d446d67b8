package com.zenrivia.reader.shared.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import kotlin.math.hypot

/** How far from a stroke a press still hits it, in canvas pixels. */
private const val INK_HIT_SLOP_PX = 8f

private fun PdfPageBounds.contains(position: Offset, canvasSize: IntSize): Boolean =
    position.x in left * canvasSize.width..right * canvasSize.width &&
        position.y in top * canvasSize.height..bottom * canvasSize.height

/** Whether a press at [position] on a canvas of [canvasSize] lands on this annotation. */
fun SharedPdfAnnotation.sharedPdfHitTest(position: Offset, canvasSize: IntSize): Boolean {
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return false
    if (bounds.any { it.contains(position, canvasSize) }) return true
    if (rect?.contains(position, canvasSize) == true) return true
    val reach = INK_HIT_SLOP_PX + strokeWidth / 2f
    return points.any { point ->
        hypot(point.x * canvasSize.width - position.x, point.y * canvasSize.height - position.y) <= reach
    }
}

/** Whether a press at [position] lands on this annotation stored in the PDF. */
fun SharedPdfEmbeddedAnnotation.sharedPdfEmbeddedHitTest(position: Offset, canvasSize: IntSize): Boolean =
    canvasSize.width > 0 && canvasSize.height > 0 && bounds.contains(position, canvasSize)
