package com.zenrivia.reader.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

/** Where a book's search index is kept between openings: one file a book in the data folder. */
internal fun desktopPdfSearchIndexFile(document: DesktopPdfDocument): File =
    File(
        File(desktopDataDir(), "search-index"),
        MessageDigest.getInstance("SHA-256").digest(document.path.toByteArray()).take(12).joinToString("") { "%02x".format(it) } + ".idx",
    )

/**
 * Runs the reader's search: the saved index is restored when the book opens; the first query
 * starts indexing the remaining pages in the background (progress through
 * [onIndexedSearchPageCountChange], saved when complete); and each query, trimmed, is searched
 * over every page a moment after typing stops, its hits handed to [onSearchResultsChange].
 */
@Composable
internal fun DesktopPdfSearchEffects(
    document: DesktopPdfDocument,
    searchQuery: String,
    onIndexedSearchPageCountChange: (Int) -> Unit,
    onSearchIndexingChange: (Boolean) -> Unit,
    onSearchResultsChange: (List<SharedPdfSearchResult>) -> Unit,
) {
    val currentQuery = rememberUpdatedState(searchQuery)
    LaunchedEffect(document) {
        val searchIndexFile = desktopPdfSearchIndexFile(document)
        val restored = withContext(Dispatchers.IO) {
            runCatching { restoreDesktopPdfSearchPageCount(document, searchIndexFile) }.getOrDefault(0)
        }
        onIndexedSearchPageCountChange(restored)
        if (restored >= document.pageCount) return@LaunchedEffect
        snapshotFlow { currentQuery.value.isNotBlank() }.first { it }
        onSearchIndexingChange(true)
        try {
            withContext(Dispatchers.IO) {
                runCatching { buildDesktopPdfSearchIndex(document, searchIndexFile, onIndexedSearchPageCountChange) }
                    .onFailure { System.err.println("Search index of ${document.title} not kept: ${it.message}") }
            }
        } finally {
            onSearchIndexingChange(false)
        }
    }
    LaunchedEffect(document, searchQuery) {
        val query = searchQuery.trim()
        if (query.isEmpty()) {
            onSearchResultsChange(emptyList())
            return@LaunchedEffect
        }
        delay(SEARCH_TYPING_PAUSE_MS)
        onSearchResultsChange(withContext(Dispatchers.IO) { searchDesktopPdfResults(document, query) })
    }
}

/** How long typing must pause before the query is searched. */
private const val SEARCH_TYPING_PAUSE_MS = 200L
