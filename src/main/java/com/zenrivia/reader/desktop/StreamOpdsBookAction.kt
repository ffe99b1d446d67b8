/*
 * Builds a desktop callback that streams a book from an OPDS catalog entry into the reader. The
 * library and screen state, cloud dirty-tracking holders, open-request counter, tab selection,
 * reader windows, sidecar save jobs, OPDS repository, reader engine, TTS adapter and AI settings
 * are bound once, when the action is built. Invoking the action with an entry and an optional
 * catalog passes everything, in order, to streamOpdsBook.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.opds.OpdsCatalog
import com.zenrivia.reader.shared.opds.OpdsEntry
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.ui.SharedAppTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * The catalog is nullable, and the factory passes null through unchanged, so handling it is left
 * to streamOpdsBook.
 */
fun interface StreamOpdsBookAction : (OpdsEntry, OpdsCatalog?) -> Unit

/**
 * desktopCreditCloudTtsControlsAvailable is a plain Boolean captured once, so an existing action
 * never sees a later change to it and must be rebuilt to pick up a new value. The MutableState,
 * ConcurrentHashMap and AtomicReference arguments, by contrast, are shared live objects.
 * readerCloudDirtyBookIds and readerCloudDirtySidecarBookIds share a type, so the compiler does
 * not check their positional order.
 */
fun desktopStreamOpdsBookAction(
    featurePolicy: SharedFeaturePolicy,
    state: MutableState<SharedReaderScreenState>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    scope: CoroutineScope,
    customFonts: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase,
    readerCloudDirtyBookIds: MutableState<Set<String>>,
    readerCloudDirtyBaseTimestamps: MutableState<Map<String, Long>>,
    readerCloudDirtySidecarBookIds: MutableState<Set<String>>,
    nextReaderOpenRequestId: MutableState<Long>,
    selectedTab: MutableState<SharedAppTab>,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    desktopBookSidecarSaveJobs: ConcurrentHashMap<String, Job>,
    opdsRepository: DesktopOpdsRepository,
    readerEngine: ReaderEngine,
    desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    desktopBuildProfile: DesktopBuildProfile,
    desktopCreditCloudTtsControlsAvailable: Boolean,
    aiByokSettings: MutableState<ReaderAiByokSettings>
) = StreamOpdsBookAction { entry, catalog ->
    streamOpdsBook(
        featurePolicy,
        state,
        libraryProjector,
        shelfRecords,
        shelfRefs,
        pendingLibraryPersistJob,
        scope,
        customFonts,
        libraryDatabase,
        readerCloudDirtyBookIds,
        readerCloudDirtyBaseTimestamps,
        readerCloudDirtySidecarBookIds,
        nextReaderOpenRequestId,
        selectedTab,
        readerWindows,
        desktopBookSidecarSaveJobs,
        opdsRepository,
        readerEngine,
        desktopTtsAdapter,
        desktopBuildProfile,
        desktopCreditCloudTtsControlsAvailable,
        aiByokSettings,
        entry,
        catalog
    )
}
