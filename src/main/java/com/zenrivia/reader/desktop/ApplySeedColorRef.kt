/*
 * Turns a chosen seed color into an AppSeedColorChanged action, reduces the current screen state
 * with it, and passes the result to updateState together with the library projector, shelf
 * holders, pending persist job, scope, custom fonts and library database, as a (Color) -> Unit
 * callback.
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

private class ApplySeedColorRef(
    private val stateDelegate: MutableState<SharedReaderScreenState>, private val libraryProjector: SharedLibraryStateProjector, private val shelfRecordsDelegate: MutableState<List<ShelfRecord>>, private val shelfRefsDelegate: MutableState<List<BookShelfRef>>, private val pendingLibraryPersistJob: AtomicReference<Job?>, private val scope: CoroutineScope, private val customFontsDelegate: MutableState<List<CustomFontItem>>, private val libraryDatabase: DesktopLibraryDatabase,
) : (Color) -> Unit {
  override operator fun invoke(color: Color) {
    // The reduced state is built from stateDelegate.value at each call, so every color change
    // starts from whatever state is current, not from a snapshot taken when the callback was made.
    updateState(libraryProjector, shelfRecordsDelegate, shelfRefsDelegate, stateDelegate,
        pendingLibraryPersistJob,
        scope, customFontsDelegate, libraryDatabase, stateDelegate.value.reduce(AppAction.AppSeedColorChanged(color
        = color)))
  }
}
