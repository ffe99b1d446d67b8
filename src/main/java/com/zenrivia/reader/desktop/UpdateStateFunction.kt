package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord

// Applies a new screen state; the trailing optional argument of updateState keeps its default.
class UpdateStateFunction(
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: androidx.compose.runtime.MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: androidx.compose.runtime.MutableState<List<BookShelfRef>>,
    private val stateDelegate: androidx.compose.runtime.MutableState<SharedReaderScreenState>,
    private val pendingLibraryPersistJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val customFontsDelegate: androidx.compose.runtime.MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase?
) : (SharedReaderScreenState) -> Unit {
    /**
     * stateDelegate is forwarded together with the new readerState, so updateState receives both the
     * holder and the proposed value.
     */
    override fun invoke(readerState: SharedReaderScreenState) {
        // Here libraryProjector and the shelf holders come before stateDelegate, unlike the other
        // wrappers. The order follows updateState's parameters.
        com.zenrivia.reader.desktop.updateState(
            libraryProjector,
            shelfRecordsDelegate,
            shelfRefsDelegate,
            stateDelegate,
            pendingLibraryPersistJob,
            scope,
            customFontsDelegate,
            libraryDatabase,
            readerState
        )
    }
}
