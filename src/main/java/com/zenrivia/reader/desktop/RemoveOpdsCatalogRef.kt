/*
 * Wraps OPDS catalog removal as a callback that takes the catalog and is built once with the
 * reader, library, shelf, cloud-sync, font, database and TTS objects that removeOpdsCatalog uses.
 * Most of these parameters are MutableState holders or an AtomicReference, so the callee receives
 * the holders themselves and works on their contents as they are at call time, not on values
 * frozen at construction. Invocation is a single forward, and only the catalog changes between
 * calls.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.opds.OpdsCatalog
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

internal class RemoveOpdsCatalogRef(
    private val opdsController: SharedOpdsController,
    private val opdsState: MutableState<SharedOpdsScreenState>,
    private val state: MutableState<SharedReaderScreenState>,
    private val scope: CoroutineScope,
    private val readerWindows: MutableState<List<DesktopReaderWindowState>>,
    private val desktopFeatureNoticeState: MutableState<DesktopFeatureNoticeState?>,
    private val closingReaderBookIds: MutableState<Set<String>>,
    private val readerCloudStalePositionGuards: MutableState<Map<String, BookItem>>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecords: MutableState<List<ShelfRecord>>,
    private val shelfRefs: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val customFonts: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase,
    private val desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    private val readerCloudDirtyBookIds: MutableState<Set<String>>,
    private val readerCloudDirtyBaseTimestamps: MutableState<Map<String, Long>>,
    private val readerCloudDirtySidecarBookIds: MutableState<Set<String>>,
    private val desktopStringResolver: SharedStringResolver,
) : (OpdsCatalog) -> Unit { override fun invoke(catalog: OpdsCatalog) {
        // The argument order follows the constructor order exactly, with the catalog last. Adding
        // a dependency means changing the constructor, this call and the callee together. Several
        // arguments share a type, such as closingReaderBookIds, readerCloudDirtyBookIds and
        // readerCloudDirtySidecarBookIds, which are all MutableState<Set<String>>, so swapping two
        // of them would still compile.
        removeOpdsCatalog(opdsController, opdsState, state, scope, readerWindows, desktopFeatureNoticeState, closingReaderBookIds, readerCloudStalePositionGuards, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts, libraryDatabase, desktopTtsAdapter, readerCloudDirtyBookIds, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds, desktopStringResolver, catalog)
    } }
