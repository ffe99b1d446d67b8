package com.zenrivia.reader.shared.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation

/** How far beyond the two half widths the eraser still reaches a stroke, in canvas pixels. */
private const val ERASER_SLOP_PX = 8f

/** The distance from [point] to the segment from [start] to [end]. */
private fun distanceToSegment(point: Offset, start: Offset, end: Offset): Float {
    val segment = end - start
    val lengthSquared = segment.x * segment.x + segment.y * segment.y
    val along = if (lengthSquared == 0f) 0f else ((point - start).let { it.x * segment.x + it.y * segment.y } / lengthSquared).coerceIn(0f, 1f)
    return (point - (start + segment * along)).getDistance()
}

/**
 * The eraser's hit test: the whole way from [previousPoint] to [position] is swept, so a fast move
 * still erases what it crossed; a stroke is hit anywhere along its lines, within half the eraser's
 * width [strokeWidthPx] of them.
 */
fun sharedPdfHitTest(
    annotation: SharedPdfAnnotation,
    position: Offset,
    canvasSize: IntSize,
    previousPoint: Offset? = null,
    strokeWidthPx: Float = 0f,
): Boolean {
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return false
    val from = previousPoint ?: position
    val steps = ((position - from).getDistance() / 4f).toInt()
    val reach = ERASER_SLOP_PX + annotation.strokeWidth / 2f + strokeWidthPx / 2f
    val line = annotation.points.map { Offset(it.x * canvasSize.width, it.y * canvasSize.height) }
    return (0..steps).any { step ->
        val sample = if (steps == 0) position else lerp(from, position, step / steps.toFloat())
        annotation.sharedPdfHitTest(sample, canvasSize) ||
            line.indices.any { index -> distanceToSegment(sample, line[index], line.getOrElse(index + 1) { line[index] }) <= reach }
    }
}
