package com.zenrivia.reader.shared.pdf

import kotlin.math.sqrt

/**
 * A stroke point in page-relative coordinates: x and y run from 0 to 1 across the page, so a
 * stroke keeps its place at any zoom.
 */
data class PdfPagePoint(
    val x: Float,
    val y: Float,
    val timestamp: Long,
)

/** A position on the page, 0 to 1 across and down. */
data class PdfNormalizedPoint(
    val x: Float,
    val y: Float,
)

/** A rectangle on the page, each edge a fraction (0 to 1) of the page's width or height. */
data class PdfPageBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)

/**
 * The zoom range of the reader and the largest bitmap a page render may allocate.
 */
class PdfZoomSpec(
    val maximumZoom: Float,
    val maxRenderPixels: Int,
    val minimumZoom: Float = 1f,
) {
    fun clamp(scale: Float): Float = scale.coerceIn(minimumZoom, maximumZoom)

    /**
     * The clamped scale, lowered further when a page of width x height units would need more than
     * maxRenderPixels pixels at that scale.
     */
    fun safeRenderScale(width: Float, height: Float, scale: Float): Float {
        val clamped = clamp(scale)
        val area = width * height
        if (area <= 0f) return clamped
        return minOf(clamped, sqrt(maxRenderPixels / area))
    }
}
