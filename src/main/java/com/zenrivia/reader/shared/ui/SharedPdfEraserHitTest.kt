package com.zenrivia.reader.shared.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import kotlin.math.hypot

/**
 * The eraser's hit test: the whole way from [previousPoint] to [position] is swept, so a fast move
 * still erases what it crossed, and strokes within half the eraser's width are hit too.
 */
fun sharedPdfHitTest(
    annotation: SharedPdfAnnotation,
    position: Offset,
    canvasSize: IntSize,
    previousPoint: Offset? = null,
    strokeWidthPx: Float = 0f,
): Boolean {
    val from = previousPoint ?: position
    val steps = ((position - from).getDistance() / 4f).toInt()
    val reach = strokeWidthPx / 2f
    return (0..steps).any { step ->
        val sample = if (steps == 0) position else lerp(from, position, step / steps.toFloat())
        annotation.sharedPdfHitTest(sample, canvasSize) || annotation.points.any { point ->
            hypot(point.x * canvasSize.width - sample.x, point.y * canvasSize.height - sample.y) <= reach
        }
    }
}
