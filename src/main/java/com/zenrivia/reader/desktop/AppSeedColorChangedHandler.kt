/*
 * Handles a seed colour change by reducing the current screen state with an AppSeedColorChanged
 * action, then passing the new state to updateState together with the library, shelf, font and
 * persistence holders.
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

/**
 * Implements the (Color?) -> Unit function type, so an instance can go wherever a colour callback
 * is expected. It keeps the holders it was built with and reads their values only when called.
 */
internal class AppSeedColorChangedHandler(
    private val stateDelegate: MutableState<SharedReaderScreenState>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val scope: CoroutineScope,
    private val customFontsDelegate: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase
) : (Color?) -> Unit {
    /**
     * The reduced state comes from stateDelegate.value at call time, before updateState runs. A
     * null colour goes into the action unchanged.
     */
    override fun invoke(color: Color?) = updateState(
        libraryProjector,
        shelfRecordsDelegate,
        shelfRefsDelegate,
        stateDelegate,
        pendingLibraryPersistJob,
        scope,
        customFontsDelegate,
        libraryDatabase,
        reduce(stateDelegate.value, AppAction.AppSeedColorChanged(color))
    )
}
