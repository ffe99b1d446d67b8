package com.zenrivia.reader.desktop

import java.awt.Graphics2D
import java.awt.print.Printable
import java.awt.print.PrinterJob

/** Prints the document through the system print dialog, with the pages of [desktopPdfPrintable]. */
fun printDesktopPdfDocument(document: DesktopPdfDocument) {
    val job = PrinterJob.getPrinterJob()
    job.jobName = document.title
    job.setPrintable(desktopPdfPrintable(document))
    if (job.printDialog()) job.print()
}

/** The pages handed to the printer job: each page rendered at 144 dpi and fitted to the printable area. */
internal fun desktopPdfPrintable(document: DesktopPdfDocument) = Printable { graphics, format, pageIndex ->
    val size = document.pageSizes.getOrNull(pageIndex) ?: return@Printable Printable.NO_SUCH_PAGE
    val image = document.source.render(pageIndex, (size.width * 2).toInt().coerceAtLeast(1), (size.height * 2).toInt().coerceAtLeast(1))
    val fit = minOf(format.imageableWidth / size.width, format.imageableHeight / size.height)
    (graphics as Graphics2D).drawImage(
        image,
        format.imageableX.toInt(),
        format.imageableY.toInt(),
        (size.width * fit).toInt(),
        (size.height * fit).toInt(),
        null,
    )
    Printable.PAGE_EXISTS
}
