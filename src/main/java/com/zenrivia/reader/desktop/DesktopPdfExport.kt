package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.SaveMode
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfRichPageLayout
import java.io.File

/**
 * Saves a copy of the document: the original file as it is, or (ANNOTATED, for a PDF) a PDF with the reader's highlights,
 * ink and text boxes written into it as PDF annotations, and each page's rich text as a note on that page.
 */
fun saveDesktopPdfCopy(
    document: DesktopPdfDocument,
    target: File,
    mode: SaveMode,
    annotationSnapshot: List<SharedPdfAnnotation>,
    richTextSnapshot: List<SharedPdfRichPageLayout>,
) {
    val original = File(document.path)
    if (original.canonicalFile == target.canonicalFile) return
    if (mode == SaveMode.ANNOTATED && document.source is DesktopPdfium.PdfiumPageSource) {
        DesktopPdfium.saveAnnotatedCopy(document, target, annotationSnapshot, richTextSnapshot.filter { it.text.isNotBlank() })
    } else {
        original.copyTo(target, overwrite = true)
    }
}
