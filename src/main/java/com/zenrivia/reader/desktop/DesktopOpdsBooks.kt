/*
 * Joins OPDS catalog entries to the library and the reader windows. downloadOpdsBook fetches an
 * acquisition into a temporary folder, passes it through importDesktopBooks and records its
 * progress and final message in the entry's download state. streamOpdsBook builds a BookItem whose
 * path is a stream URI and hands it to openReader without importing anything. removeOpdsCatalog
 * drops a catalog and closes the reader windows streaming from it, clearing their per-book cloud
 * tracking the same way removeSelectedBooks does for library books.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.FileType
import com.zenrivia.reader.shared.ImportedBookFile
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.opds.OpdsAcquisition
import com.zenrivia.reader.shared.opds.OpdsCatalog
import com.zenrivia.reader.shared.opds.OpdsEntry
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsDownloadState
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import com.zenrivia.reader.shared.opds.SharedOpdsStreamUri
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.ui.SharedAppTab
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Downloads an acquisition's file into a temporary folder, with its progress on the entry, and
 * imports it into the library like a chosen file; the entry's download state ends with the
 * import's outcome or the failure.
 */
internal fun downloadOpdsBook(
    featurePolicy: SharedFeaturePolicy,
    scope: CoroutineScope,
    stateDelegate: MutableState<SharedReaderScreenState>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    customFontsDelegate: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase,
    opdsStateDelegate: MutableState<SharedOpdsScreenState>,
    opdsController: SharedOpdsController,
    opdsRepository: DesktopOpdsRepository,
    desktopStringResolver: SharedStringResolver,
    desktopBookImporter: DesktopBookImporter,
    desktopBookCloudSyncJobs: MutableMap<String, Job>,
    desktopAuthRepository: DesktopFirebaseAuthRepository,
    desktopInstallationIdStore: DesktopInstallationIdStore,
    desktopBuildProfile: DesktopBuildProfile,
    desktopCloudConfig: DesktopCloudConfig?,
    desktopFirestoreRepository: DesktopFirestoreRepository?,
    desktopGoogleDriveRepository: DesktopGoogleDriveRepository?,
    desktopCloudSyncJobDelegate: MutableState<Job?>,
    desktopCloudSync: DesktopCloudSync?,
    readerWindowsDelegate: MutableState<List<DesktopReaderWindowState>>,
    readerCloudStalePositionGuardsDelegate: MutableState<Map<String, BookItem>>,
    readerCloudDirtyBookIdsDelegate: MutableState<Set<String>>,
    readerCloudDirtyBaseTimestampsDelegate: MutableState<Map<String, Long>>,
    readerCloudDirtySidecarBookIdsDelegate: MutableState<Set<String>>,
    desktopCloudContentRetryJobDelegate: MutableState<Job?>,
    entry: OpdsEntry,
    acquisition: OpdsAcquisition,
): Job {
    // The entry is marked as downloading before the coroutine starts, so the screen updates at
    // once; a null progress means no amount is known until the first progress callback.
    emitOpds(opdsStateDelegate, opdsController.updateDownloadState(entry.id, SharedOpdsDownloadState(isDownloading = true, progress = null)))
    return scope.launch {
        // Each download gets its own new temporary folder, so two entries with the same title
        // cannot overwrite each other's file.
        val folder = Files.createTempDirectory("opds-download").toFile()
        // Path separators, characters not allowed in file names and control characters become
        // underscores, e.g. "A/B: C?" gives "A_B_ C_"; a title that is blank after trimming
        // becomes "book".
        val name = entry.title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().ifEmpty { "book" }
        val file = File(folder, "$name.${acquisition.fileExtension ?: "bin"}")
        // A local notice state receives the import's message in place of the app's feature notice,
        // so the outcome is shown on the entry.
        val notice = mutableStateOf<DesktopFeatureNoticeState?>(null)
        // A failure in either the download or the import lands in outcome, so the download state
        // below is always reset.
        val outcome = runCatching {
            opdsController.download(acquisition, file) { progress ->
                reportOpdsDownloadProgress(opdsController, entry, progress, opdsStateDelegate)
            }
            // join waits for the import to finish, so the file still exists while it is copied and
            // the notice is filled in before it is read.
            importDesktopBooks(
                listOf(ImportedBookFile(file.path, file.name)), desktopBookImporter, stateDelegate, libraryProjector,
                shelfRecordsDelegate, shelfRefsDelegate, pendingLibraryPersistJob, scope, customFontsDelegate, libraryDatabase, notice,
            ).join()
        }
        // The temporary folder is deleted on both success and failure, once the import has
        // finished with the file.
        folder.deleteRecursively()
        // A failure message takes precedence; otherwise the import's own notice is used, e.g.
        // "Imported 0 book(s). 1 already in the library." when the book is already there.
        val message = outcome.exceptionOrNull()?.let { "Download failed: ${it.message}" } ?: notice.value?.message
        emitOpds(
            opdsStateDelegate,
            opdsController.updateDownloadState(entry.id, SharedOpdsDownloadState(isDownloading = false, progress = null, message = message)),
        )
    }
}

/**
 * Opens a catalog book in a reader window without importing it: its path is an OPDS stream URI,
 * and the reader fetches each page image when it shows it. The pages are images, so the book
 * opens as a comic.
 */
internal fun streamOpdsBook(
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
    aiByokSettings: MutableState<ReaderAiByokSettings>,
    entry: OpdsEntry,
    catalog: OpdsCatalog?,
) {
    // Without a stream template or a catalog id nothing opens and no error is shown.
    val template = entry.streamUrlTemplate ?: return
    val catalogId = catalog?.id ?: return
    // A missing page count is passed as 0.
    val stream = SharedOpdsStreamUri(catalogId, template, entry.streamPageCount ?: 0)
    // The id combines the catalog id and the entry id, so the same entry from two catalogs gets
    // two ids and reopening it gives the same id; this function does not add the book to
    // rawLibraryBooks.
    val book = BookItem(
        id = "opds:$catalogId:${entry.id}",
        path = stream.toString(),
        displayName = entry.title,
        type = FileType.CBZ,
        title = entry.title.ifBlank { null },
        author = entry.author,
    )
    openReader(
        featurePolicy, scope, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts,
        libraryDatabase, readerCloudDirtyBookIds, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds,
        nextReaderOpenRequestId, selectedTab, readerWindows, desktopBookSidecarSaveJobs, opdsRepository, readerEngine,
        desktopTtsAdapter, desktopBuildProfile, desktopCreditCloudTtsControlsAvailable, aiByokSettings, book,
    )
}

/** Removes a saved catalog; the reader windows streaming its books close. */
internal fun removeOpdsCatalog(
    opdsController: SharedOpdsController,
    opdsState: MutableState<SharedOpdsScreenState>,
    state: MutableState<SharedReaderScreenState>,
    scope: CoroutineScope,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    desktopFeatureNoticeState: MutableState<DesktopFeatureNoticeState?>,
    closingReaderBookIds: MutableState<Set<String>>,
    readerCloudStalePositionGuards: MutableState<Map<String, BookItem>>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    customFonts: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase,
    desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    readerCloudDirtyBookIds: MutableState<Set<String>>,
    readerCloudDirtyBaseTimestamps: MutableState<Map<String, Long>>,
    readerCloudDirtySidecarBookIds: MutableState<Set<String>>,
    desktopStringResolver: SharedStringResolver,
    catalog: OpdsCatalog,
) {
    // The catalog leaves the controller's state first, before any window is touched.
    emitOpds(opdsState, opdsController.removeCatalog(catalog))
    // A window matches only when its book path parses as a stream URI of this catalog, so library
    // books with file paths are never closed here.
    val ids = readerWindows.value
        .filter { SharedOpdsStreamUri.parse(it.book.path.orEmpty())?.catalogId == catalog.id }
        .mapTo(HashSet()) { it.bookId }
    if (ids.isNotEmpty()) {
        // As in removeSelectedBooks, the ids are marked as closing before their windows leave the
        // list.
        closingReaderBookIds.value += ids
        readerWindows.value = readerWindows.value.filterNot { it.bookId in ids }
        // The stale-position guard and the dirty marks of the closed books are dropped, so no
        // cloud tracking stays behind for the streamed ids.
        readerCloudStalePositionGuards.value -= ids
        readerCloudDirtyBookIds.value -= ids
        readerCloudDirtyBaseTimestamps.value -= ids
        readerCloudDirtySidecarBookIds.value -= ids
        // The closing mark is cleared in a coroutine launched on the scope, so it stays set until
        // that coroutine runs after this function returns.
        scope.launch { closingReaderBookIds.value -= ids }
    }
    // The notice is shown even when no window was streaming from the catalog.
    desktopFeatureNoticeState.value = DesktopFeatureNoticeState("Removed the catalog ${catalog.title}.")
}
