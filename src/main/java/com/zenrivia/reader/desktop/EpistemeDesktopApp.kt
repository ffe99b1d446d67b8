package com.zenrivia.reader.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.ImportedBookFile
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedFileCapabilities
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.ui.SharedAppTab
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest

/**
 * The app's own object: its main window, and the app functions that later parts join to it.
 */
internal object EpistemeDesktopApp {
    val mainWindowDefaults = DesktopWindowDefaults(
        title = "Zenrivia Reader",
        defaultSize = DpSize(1100.dp, 760.dp),
        minimumSize = Dimension(640, 480),
        iconResourcePath = "icon.png",
    )

    /**
     * The main window with the library, and a reader window per open book. importPaths (the
     * program's arguments) are imported into the library at start.
     */
    @Composable
    fun MainWindow(onCloseRequest: () -> Unit, importPaths: List<String> = emptyList()) {
        val scope = rememberCoroutineScope()
        val libraryDatabase = remember { DesktopLibraryDatabase() }
        val stored = remember { runCatching { libraryDatabase.load() }.getOrElse { DesktopLibrarySnapshot(SharedReaderScreenState(), emptyList(), emptyList(), emptyList()) } }
        val libraryProjector = remember { SharedLibraryStateProjector() }
        val state = remember { mutableStateOf(libraryProjector.project(stored.state)) }
        val shelfRecords = remember { mutableStateOf(stored.shelfRecords) }
        val shelfRefs = remember { mutableStateOf(stored.shelfRefs) }
        val customFonts = remember { mutableStateOf(stored.customFonts) }
        val pendingLibraryPersistJob = remember { AtomicReference<Job?>(null) }
        val desktopBookSidecarSaveJobs = remember { ConcurrentHashMap<String, Job>() }
        val readerWindows = remember { mutableStateOf(emptyList<DesktopReaderWindowState>()) }
        val selectedTab = remember { mutableStateOf(SharedAppTab.LIBRARY) }
        val nextReaderOpenRequestId = remember { mutableStateOf(1L) }
        val desktopFeatureNoticeState = remember { mutableStateOf<DesktopFeatureNoticeState?>(null) }
        val closingReaderBookIds = remember { mutableStateOf(emptySet<String>()) }
        val readerCloudStalePositionGuards = remember { mutableStateOf(emptyMap<String, BookItem>()) }
        val readerCloudDirtyBookIds = remember { mutableStateOf(emptySet<String>()) }
        val readerCloudDirtyBaseTimestamps = remember { mutableStateOf(emptyMap<String, Long>()) }
        val readerCloudDirtySidecarBookIds = remember { mutableStateOf(emptySet<String>()) }
        val aiByokSettings = remember { mutableStateOf(ReaderAiByokSettings()) }
        val readerEngine = remember { ReaderEngine() }
        val desktopTtsAdapter = remember { DesktopGeminiCloudTtsAdapter() }
        val desktopBuildProfile = remember { DesktopBuildProfile() }
        val opdsRepository = remember { DesktopOpdsRepository(desktopDataDir()) }
        val desktopBookImporter = remember { DesktopBookImporter() }
        val featurePolicy = remember {
            SharedFeaturePolicy(externalLookup = Desktop.isDesktopSupported()) { url -> Desktop.getDesktop().browse(URI(url)) }
        }
        val openReader = remember {
            OpenReaderAction(
                featurePolicy, scope, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts,
                libraryDatabase, readerCloudDirtyBookIds, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds,
                nextReaderOpenRequestId, selectedTab, readerWindows, desktopBookSidecarSaveJobs, opdsRepository, readerEngine,
                desktopTtsAdapter, desktopBuildProfile, false, aiByokSettings,
            )
        }
        val removeSelectedBooks = remember {
            RemoveSelectedBooksAction(
                state, scope, readerWindows, desktopFeatureNoticeState, closingReaderBookIds, readerCloudStalePositionGuards,
                libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts, libraryDatabase, desktopTtsAdapter,
                readerCloudDirtyBookIds, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds, null,
                DesktopInstallationIdStore(), featurePolicy, desktopBuildProfile, null, null,
            )
        }
        val saveOriginalFile = remember {
            SaveDesktopOriginalFileAction(state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope, customFonts, libraryDatabase)
        }
        val applyState = remember {
            EpistemeDesktopAppUpdateStateAction(libraryProjector, shelfRecords, shelfRefs, state, pendingLibraryPersistJob, scope, customFonts, libraryDatabase)
        }
        val customFontStore = remember { DesktopCustomFontStore() }
        val desktopAuthRepository = remember { DesktopFirebaseAuthRepository() }
        val desktopInstallationIdStore = remember { DesktopInstallationIdStore() }
        val desktopCloudConfig = remember { DesktopCloudConfig() }
        val desktopCloudSync = remember { DesktopCloudSync() }
        val desktopCloudSyncJob = remember { mutableStateOf<Job?>(null) }
        val pendingDesktopCloudSyncAfterActive = remember { mutableStateOf(false) }
        val desktopCloudContentRetryJob = remember { mutableStateOf<Job?>(null) }
        val downloadGoogleFont = remember {
            desktopDownloadGoogleFontAction(
                featurePolicy, scope, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts, libraryDatabase,
                customFontStore, desktopCloudSyncJob, pendingDesktopCloudSyncAfterActive, desktopAuthRepository, desktopInstallationIdStore,
                desktopBuildProfile, desktopCloudConfig, desktopCloudSync, readerWindows, readerCloudStalePositionGuards, readerCloudDirtyBookIds,
                readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds, desktopCloudContentRetryJob,
            )
        }
        val deleteCustomFont = remember {
            desktopDeleteCustomFontAction(
                customFontStore, customFonts, state, readerWindows, readerEngine, libraryProjector, shelfRecords, shelfRefs,
                pendingLibraryPersistJob, scope, libraryDatabase, desktopAuthRepository, desktopInstallationIdStore, featurePolicy,
                desktopBuildProfile, desktopCloudConfig, desktopCloudSync,
            )
        }
        val importBooks = { files: List<ImportedBookFile> ->
            importDesktopBooks(
                files, desktopBookImporter, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope,
                customFonts, libraryDatabase, desktopFeatureNoticeState,
            )
        }
        LaunchedEffect(Unit) {
            if (importPaths.isNotEmpty()) importBooks(importPaths.map { ImportedBookFile(it, File(it).name) })
        }
        DisposableEffect(Unit) {
            LibraryPersistenceDisposable(
                state, shelfRecords, shelfRefs, customFonts, pendingLibraryPersistJob, desktopBookSidecarSaveJobs, libraryDatabase, readerWindows,
            )
        }

        val windowStateStore = remember { DesktopWindowStateStore() }
        val savedWindowState = remember { windowStateStore.load() }
        val windowState = rememberWindowState(
            placement = if (savedWindowState?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = savedWindowState?.position ?: WindowPosition.PlatformDefault,
            size = savedWindowState?.size ?: mainWindowDefaults.defaultSize,
        )
        val persistenceEnabled = rememberUpdatedState(true)
        val latestTransformSnapshot = rememberUpdatedState<(DesktopWindowStateSnapshot) -> DesktopWindowStateSnapshot?> { it }
        val latestOnSnapshotSaved = rememberUpdatedState<(DesktopWindowStateSnapshot) -> Unit> {}
        LaunchedEffect(windowState) {
            snapshotFlow { DesktopWindowStateSnapshot.fromWindowState(windowState) }.collectLatest { snapshot ->
                persistWindowState(snapshot, persistenceEnabled, latestTransformSnapshot, windowStateStore, latestOnSnapshotSaved)
            }
        }
        DisposableEffect(windowState) {
            WindowStatePersistenceDisposable(windowState, persistenceEnabled, latestTransformSnapshot, this, windowStateStore, latestOnSnapshotSaved)
        }

        Window(
            onCloseRequest = onCloseRequest,
            title = mainWindowDefaults.title,
            icon = painterResource(mainWindowDefaults.iconResourcePath),
            state = windowState,
        ) {
            window.minimumSize = mainWindowDefaults.minimumSize
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column {
                        Text(
                            text = mainWindowDefaults.title,
                            style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.padding(16.dp),
                        )
                        TabRow(selectedTabIndex = selectedTab.value.ordinal) {
                            SharedAppTab.entries.forEach { tab ->
                                Tab(selected = tab == selectedTab.value, onClick = { selectedTab.value = tab }, text = { Text(tab.label) })
                            }
                        }
                        desktopFeatureNoticeState.value?.let { notice ->
                            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(notice.message, Modifier.weight(1f))
                                TextButton(onClick = { desktopFeatureNoticeState.value = null }) { Text("Dismiss") }
                            }
                        }
                        when (selectedTab.value) {
                            SharedAppTab.LIBRARY -> DesktopLibraryTab(
                                state = state.value,
                                onImport = { chooseDesktopBookFiles(window).takeIf { it.isNotEmpty() }?.let(importBooks) },
                                onOpen = openReader,
                                onSelectionChange = { ids -> applyState(state.value.copy(selectedBookIds = ids)) },
                                onRemoveSelected = removeSelectedBooks,
                                onSaveOriginal = saveOriginalFile,
                            )
                            SharedAppTab.SETTINGS -> DesktopFontsSettings(
                                customFonts = customFonts.value,
                                readerFont = state.value.readerSettings.customFont,
                                notice = state.value.fontDownloadError,
                                onDownload = downloadGoogleFont,
                                onChooseForReading = { font ->
                                    applyState(state.value.copy(readerSettings = state.value.readerSettings.copy(customFont = font)))
                                },
                                onDelete = deleteCustomFont,
                            )
                        }
                    }
                }
            }
        }
        readerWindows.value.forEach { readerWindow ->
            key(readerWindow.id) {
                DesktopReaderWindow(
                    readerWindow = readerWindow,
                    onCloseRequest = { readerWindows.value = readerWindows.value.filterNot { it.id == readerWindow.id } },
                    onPasswordEntered = { password ->
                        openReader(
                            featurePolicy, scope, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts,
                            libraryDatabase, readerCloudDirtyBookIds, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds,
                            nextReaderOpenRequestId, selectedTab, readerWindows, desktopBookSidecarSaveJobs, opdsRepository, readerEngine,
                            desktopTtsAdapter, desktopBuildProfile, false, aiByokSettings, readerWindow.book, password,
                        )
                    },
                    onWindowChange = { changed -> readerWindows.value = readerWindows.value.map { if (it.id == changed.id) changed else it } },
                    readerEngine = readerEngine,
                )
            }
        }
    }
}

/** The system open dialog for book files, several at once. */
private fun chooseDesktopBookFiles(parent: Frame): List<ImportedBookFile> {
    val dialog = FileDialog(parent, "Import books", FileDialog.LOAD).apply {
        isMultipleMode = true
        setFilenameFilter { _, name -> SharedFileCapabilities.fileTypeFor(name) != null }
    }
    dialog.isVisible = true
    return dialog.files.map { ImportedBookFile(it.path, it.name) }
}

/**
 * The library: import, and the books with title, author and type. A click on a book opens it;
 * the boxes select books to remove or to save the original file of.
 */
@Composable
private fun DesktopLibraryTab(
    state: SharedReaderScreenState,
    onImport: () -> Unit,
    onOpen: (BookItem) -> Unit,
    onSelectionChange: (Set<String>) -> Unit,
    onRemoveSelected: () -> Unit,
    onSaveOriginal: (BookItem) -> Unit,
) {
    val selected = state.libraryBooks.filter { it.id in state.selectedBookIds }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onImport) { Text("Import…") }
            OutlinedButton(onClick = onRemoveSelected, enabled = selected.isNotEmpty()) { Text("Remove selected") }
            OutlinedButton(onClick = { onSaveOriginal(selected.single()) }, enabled = selected.size == 1) { Text("Save original file…") }
        }
        if (state.libraryBooks.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Your library is empty.") }
        }
        LazyColumn {
            items(state.libraryBooks, key = { it.id }) { book ->
                Row(Modifier.fillMaxWidth().clickable { onOpen(book) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = book.id in state.selectedBookIds,
                        onCheckedChange = { on -> onSelectionChange(if (on) state.selectedBookIds + book.id else state.selectedBookIds - book.id) },
                    )
                    Column(Modifier.weight(1f)) {
                        Text(book.title ?: book.displayName, style = MaterialTheme.typography.titleMedium)
                        book.author?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    }
                    Text(SharedFileCapabilities.displayNameFor(book.type), style = MaterialTheme.typography.labelLarge)
                }
                HorizontalDivider()
            }
        }
    }
}
