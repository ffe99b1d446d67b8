package com.zenrivia.reader.shared

/**
 * Makes the library's visible state from the stored one: the books listed newest first, and a
 * selection that holds only books still in the library.
 */
class SharedLibraryStateProjector {
    fun project(state: SharedReaderScreenState): SharedReaderScreenState {
        val books = state.rawLibraryBooks.sortedByDescending { it.addedAt }
        val ids = books.mapTo(HashSet()) { it.id }
        return state.copy(libraryBooks = books, selectedBookIds = state.selectedBookIds.filterTo(HashSet()) { it in ids })
    }
}
