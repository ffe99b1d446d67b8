/*
 * Writes annotations to their sidecar only when the encoded JSON differs from the file, and
 * deletes the file once the list is empty.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotationSerializer
import java.io.File

// Returns true when the sidecar file was rewritten or deleted; any failure yields false.
internal fun saveDesktopPdfAnnotationsIfChanged(
    annotations: List<SharedPdfAnnotation>,
    file: File,
): Boolean {
    return runCatching {
        val nextJson = SharedPdfAnnotationSerializer.encode(annotations)
        when {
            // Here the result is delete()'s own success flag.
            annotations.isEmpty() && file.isFile -> file.delete()
            annotations.isEmpty() -> false
            // A full text comparison skips rewrites, so saving the same annotations twice returns
            // false.
            file.isFile && file.readText() == nextJson -> false
            else -> {
                // The mkdirs result is ignored; if writeText throws, runCatching turns it into
                // false.
                file.parentFile?.mkdirs()
                file.writeText(nextJson)
                true
            }
        }
    }.getOrDefault(false)
}
