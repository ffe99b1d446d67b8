package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.PdfZoomSpec

val DesktopPdfZoomSpec = PdfZoomSpec(
    maximumZoom = 8.0f,
    maxRenderPixels = 64_000_000,
)

/**
 * Recurses through causes, so a password exception wrapped at any depth returns true.
 */
fun Throwable.isDesktopPdfPasswordException(): Boolean =
    this is DesktopPdfPasswordException || cause?.isDesktopPdfPasswordException() == true
