/*
 * Exposes saveDesktopOriginalFile as a callback of type (BookItem) -> Unit. The constructor
 * captures the reader state, library projector, shelf holders, pending persist job, coroutine
 * scope, custom fonts and optional library database once. Each call forwards them with the given
 * book, unchanged and by name.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * libraryDatabase may be null and is forwarded without a check, as are the shared MutableState
 * holders and the AtomicReference job slot.
 */
internal class SaveDesktopOriginalFileAction(
    private val stateDelegate: MutableState<SharedReaderScreenState>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val scope: CoroutineScope,
    private val customFontsDelegate: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase?,
) : (BookItem) -> Unit {
    override fun invoke(book: BookItem) {
        saveDesktopOriginalFile(
            stateDelegate = stateDelegate,
            libraryProjector = libraryProjector,
            shelfRecordsDelegate = shelfRecordsDelegate,
            shelfRefsDelegate = shelfRefsDelegate,
            pendingLibraryPersistJob = pendingLibraryPersistJob,
            scope = scope,
            customFontsDelegate = customFontsDelegate,
            libraryDatabase = libraryDatabase,
            book = book,
        )
    }
}
