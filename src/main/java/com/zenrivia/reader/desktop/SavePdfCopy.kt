/*
 * Saves a copy of a desktop PDF document to the target file in the given save mode, passing the
 * annotation and rich-text snapshots unchanged to the desktop save routine.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.SaveMode
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfRichPageLayout
import java.io.File

fun savePdfCopy(
    document: DesktopPdfDocument,
    target: File,
    mode: SaveMode,
    annotationSnapshot: List<SharedPdfAnnotation>,
    richTextSnapshot: List<SharedPdfRichPageLayout>,
) {
    saveDesktopPdfCopy(
        document = document,
        target = target,
        mode = mode,
        annotationSnapshot = annotationSnapshot,
        richTextSnapshot = richTextSnapshot,
    )
}
