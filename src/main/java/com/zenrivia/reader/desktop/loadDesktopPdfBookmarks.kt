/*
 * Reads the whole bookmark sidecar as text and decodes it; a missing file makes readText throw.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfBookmark
import com.zenrivia.reader.shared.pdf.SharedPdfBookmarkSerializer
import java.io.File

internal fun loadDesktopPdfBookmarks(bookmarkFile: File): List<SharedPdfBookmark> =
    SharedPdfBookmarkSerializer.decode(bookmarkFile.readText())
