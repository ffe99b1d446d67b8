/*
 * Records an integer index and a source string together with a Compose Offset and a normalized
 * point, all held as one immutable value.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset

import com.zenrivia.reader.shared.pdf.PdfNormalizedPoint

internal data class DesktopPdfCharHit(
    val index: Int,
    val source: String,
    val point: Offset,
    val normalized: PdfNormalizedPoint,
)
