package com.zenrivia.reader.desktop

import com.sun.jna.Pointer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to FPDF_ClosePage bound to a receiver that must be a PdfiumLibrary, or invoke fails
 * the cast.
 */
internal class DesktopPdfiumLoadPage1(
    receiver: Any,
) :
    FunctionReferenceImpl(
        1,
        receiver,
        DesktopPdfium.PdfiumLibrary::class.java,
        "FPDF_ClosePage",
        "FPDF_ClosePage(Lcom/sun/jna/Pointer;)V",
        0
    ),
    Function1<Pointer, Unit> {
    override fun invoke(p: Pointer) =
        (receiver as DesktopPdfium.PdfiumLibrary).FPDF_ClosePage(p)
}
