/*
 * Binds the library and screen-state dependencies so that a new SharedReaderScreenState can be
 * applied through one call that takes only that state. invoke passes the given readerState to
 * updateState together with every captured holder.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class EpistemeDesktopAppUpdateStateAction(
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecords: MutableState<List<ShelfRecord>>,
    private val shelfRefs: MutableState<List<BookShelfRef>>,
    private val screenState: MutableState<SharedReaderScreenState>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val scope: CoroutineScope,
    private val customFonts: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase
) {
    /**
     * readerState is the only input that changes per call. Everything else is fixed at
     * construction, so repeated calls act on the same shelf lists, pending job reference, scope
     * and database.
     */
    operator fun invoke(readerState: SharedReaderScreenState) {
        updateState(
            libraryProjector = libraryProjector,
            shelfRecords = shelfRecords,
            shelfRefs = shelfRefs,
            screenState = screenState,
            pendingLibraryPersistJob = pendingLibraryPersistJob,
            scope = scope,
            customFonts = customFonts,
            libraryDatabase = libraryDatabase,
            readerState = readerState,
        )
    }
}
