/*
 * Suspending wrapper that passes the document to printDesktopPdfDocument.
 */
package com.zenrivia.reader.desktop

internal suspend fun requestPdfPrint(document: DesktopPdfDocument) {
    printDesktopPdfDocument(document)
}
