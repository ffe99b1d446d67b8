package com.zenrivia.reader.shared

/**
 * A book in the library. path is the app's own copy of the file; title and author come from the
 * file's metadata when it has them; addedAt orders the library. The reading position fields are
 * what a reader saves when it closes.
 */
data class BookItem(
    val id: String,
    val path: String?,
    val displayName: String,
    val type: FileType,
    val title: String? = null,
    val author: String? = null,
    val addedAt: Long = 0L,
    val lastPageIndex: Int? = null,
    val progressPercentage: Float? = null,
    val readerPosition: ReaderLocator? = null,
    val readerBookmarks: List<ReaderLocator> = emptyList(),
    val readerHighlights: List<ReaderLocator> = emptyList(),
)
