package com.zenrivia.reader.shared

import com.zenrivia.reader.shared.reader.ReaderSettings

/**
 * The app's state. rawLibraryBooks is the library as stored; libraryBooks is what the library
 * screen lists, made from it by SharedLibraryStateProjector. selectedBookIds is the library's
 * multi-selection. readerSettings are what books open with; fontDownloadError tells why the last font download failed.
 */
data class SharedReaderScreenState(
    val rawLibraryBooks: List<BookItem> = emptyList(),
    val libraryBooks: List<BookItem> = emptyList(),
    val selectedBookIds: Set<String> = emptySet(),
    val appSeedColorArgb: Int? = null,
    val isFolderSyncEnabled: Boolean = false,
    val readerSettings: ReaderSettings = ReaderSettings(),
    val fontDownloadError: String? = null,
)
