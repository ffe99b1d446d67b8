/*
 * Turns saving a book's original file into a (BookItem) -> Unit callback. The constructor captures
 * the state holders, scope, persist-job slot and optional database, and invoke forwards them
 * together with the book to the package-level saveDesktopOriginalFile.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord

class SaveDesktopOriginalFileFunction(
    private val stateDelegate: androidx.compose.runtime.MutableState<SharedReaderScreenState>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: androidx.compose.runtime.MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: androidx.compose.runtime.MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val customFontsDelegate: androidx.compose.runtime.MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase?
) : (BookItem) -> Unit {
    override fun invoke(book: BookItem) {
        // The book goes last and scope sits sixth, unlike its second place in the openReader call,
        // so this list follows saveDesktopOriginalFile's own signature rather than a shared
        // pattern; a null libraryDatabase is passed through as is.
        com.zenrivia.reader.desktop.saveDesktopOriginalFile(
            stateDelegate,
            libraryProjector,
            shelfRecordsDelegate,
            shelfRefsDelegate,
            pendingLibraryPersistJob,
            scope,
            customFontsDelegate,
            libraryDatabase,
            book
        )
    }
}
