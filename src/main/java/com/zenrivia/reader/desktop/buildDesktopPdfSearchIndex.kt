package com.zenrivia.reader.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.io.File

// Indexes all pages, reporting progress, and persists the index unless the scope was cancelled.
internal suspend fun CoroutineScope.buildDesktopPdfSearchIndex(
    document: DesktopPdfDocument,
    searchIndexFile: File,
    onIndexedSearchPageCountChange: (Int) -> Unit,
) {
    // The isActive check lets indexing stop early on cancellation; the second progress argument is
    // ignored.
    DesktopPdfium.indexSearchPages(
        document,
        { indexed, _ ->
            onIndexedSearchPageCountChange(indexed)
            logPdfZoomPerf { "search_index_progress indexed=$indexed/${document.pageCount}" }
        },
        { isActive },
    )
    // A cancelled run never persists a partial index.
    if (isActive) {
        saveDesktopPdfSearchIndex(document, searchIndexFile)
    }
}
