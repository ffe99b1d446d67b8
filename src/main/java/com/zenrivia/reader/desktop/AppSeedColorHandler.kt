/*
 * Turns a seed color choice into a reader state change. The current shared state is reduced with
 * an AppSeedColorChanged action, and the result goes to updateState together with the library
 * projector, shelf lists, pending persist job, scope, custom fonts and library database. Instances
 * are function values taking a Color, so one can be passed wherever a color callback is expected.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zenrivia.reader.shared.AppAction
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reduce
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class AppSeedColorHandler(
    private val state: MutableState<SharedReaderScreenState>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecords: MutableState<List<ShelfRecord>>,
    private val shelfRefs: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val scope: CoroutineScope,
    private val customFonts: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // The reduction starts from whatever state.value holds when the callback runs, not from a
        // value captured at construction.
        val nextState = state.value.reduce(AppAction.AppSeedColorChanged(color))
        updateState(
            libraryProjector,
            shelfRecords,
            shelfRefs,
            state,
            pendingLibraryPersistJob,
            scope,
            customFonts,
            libraryDatabase,
            nextState,
        )
    }
}
