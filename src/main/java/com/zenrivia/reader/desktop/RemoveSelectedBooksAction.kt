/*
 * Turns removeSelectedBooks into a no-argument callback of type () -> Unit that UI code can bind
 * directly to a control. The constructor captures a wide set of values: reader state, open reader
 * windows, the notice and closing-book holders, library persistence pieces, and the cloud
 * dirty-tracking and stale-position holders. It also captures the TTS, auth, installation-ID and
 * cloud objects. invoke forwards all of these, unchanged and by name, to removeSelectedBooks. The
 * action takes no input of its own, so everything the removal works with reaches it through these
 * captured objects.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * libraryDatabase, desktopAuthRepository, desktopCloudConfig and desktopCloudSync are nullable and
 * are passed on as they are; any handling of their absence happens in removeSelectedBooks, not
 * here.
 */
internal class RemoveSelectedBooksAction(
    private val stateDelegate: MutableState<SharedReaderScreenState>,
    private val scope: CoroutineScope,
    private val readerWindowsDelegate: MutableState<List<DesktopReaderWindowState>>,
    private val desktopFeatureNoticeStateDelegate: MutableState<DesktopFeatureNoticeState?>,
    private val closingReaderBookIdsDelegate: MutableState<Set<String>>,
    private val readerCloudStalePositionGuardsDelegate: MutableState<Map<String, BookItem>>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val customFontsDelegate: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase?,
    private val desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    private val readerCloudDirtyBookIdsDelegate: MutableState<Set<String>>,
    private val readerCloudDirtyBaseTimestampsDelegate: MutableState<Map<String, Long>>,
    private val readerCloudDirtySidecarBookIdsDelegate: MutableState<Set<String>>,
    private val desktopAuthRepository: DesktopFirebaseAuthRepository?,
    private val desktopInstallationIdStore: DesktopInstallationIdStore,
    private val featurePolicy: SharedFeaturePolicy,
    private val desktopBuildProfile: DesktopBuildProfile,
    private val desktopCloudConfig: DesktopCloudConfig?,
    private val desktopCloudSync: DesktopCloudSync?,
) : () -> Unit {
    // Each call forwards the same captured holders again; nothing in this class stops two calls
    // from overlapping.
    override fun invoke() {
        // Named arguments matter here because closingReaderBookIdsDelegate,
        // readerCloudDirtyBookIdsDelegate and readerCloudDirtySidecarBookIdsDelegate all have the
        // type MutableState<Set<String>>, so swapping any two of them positionally would still
        // compile.
        removeSelectedBooks(
            stateDelegate = stateDelegate,
            scope = scope,
            readerWindowsDelegate = readerWindowsDelegate,
            desktopFeatureNoticeStateDelegate = desktopFeatureNoticeStateDelegate,
            closingReaderBookIdsDelegate = closingReaderBookIdsDelegate,
            readerCloudStalePositionGuardsDelegate = readerCloudStalePositionGuardsDelegate,
            libraryProjector = libraryProjector,
            shelfRecordsDelegate = shelfRecordsDelegate,
            shelfRefsDelegate = shelfRefsDelegate,
            pendingLibraryPersistJob = pendingLibraryPersistJob,
            customFontsDelegate = customFontsDelegate,
            libraryDatabase = libraryDatabase,
            desktopTtsAdapter = desktopTtsAdapter,
            readerCloudDirtyBookIdsDelegate = readerCloudDirtyBookIdsDelegate,
            readerCloudDirtyBaseTimestampsDelegate = readerCloudDirtyBaseTimestampsDelegate,
            readerCloudDirtySidecarBookIdsDelegate = readerCloudDirtySidecarBookIdsDelegate,
            desktopAuthRepository = desktopAuthRepository,
            desktopInstallationIdStore = desktopInstallationIdStore,
            featurePolicy = featurePolicy,
            desktopBuildProfile = desktopBuildProfile,
            desktopCloudConfig = desktopCloudConfig,
            desktopCloudSync = desktopCloudSync,
        )
    }
}
