/*
 * Saves sidecars for each book one at a time, in list order.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem

suspend fun saveFolderBookSidecars(booksToSave: List<BookItem>) {
    // An exception from one save stops the rest of the list.
    booksToSave.forEach { book ->
        DesktopLocalFolderSync.saveBookSidecars(book)
    }
}
