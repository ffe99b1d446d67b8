/*
 * Forwards a desktop PDF text search straight to DesktopPdfium; the query is passed on as given,
 * with no normalization here.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult

internal suspend fun searchDesktopPdfResults(
    document: DesktopPdfDocument,
    normalizedQuery: String,
): List<SharedPdfSearchResult> = DesktopPdfium.search(document, normalizedQuery)
