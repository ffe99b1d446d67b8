/*
 * Returns restoreDesktopPdfSearchIndex's Int result unchanged as the restored search page count.
 */
package com.zenrivia.reader.desktop

import java.io.File

internal fun restoreDesktopPdfSearchPageCount(
    document: DesktopPdfDocument,
    searchIndexFile: File,
): Int = restoreDesktopPdfSearchIndex(document, searchIndexFile)
