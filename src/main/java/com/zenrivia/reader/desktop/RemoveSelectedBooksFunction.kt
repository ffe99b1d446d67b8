/*
 * Wraps removal of the currently selected books as a no-argument callback. The constructor
 * captures the screen state, open reader windows, notice state, cloud dirty-tracking holders, auth
 * and installation stores, cloud configuration and sync, and the library persistence pieces.
 * Invoke passes every one of them to the package-level removeSelectedBooks. The callback itself
 * names no books.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord

/**
 * Each constructor parameter is stored as a private val and forwarded unchanged; libraryDatabase
 * and desktopCloudSync are nullable and reach removeSelectedBooks as null when absent.
 */
class RemoveSelectedBooksFunction(
    private val stateDelegate: androidx.compose.runtime.MutableState<SharedReaderScreenState>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val readerWindowsDelegate: androidx.compose.runtime.MutableState<List<DesktopReaderWindowState>>,
    private val desktopFeatureNoticeStateDelegate: androidx.compose.runtime.MutableState<DesktopFeatureNoticeState?>,
    private val closingReaderBookIdsDelegate: androidx.compose.runtime.MutableState<Set<String>>,
    private val readerCloudStalePositionGuardsDelegate: androidx.compose.runtime.MutableState<Map<String, BookItem>>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: androidx.compose.runtime.MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: androidx.compose.runtime.MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    private val customFontsDelegate: androidx.compose.runtime.MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase?,
    private val desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    private val readerCloudDirtyBookIdsDelegate: androidx.compose.runtime.MutableState<Set<String>>,
    private val readerCloudDirtyBaseTimestampsDelegate: androidx.compose.runtime.MutableState<Map<String, Long>>,
    private val readerCloudDirtySidecarBookIdsDelegate: androidx.compose.runtime.MutableState<Set<String>>,
    private val desktopAuthRepository: DesktopFirebaseAuthRepository,
    private val desktopInstallationIdStore: DesktopInstallationIdStore,
    private val featurePolicy: SharedFeaturePolicy,
    private val desktopBuildProfile: DesktopBuildProfile,
    private val desktopCloudConfig: DesktopCloudConfig,
    private val desktopCloudSync: DesktopCloudSync?
) : () -> Unit {
    // Implements () -> Unit, so an instance can be handed straight to any callback slot of that
    // type without a wrapping lambda.
    override fun invoke() {
        // The order here must match removeSelectedBooks' parameters. closingReaderBookIdsDelegate,
        // readerCloudDirtyBookIdsDelegate and readerCloudDirtySidecarBookIdsDelegate all have type
        // MutableState<Set<String>>, so a reordering among them compiles yet passes the wrong set
        // to each slot.
        com.zenrivia.reader.desktop.removeSelectedBooks(
            stateDelegate,
            scope,
            readerWindowsDelegate,
            desktopFeatureNoticeStateDelegate,
            closingReaderBookIdsDelegate,
            readerCloudStalePositionGuardsDelegate,
            libraryProjector,
            shelfRecordsDelegate,
            shelfRefsDelegate,
            pendingLibraryPersistJob,
            customFontsDelegate,
            libraryDatabase,
            desktopTtsAdapter,
            readerCloudDirtyBookIdsDelegate,
            readerCloudDirtyBaseTimestampsDelegate,
            readerCloudDirtySidecarBookIdsDelegate,
            desktopAuthRepository,
            desktopInstallationIdStore,
            featurePolicy,
            desktopBuildProfile,
            desktopCloudConfig,
            desktopCloudSync
        )
    }
}
