package com.zenrivia.reader.shared

/**
 * The app's state. rawLibraryBooks is the library as stored; libraryBooks is what the library
 * screen lists, made from it by SharedLibraryStateProjector. selectedBookIds is the library's
 * multi-selection.
 */
data class SharedReaderScreenState(
    val rawLibraryBooks: List<BookItem> = emptyList(),
    val libraryBooks: List<BookItem> = emptyList(),
    val selectedBookIds: Set<String> = emptySet(),
    val appSeedColorArgb: Int? = null,
    val isFolderSyncEnabled: Boolean = false,
)
