package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The account and cloud parts of the app, at the addresses the settings name. */
internal class DesktopCloudServices(val config: DesktopCloudConfig = DesktopCloudConfig()) {
    val auth = DesktopFirebaseAuthRepository(config)
    val profiles = DesktopAccountProfileRepository(config)
    val installation = DesktopInstallationIdStore()
    val settings = DesktopCloudSyncSettingsStore()
    val firestore = DesktopFirestoreRepository(config)
    val drive = DesktopGoogleDriveRepository(config)
    val sync = DesktopCloudSync(firestore, drive, settings)

    fun credentials(): DesktopCloudSyncCredentials? = desktopCloudSyncCredentials(auth, installation)
}

/** The app's library holders, as updateState takes them. */
internal class DesktopLibraryHolders(
    val state: MutableState<SharedReaderScreenState>,
    val libraryProjector: SharedLibraryStateProjector,
    val shelfRecords: MutableState<List<ShelfRecord>>,
    val shelfRefs: MutableState<List<BookShelfRef>>,
    val pendingLibraryPersistJob: AtomicReference<Job?>,
    val scope: CoroutineScope,
    val customFonts: MutableState<List<CustomFontItem>>,
    val libraryDatabase: DesktopLibraryDatabase?,
) {
    fun update(next: SharedReaderScreenState) =
        updateState(libraryProjector, shelfRecords, shelfRefs, state, pendingLibraryPersistJob, scope, customFonts, libraryDatabase, next)
}

/** The books that are new or changed from one library list to the next: what the cloud has not seen yet. */
internal fun desktopCloudChangedBookIds(previous: List<BookItem>, next: List<BookItem>): Set<String> {
    val before = previous.associateBy { it.id }
    return next.filter { before[it.id] != it }.mapTo(HashSet()) { it.id }
}

/**
 * Puts one changed book in the cloud: its record always, its file when the cloud has none, its
 * annotation file when the local one is newer than the cloud's.
 */
internal suspend fun syncDesktopCloudBook(
    cloud: DesktopCloudServices,
    credentials: DesktopCloudSyncCredentials,
    book: BookItem,
    library: DesktopLibraryHolders,
): BookItem {
    val remote = remoteBook(cloud.firestore, credentials, book)
    val remoteAnnotationTimestamp = remoteAnnotationDriveTimestamp(cloud.drive, credentials, book)
    val canUploadAnnotations = hasLocalAnnotations(book) && localSidecarTimestamp(book) > remoteAnnotationTimestamp
    return syncedBook(
        cloud.sync, credentials, book, remote?.fileContentModifiedTimestamp == null, canUploadAnnotations, remote,
        remoteAnnotationTimestamp, library.state, library.shelfRecords, library.shelfRefs, library.customFonts,
    )
}

/** Puts the books marked dirty in the cloud and clears their marks; nothing without credentials. Returns how many went up. */
internal suspend fun flushDesktopCloudDirtyBooks(
    cloud: DesktopCloudServices,
    library: DesktopLibraryHolders,
    readerCloudDirtyBookIds: MutableState<Set<String>>,
    readerCloudDirtySidecarBookIds: MutableState<Set<String>>,
): Int {
    val credentials = cloud.credentials() ?: return 0
    val ids = readerCloudDirtyBookIds.value + readerCloudDirtySidecarBookIds.value
    val books = library.state.value.rawLibraryBooks.filter { it.id in ids }
    books.forEach { syncDesktopCloudBook(cloud, credentials, it, library) }
    readerCloudDirtyBookIds.value -= ids
    readerCloudDirtySidecarBookIds.value -= ids
    return books.size
}

/**
 * Folder sync: the folder's book files that the library lacks join it with the metadata read from
 * them, and every book of the folder gets its book sidecar written next to it.
 */
internal suspend fun syncDesktopFolder(folder: String, library: DesktopLibraryHolders) {
    val known = library.state.value.rawLibraryBooks.mapTo(HashSet()) { it.id }
    val added = DesktopLocalFolderSync.scanFolder(File(folder)).filter { it.id !in known }
    val enriched = extractFolderMetadata(added, setOf(folder)).books
    val current = library.state.value
    val ids = current.rawLibraryBooks.mapTo(HashSet()) { it.id }
    library.update(current.copy(rawLibraryBooks = current.rawLibraryBooks + enriched.filter { it.id !in ids }))
    saveFolderBookSidecars(library.state.value.rawLibraryBooks.filter { book -> book.path?.let { File(it).startsWith(File(folder)) } == true })
}

/**
 * "Sync now": folder sync when it is on, then the dirty books go up and the full cloud sync runs;
 * its result replaces the library, shelves and fonts (books added meanwhile stay). Returns what
 * the Account place shows.
 */
internal suspend fun runDesktopCloudSync(
    cloud: DesktopCloudServices,
    library: DesktopLibraryHolders,
    readerCloudDirtyBookIds: MutableState<Set<String>>,
    readerCloudDirtySidecarBookIds: MutableState<Set<String>>,
): String {
    val folder = cloud.settings.folder
    if (library.state.value.isFolderSyncEnabled && folder != null) syncDesktopFolder(folder, library)
    val credentials = cloud.credentials() ?: return "Sign in to sync with the cloud."
    val flushed = flushDesktopCloudDirtyBooks(cloud, library, readerCloudDirtyBookIds, readerCloudDirtySidecarBookIds)
    val snapshot = library.state.value
    val result = syncDesktopCloudJob(
        cloud.sync, credentials, snapshot, library.shelfRecords.value, library.shelfRefs.value, library.customFonts.value,
    )
    library.shelfRecords.value = result.shelfRecords
    library.shelfRefs.value = result.shelfRefs
    library.customFonts.value = result.customFonts
    val seen = snapshot.rawLibraryBooks.mapTo(HashSet()) { it.id } + result.books.map { it.id }
    val current = library.state.value
    library.update(current.copy(rawLibraryBooks = current.rawLibraryBooks.filter { it.id !in seen } + result.books))
    return "Synced: ${result.uploaded + flushed} up, ${result.downloaded} down."
}

/** Makes or fills a shelf (its books are refs), keeps it, and puts the change in the cloud when signed in. */
internal fun changeDesktopShelf(cloud: DesktopCloudServices, library: DesktopLibraryHolders, record: ShelfRecord, refs: List<BookShelfRef>) {
    library.shelfRecords.value = library.shelfRecords.value.filterNot { it.id == record.id } + record
    library.shelfRefs.value = library.shelfRefs.value.filterNot { it.shelfId == record.id } + refs
    library.update(library.state.value)
    val credentials = cloud.credentials() ?: return
    library.scope.launch {
        runCatching { syncCloudShelfChange(cloud.sync, credentials, record, refs, isDeleted = false) }
            .onFailure { System.err.println("Could not sync shelf ${record.name}: ${it.message}") }
    }
}
