package com.zenrivia.reader.desktop

import com.sun.jna.Pointer

/**
 * Reference to FPDF_ClosePage bound to a receiver that must be a PdfiumLibrary, or invoke fails
 * the cast.
 */
internal class DesktopPdfiumLoadPage1(
    private val receiver: Any,
) : (Pointer) -> Unit {
    override fun invoke(p: Pointer) =
        (receiver as DesktopPdfium.PdfiumLibrary).FPDF_ClosePage(p)
}
