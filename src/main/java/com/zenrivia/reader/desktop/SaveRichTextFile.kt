/*
 * Serializes a rich document to text and writes it to a file, replacing any existing content.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfRichDocument
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextSerializer
import java.io.File

fun saveRichTextFile(
    richTextFile: File,
    richDocument: SharedPdfRichDocument,
) {
    // A bare filename has no parent, so no directories are created.
    richTextFile.parentFile?.mkdirs()
    richTextFile.writeText(SharedPdfRichTextSerializer.encode(richDocument))
}
