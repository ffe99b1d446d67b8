package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.ImportedBookFile
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** How long the library waits after a change before it writes, so a burst of changes is written once. */
internal const val LIBRARY_PERSIST_DEBOUNCE_MS = 400L

/**
 * Applies a new app state: the projector makes its listed part, and the library is written to the
 * database once no further change comes within LIBRARY_PERSIST_DEBOUNCE_MS (a newer change
 * cancels the pending write). A null database keeps the state in memory only.
 */
fun updateState(
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    screenState: MutableState<SharedReaderScreenState>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    scope: CoroutineScope,
    customFonts: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase?,
    readerState: SharedReaderScreenState,
) {
    screenState.value = libraryProjector.project(readerState)
    if (libraryDatabase == null) return
    val job = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
        delay(LIBRARY_PERSIST_DEBOUNCE_MS)
        withContext(Dispatchers.IO) {
            libraryDatabase.save(screenState.value, shelfRecords.value, shelfRefs.value, customFonts.value)
        }
    }
    pendingLibraryPersistJob.getAndSet(job)?.cancel()
    job.start()
}

/**
 * Called when the app closes: the pending debounced write is dropped, running book sidecar saves
 * get a few seconds to finish, and the library is written now.
 */
fun flushDesktopPersistenceBeforeDispose(
    pendingLibraryPersistJob: AtomicReference<Job?>,
    desktopBookSidecarSaveJobs: ConcurrentHashMap<String, Job>,
    libraryDatabase: DesktopLibraryDatabase,
    state: SharedReaderScreenState,
    shelfRecords: List<ShelfRecord>,
    shelfRefs: List<BookShelfRef>,
    customFonts: List<CustomFontItem>,
) {
    pendingLibraryPersistJob.getAndSet(null)?.cancel()
    runBlocking { withTimeoutOrNull(TimeUnit.SECONDS.toMillis(5)) { desktopBookSidecarSaveJobs.values.toList().joinAll() } }
    runCatching { libraryDatabase.save(state, shelfRecords, shelfRefs, customFonts) }
        .onFailure { System.err.println("Could not save the library: ${it.message}") }
}

/**
 * Imports chosen files: the importer copies them into the library, books already there are
 * skipped, the new ones get the metadata read from their files, and the result shows as a notice.
 */
internal fun importDesktopBooks(
    files: List<ImportedBookFile>,
    desktopBookImporter: DesktopBookImporter,
    stateDelegate: MutableState<SharedReaderScreenState>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    scope: CoroutineScope,
    customFontsDelegate: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase?,
    desktopFeatureNoticeStateDelegate: MutableState<DesktopFeatureNoticeState?>,
): Job = scope.launch {
    val (prepared, enriched) = withContext(Dispatchers.IO) {
        val prepared = prepareImportedFiles(desktopBookImporter, files)
        val existingIds = stateDelegate.value.rawLibraryBooks.mapTo(HashSet()) { it.id }
        val newBooks = prepared.books.filter { it.id !in existingIds }
        val next = stateDelegate.value.let { it.copy(rawLibraryBooks = it.rawLibraryBooks + newBooks) }
        prepared to enrichMetadataForImport(next, newBooks.mapTo(HashSet()) { it.id })
    }
    val current = stateDelegate.value
    val known = current.rawLibraryBooks.mapTo(HashSet()) { it.id }
    val added = enriched.books.filter { it.id !in known }
    updateState(
        libraryProjector, shelfRecordsDelegate, shelfRefsDelegate, stateDelegate, pendingLibraryPersistJob, scope,
        customFontsDelegate, libraryDatabase, current.copy(rawLibraryBooks = current.rawLibraryBooks + added),
    )
    val duplicates = prepared.books.size - added.size
    desktopFeatureNoticeStateDelegate.value = DesktopFeatureNoticeState(
        listOfNotNull(
            "Imported ${added.size} book(s).",
            "$duplicates already in the library.".takeIf { duplicates > 0 },
        ).plus(prepared.failures).joinToString(" "),
    )
}

/**
 * Removes the books selected in the library: their reader windows close, their shelf places and
 * reading marks go (the changed shelves go to the cloud), and the library's copies of their files
 * are deleted, or a folder-sync book's file and sidecars.
 */
fun removeSelectedBooks(
    stateDelegate: MutableState<SharedReaderScreenState>,
    scope: CoroutineScope,
    readerWindowsDelegate: MutableState<List<DesktopReaderWindowState>>,
    desktopFeatureNoticeStateDelegate: MutableState<DesktopFeatureNoticeState?>,
    closingReaderBookIdsDelegate: MutableState<Set<String>>,
    readerCloudStalePositionGuardsDelegate: MutableState<Map<String, BookItem>>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    customFontsDelegate: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase?,
    desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    readerCloudDirtyBookIdsDelegate: MutableState<Set<String>>,
    readerCloudDirtyBaseTimestampsDelegate: MutableState<Map<String, Long>>,
    readerCloudDirtySidecarBookIdsDelegate: MutableState<Set<String>>,
    desktopAuthRepository: DesktopFirebaseAuthRepository?,
    desktopInstallationIdStore: DesktopInstallationIdStore,
    featurePolicy: SharedFeaturePolicy,
    desktopBuildProfile: DesktopBuildProfile,
    desktopCloudConfig: DesktopCloudConfig?,
    desktopCloudSync: DesktopCloudSync?,
) {
    val state = stateDelegate.value
    val ids = state.selectedBookIds
    val removed = state.rawLibraryBooks.filter { it.id in ids }
    if (removed.isEmpty()) return
    closingReaderBookIdsDelegate.value += ids
    readerWindowsDelegate.value = readerWindowsDelegate.value.filterNot { it.bookId in ids }
    readerCloudStalePositionGuardsDelegate.value -= ids
    readerCloudDirtyBookIdsDelegate.value -= ids
    readerCloudDirtyBaseTimestampsDelegate.value -= ids
    readerCloudDirtySidecarBookIdsDelegate.value -= ids
    val shelfIds = shelfRefsDelegate.value.filter { it.bookId in ids }.mapTo(HashSet()) { it.shelfId }
    shelfRefsDelegate.value = shelfRefsDelegate.value.filterNot { it.bookId in ids }
    updateState(
        libraryProjector, shelfRecordsDelegate, shelfRefsDelegate, stateDelegate, pendingLibraryPersistJob, scope,
        customFontsDelegate, libraryDatabase,
        state.copy(rawLibraryBooks = state.rawLibraryBooks - removed.toSet(), selectedBookIds = emptySet()),
    )
    val credentials = desktopCloudSyncCredentials(desktopAuthRepository, desktopInstallationIdStore)
    if (desktopCloudSync != null && credentials != null) {
        val refs = shelfRefsDelegate.value
        scope.launch {
            runCatching { deleteBooksFromDesktopCloud(desktopCloudSync, credentials, removed) }
            shelfRecordsDelegate.value.filter { it.id in shelfIds }
                .forEach { runCatching { syncCloudShelfChange(desktopCloudSync, credentials, it, refs, isDeleted = false) } }
        }
    }
    scope.launch(Dispatchers.IO) {
        removed.forEach { book -> book.path?.let(::File)?.parentFile?.takeIf { it.name == book.id }?.deleteRecursively() ?: desktopCloudSync?.deleteLocalCopy(book) }
        closingReaderBookIdsDelegate.value -= ids
    }
    desktopFeatureNoticeStateDelegate.value = DesktopFeatureNoticeState("Removed ${removed.size} book(s).")
}

/**
 * Saves a copy of a book's original file where the user chooses (a save dialog by default); the
 * returned job copies it, or is null when no target was chosen.
 */
fun saveDesktopOriginalFile(
    stateDelegate: MutableState<SharedReaderScreenState>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    scope: CoroutineScope,
    customFontsDelegate: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase?,
    book: BookItem,
    chooseTarget: (suggestedName: String) -> File? = ::chooseDesktopSaveFile,
): Job? {
    val source = book.path?.let(::File) ?: return null
    val target = chooseTarget(source.name) ?: return null
    return scope.launch(Dispatchers.IO) {
        runCatching { source.copyTo(target, overwrite = true) }
            .onFailure { System.err.println("Could not save ${source.name}: ${it.message}") }
    }
}

/** The system save dialog, opened on the suggested name; null when cancelled. */
internal fun chooseDesktopSaveFile(suggestedName: String, title: String = "Save original file"): File? {
    val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE).apply { file = suggestedName }
    dialog.isVisible = true
    return dialog.file?.let { File(dialog.directory, it) }
}
