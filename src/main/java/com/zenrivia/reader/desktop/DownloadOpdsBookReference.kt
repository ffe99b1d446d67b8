/*
 * Adapts a two-argument OPDS download callback into an object that carries its whole set of
 * dependencies. The constructor captures every collaborator once. Each call then passes all of
 * them, plus the entry and acquisition it receives, to downloadOpdsBook by name. No work or state
 * change happens here. The state holders, the job reference and the job map are the same instances
 * on every call, so anything downloadOpdsBook writes into them is seen by the next call and by any
 * other code holding those instances.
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
import com.zenrivia.reader.shared.opds.OpdsAcquisition
import com.zenrivia.reader.shared.opds.OpdsEntry
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

/**
 * Because the class implements the function type (OpdsEntry, OpdsAcquisition) -> Unit, an instance
 * can be stored or passed wherever such a callback is expected and called directly, as in
 * reference(entry, acquisition). The MutableState parameters are holders, not snapshots: their
 * references are fixed at construction, but their values can change between calls, so
 * downloadOpdsBook works on the current values. The four nullable cloud parameters are forwarded
 * unchanged, null included, and nothing here checks them.
 */
internal class DownloadOpdsBookReference(
    private val featurePolicy: SharedFeaturePolicy,
    private val scope: CoroutineScope,
    private val stateDelegate: MutableState<SharedReaderScreenState>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val customFontsDelegate: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase,
    private val opdsStateDelegate: MutableState<SharedOpdsScreenState>,
    private val opdsController: SharedOpdsController,
    private val opdsRepository: DesktopOpdsRepository,
    private val desktopStringResolver: SharedStringResolver,
    private val desktopBookImporter: DesktopBookImporter,
    private val desktopBookCloudSyncJobs: MutableMap<String, Job>,
    private val desktopAuthRepository: DesktopFirebaseAuthRepository,
    private val desktopInstallationIdStore: DesktopInstallationIdStore,
    private val desktopBuildProfile: DesktopBuildProfile,
    private val desktopCloudConfig: DesktopCloudConfig?,
    private val desktopFirestoreRepository: DesktopFirestoreRepository?,
    private val desktopGoogleDriveRepository: DesktopGoogleDriveRepository?,
    private val desktopCloudSyncJobDelegate: MutableState<Job?>,
    private val desktopCloudSync: DesktopCloudSync?,
    private val readerWindowsDelegate: MutableState<List<DesktopReaderWindowState>>,
    private val readerCloudStalePositionGuardsDelegate: MutableState<Map<String, BookItem>>,
    private val readerCloudDirtyBookIdsDelegate: MutableState<Set<String>>,
    private val readerCloudDirtyBaseTimestampsDelegate: MutableState<Map<String, Long>>,
    private val readerCloudDirtySidecarBookIdsDelegate: MutableState<Set<String>>,
    private val desktopCloudContentRetryJobDelegate: MutableState<Job?>,
) : (OpdsEntry, OpdsAcquisition) -> Unit {
    // Returns Unit and adds no handling of its own, so any exception thrown by downloadOpdsBook
    // reaches the caller unchanged.
    override fun invoke(
        entry: OpdsEntry,
        acquisition: OpdsAcquisition,
    ) {
        // Every argument is passed by name, so the order here does not have to match
        // downloadOpdsBook's parameter list. If a parameter there is renamed or removed,
        // compilation stops here instead of a value silently landing in the wrong slot. entry and
        // acquisition are the only per-call values; all the others come from fields.
        downloadOpdsBook(
            featurePolicy = featurePolicy,
            scope = scope,
            stateDelegate = stateDelegate,
            libraryProjector = libraryProjector,
            shelfRecordsDelegate = shelfRecordsDelegate,
            shelfRefsDelegate = shelfRefsDelegate,
            pendingLibraryPersistJob = pendingLibraryPersistJob,
            customFontsDelegate = customFontsDelegate,
            libraryDatabase = libraryDatabase,
            opdsStateDelegate = opdsStateDelegate,
            opdsController = opdsController,
            opdsRepository = opdsRepository,
            desktopStringResolver = desktopStringResolver,
            desktopBookImporter = desktopBookImporter,
            desktopBookCloudSyncJobs = desktopBookCloudSyncJobs,
            desktopAuthRepository = desktopAuthRepository,
            desktopInstallationIdStore = desktopInstallationIdStore,
            desktopBuildProfile = desktopBuildProfile,
            desktopCloudConfig = desktopCloudConfig,
            desktopFirestoreRepository = desktopFirestoreRepository,
            desktopGoogleDriveRepository = desktopGoogleDriveRepository,
            desktopCloudSyncJobDelegate = desktopCloudSyncJobDelegate,
            desktopCloudSync = desktopCloudSync,
            readerWindowsDelegate = readerWindowsDelegate,
            readerCloudStalePositionGuardsDelegate = readerCloudStalePositionGuardsDelegate,
            readerCloudDirtyBookIdsDelegate = readerCloudDirtyBookIdsDelegate,
            readerCloudDirtyBaseTimestampsDelegate = readerCloudDirtyBaseTimestampsDelegate,
            readerCloudDirtySidecarBookIdsDelegate = readerCloudDirtySidecarBookIdsDelegate,
            desktopCloudContentRetryJobDelegate = desktopCloudContentRetryJobDelegate,
            entry = entry,
            acquisition = acquisition,
        )
    }
}
