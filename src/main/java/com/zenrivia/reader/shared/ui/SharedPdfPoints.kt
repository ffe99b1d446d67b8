package com.zenrivia.reader.shared.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.PdfPagePoint

/** A point on a page canvas of [canvasSize] as a page-relative point (0 to 1 across and down). */
fun Offset.toSharedPdfPoint(canvasSize: IntSize, timestamp: Long): PdfPagePoint = PdfPagePoint(
    x = if (canvasSize.width > 0) x / canvasSize.width else 0f,
    y = if (canvasSize.height > 0) y / canvasSize.height else 0f,
    timestamp = timestamp,
)
