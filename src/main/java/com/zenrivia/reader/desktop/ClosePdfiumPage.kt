package com.zenrivia.reader.desktop

import com.sun.jna.Pointer

/**
 * Reference to FPDF_ClosePage bound to a PdfiumLibrary.
 */
internal class ClosePdfiumPage(
    private val library: DesktopPdfium.PdfiumLibrary,
) : (Pointer) -> Unit {
    override fun invoke(page: Pointer) =
        library.FPDF_ClosePage(page)
}
