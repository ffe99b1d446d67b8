/*
 * Persists bookmarks as JSON only when the encoded text differs from the file.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfBookmark
import com.zenrivia.reader.shared.pdf.SharedPdfBookmarkSerializer
import java.io.File

// Returns true when the sidecar file was rewritten; any failure yields false.
internal fun saveDesktopPdfBookmarksIfChanged(
    bookmarks: List<SharedPdfBookmark>,
    file: File,
): Boolean {
    return runCatching {
        // Encoding runs before any check, so an encoding failure also yields false.
        val nextJson = SharedPdfBookmarkSerializer.encode(bookmarks)
        when {
            // An empty list with an existing file is not deleted but rewritten with its encoded
            // form.
            bookmarks.isEmpty() && !file.isFile -> false
            file.isFile && file.readText() == nextJson -> false
            else -> {
                file.parentFile?.mkdirs()
                file.writeText(nextJson)
                true
            }
        }
    }.getOrDefault(false)
}
