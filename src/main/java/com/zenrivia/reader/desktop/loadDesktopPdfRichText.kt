/*
 * Loads the rich-text sidecar into a SharedPdfRichDocument, or returns an empty document when the
 * file does not exist.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfRichDocument
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextLog
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextSerializer
import java.io.File

internal fun loadDesktopPdfRichText(richTextFile: File): SharedPdfRichDocument =
    if (!richTextFile.exists()) {
        SharedPdfRichDocument()
    } else {
        val raw = richTextFile.readText()
        // Logs a preview of the absolute path and the raw character count before decoding.
        SharedPdfRichTextLog.d(
            """desktop.loadRichText read path="${richTextFile.absolutePath.logPreview()}" rawLen=${raw.length}"""
        )
        SharedPdfRichTextSerializer.decode(raw)
    }
