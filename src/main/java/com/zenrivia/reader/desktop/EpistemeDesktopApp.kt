/*
 * Builds the desktop app's main window and one reader window per open book. Every action and
 * handler gets the same remembered state holders: library state, shelves, fonts, cloud dirty sets
 * and the reader window list. Changes made through one of them are therefore seen by all the
 * others and by the UI. The library is read from the database once, at first composition, and
 * passed through the projector into the screen state. Effects keyed on Unit mark changed books
 * dirty and upload them after a quiet spell while a session exists, and a snapshot flow saves the
 * main window's bounds. The tab row chooses between the library, settings and catalogs content,
 * and the reader windows are composed after the main Window, each keyed by its id.
 */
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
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
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.ui.SharedAppTab
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** How long after the last change the books marked for the cloud go up. */
internal const val DESKTOP_CLOUD_DIRTY_DELAY_MS = 2_000L

/**
 * The app's own object: its main window, and the app functions joined to it.
 */
internal object EpistemeDesktopApp {
    /**
     * minimumSize is an AWT Dimension in pixels, while defaultSize is in dp and is used only when
     * no saved main window state loads.
     */
    val mainWindowDefaults = DesktopWindowDefaults(
        title = "Zenrivia Reader",
        defaultSize = DpSize(1100.dp, 760.dp),
        minimumSize = Dimension(640, 480),
        iconResourcePath = "icon.png",
    )

    /**
     * Imports a texture: the chosen image (a file dialog unless source is given) is copied into the
     * textures folder, its id joins readerCustomTextureIds, and the settings come back with it
     * applied. Null when no image was chosen.
     */
    fun importDesktopReaderTexture(
        readerCustomTextureIds: MutableState<List<String>>,
        settings: ReaderSettings,
        source: File? = chooseDesktopTextureFile(),
        textures: DesktopReaderTextures = DesktopReaderTextures(),
    ): ReaderSettings? {
        // The elvis return inside the argument ends the function before anything is imported when
        // no file was chosen, so neither the id list nor the settings change. The default source
        // runs the file dialog when the call is made, so passing a file skips the dialog.
        val id = textures.import(source ?: return null)
        // Appending with += gives the MutableState a new list, which makes composables that read
        // the texture ids recompose.
        readerCustomTextureIds.value += id
        return settings.copy(textureId = id)
    }

    /**
     * The main window with the library, and a reader window per open book. importPaths (the
     * program's arguments) are imported into the library at start; startupSplash closes once the
     * window has composed with the library loaded.
     */
    @Composable
    fun MainWindow(onCloseRequest: () -> Unit, importPaths: List<String> = emptyList(), startupSplash: DesktopStartupSplash? = null) {
        // Coroutines launched from this scope belong to MainWindow's composition and are cancelled
        // when MainWindow leaves it.
        val scope = rememberCoroutineScope()
        val libraryDatabase = remember { DesktopLibraryDatabase() }
        // If the database load throws, the window starts from an empty snapshot with default
        // screen state and no shelves, refs or fonts, instead of failing to compose.
        val stored = remember { runCatching { libraryDatabase.load() }.getOrElse { DesktopLibrarySnapshot(SharedReaderScreenState(), emptyList(), emptyList(), emptyList()) } }
        val libraryProjector = remember { SharedLibraryStateProjector() }
        // The stored state goes through the projector before it becomes the UI state. After that,
        // state.value is what every action reads and replaces.
        val state = remember { mutableStateOf(libraryProjector.project(stored.state)) }
        val shelfRecords = remember { mutableStateOf(stored.shelfRecords) }
        val shelfRefs = remember { mutableStateOf(stored.shelfRefs) }
        val customFonts = remember { mutableStateOf(stored.customFonts) }
        // Holds at most one pending library save job. The same reference goes to every action and
        // to LibraryPersistenceDisposable, so all of them see the same pending job.
        val pendingLibraryPersistJob = remember { AtomicReference<Job?>(null) }
        // Holds one job per string key, shared by openReader, streamOpdsBook, the reading state
        // updates and the persistence disposable.
        val desktopBookSidecarSaveJobs = remember { ConcurrentHashMap<String, Job>() }
        val readerWindows = remember { mutableStateOf(emptyList<DesktopReaderWindowState>()) }
        val selectedTab = remember { mutableStateOf(SharedAppTab.LIBRARY) }
        // Starts at 1. Only openReader and streamOpdsBook receive this counter.
        val nextReaderOpenRequestId = remember { mutableStateOf(1L) }
        val desktopFeatureNoticeState = remember { mutableStateOf<DesktopFeatureNoticeState?>(null) }
        val dismissNotice = remember { DismissDesktopFeatureNoticeRef(desktopFeatureNoticeState) }
        // Becomes true only after the first frame, and controls how long the startup splash gate
        // stays in composition.
        val libraryShown = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // withFrameNanos suspends until the next frame, so libraryShown changes only after the
            // window has produced a frame.
            withFrameNanos {}
            libraryShown.value = true
        }
        // While libraryShown is false this effect is in composition. When libraryShown turns true
        // the if drops it, which disposes GateStartupSplashDisposable and so ties the splash to
        // the first frame.
        if (!libraryShown.value) DisposableEffect(startupSplash) { GateStartupSplashDisposable(startupSplash) }
        val closingReaderBookIds = remember { mutableStateOf(emptySet<String>()) }
        // Cloud bookkeeping shared by the removal, reading, font and OPDS actions. The dirty id
        // sets feed the upload effect further down.
        val readerCloudStalePositionGuards = remember { mutableStateOf(emptyMap<String, BookItem>()) }
        val readerCloudDirtyBookIds = remember { mutableStateOf(emptySet<String>()) }
        val readerCloudDirtyBaseTimestamps = remember { mutableStateOf(emptyMap<String, Long>()) }
        val readerCloudDirtySidecarBookIds = remember { mutableStateOf(emptySet<String>()) }
        val aiByokStore = remember { DesktopAiByokStore() }
        val aiByokSettings = remember { mutableStateOf(aiByokStore.load()) }
        val snackbarHostState = remember { SnackbarHostState() }
        val readerTtsJobs = remember { ConcurrentHashMap<String, Job>() }
        val readerEngine = remember { ReaderEngine() }
        // The adapter is configured once with the settings loaded at startup. Later changes reach
        // it through updateAiByokSettings, which is given the same adapter.
        val desktopTtsAdapter = remember { DesktopGeminiCloudTtsAdapter().apply { configure(aiByokSettings.value) } }
        val desktopBuildProfile = remember { DesktopBuildProfile() }
        val opdsRepository = remember { DesktopOpdsRepository(desktopDataDir()) }
        val desktopBookImporter = remember { DesktopBookImporter() }
        val featurePolicy = remember {
            // isDesktopSupported is checked first because Desktop.getDesktop throws when the
            // platform does not support it. The result is computed once per window composition.
            SharedFeaturePolicy(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE), ::openExternalUrl)
        }
        val openReader = remember {
            OpenReaderAction(
                featurePolicy, scope, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts,
                libraryDatabase, readerCloudDirtyBookIds, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds,
                nextReaderOpenRequestId, selectedTab, readerWindows, desktopBookSidecarSaveJobs, opdsRepository, readerEngine,
                desktopTtsAdapter, desktopBuildProfile, false, aiByokSettings,
            )
        }
        val updateAiByokSettings = remember {
            ReaderAiByokSettingsHandler(
                desktopTtsAdapter, scope, aiByokSettings, snackbarHostState, SharedStringResolver(), readerWindows, featurePolicy,
                desktopBuildProfile, false, state, aiByokStore,
            )
        }
        val cloud = remember { DesktopCloudServices() }
        val library = remember {
            DesktopLibraryHolders(state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope, customFonts, libraryDatabase)
        }
        val accountBusy = remember { mutableStateOf(false) }
        val accountStatusMessage = remember { mutableStateOf<String?>(null) }
        val desktopAccountProfileRefreshCompleted = remember { mutableStateOf(false) }
        val syncBusy = remember { mutableStateOf(false) }
        val syncFolder = remember { mutableStateOf(cloud.settings.folder) }
        val signIn = remember {
            SignInDesktopAccountAction(
                cloud.config, scope, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts, libraryDatabase,
                accountBusy, accountStatusMessage, cloud.auth, desktopAccountProfileRefreshCompleted, featurePolicy, desktopBuildProfile,
                cloud.settings, cloud.profiles,
            )
        }
        val signOut = remember {
            EpistemeDesktopAppSignOutAction(
                cloud.auth, cloud.profiles, desktopAccountProfileRefreshCompleted, scope, readerWindows, desktopTtsAdapter, null,
                featurePolicy, desktopBuildProfile, false, aiByokSettings, state, cloud.settings, libraryProjector, shelfRecords, shelfRefs,
                pendingLibraryPersistJob, customFonts, libraryDatabase, accountStatusMessage,
            )
        }
        val refreshAccount = remember {
            EpistemeDesktopAppRefreshAccount(
                accountBusy, featurePolicy, desktopBuildProfile, cloud.auth, desktopAccountProfileRefreshCompleted, state, cloud.settings,
                libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope, customFonts, libraryDatabase, cloud.profiles,
                accountStatusMessage,
            )
        }
        // A plain lambda, created again on each recomposition, but it captures only remembered
        // holders. syncBusy is set before the launch, so a second click before the coroutine
        // starts is ignored, and finally clears it after both success and failure. The status
        // message becomes the sync's own result, or the exception message, or "Sync failed." when
        // there is none.
        val syncNow = {
            if (!syncBusy.value) {
                syncBusy.value = true
                scope.launch {
                    try {
                        accountStatusMessage.value = runCatching {
                            runDesktopCloudSync(cloud, library, readerCloudDirtyBookIds, readerCloudDirtySidecarBookIds)
                        }.getOrElse { it.message ?: "Sync failed." }
                    } finally {
                        syncBusy.value = false
                    }
                }
            }
        }
        // Runs once at first composition. It refreshes the account only when a session already
        // exists at start.
        LaunchedEffect(Unit) {
            if (cloud.auth.session.value != null) refreshAccount()
        }
        // Books that change in the library are marked for the cloud; once signed in, the marked
        // books go up shortly after the last change.
        LaunchedEffect(Unit) {
            // previous starts at the current list and snapshotFlow first emits that same list, so
            // the first comparison is of a list with itself. After that, each emission is compared
            // with the one before it.
            var previous = state.value.rawLibraryBooks
            snapshotFlow { state.value.rawLibraryBooks }.collect { books ->
                readerCloudDirtyBookIds.value += desktopCloudChangedBookIds(previous, books)
                previous = books
            }
        }
        LaunchedEffect(Unit) {
            // Pairing the pending ids with the session makes the flow emit again on sign-in and
            // sign-out as well as on dirty changes. collectLatest cancels a running delay when a
            // new value arrives, so the upload waits for 2 s without change. For example, edits at
            // 0 s and 1.5 s lead to one flush at about 3.5 s.
            snapshotFlow { (readerCloudDirtyBookIds.value + readerCloudDirtySidecarBookIds.value) to cloud.auth.session.value }
                .collectLatest { (pending, session) ->
                    if (pending.isEmpty() || session == null) return@collectLatest
                    delay(DESKTOP_CLOUD_DIRTY_DELAY_MS)
                    // Cancellation is expected whenever a newer emission restarts the block, so
                    // only other failures are shown, as the account status message.
                    runCatching { flushDesktopCloudDirtyBooks(cloud, library, readerCloudDirtyBookIds, readerCloudDirtySidecarBookIds) }
                        .onFailure { if (it !is CancellationException) accountStatusMessage.value = it.message }
                }
        }
        val removeSelectedBooks = remember {
            RemoveSelectedBooksAction(
                state, scope, readerWindows, desktopFeatureNoticeState, closingReaderBookIds, readerCloudStalePositionGuards,
                libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts, libraryDatabase, desktopTtsAdapter,
                readerCloudDirtyBookIds, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds, cloud.auth,
                cloud.installation, featurePolicy, desktopBuildProfile, cloud.config, cloud.sync,
            )
        }
        val saveOriginalFile = remember {
            SaveDesktopOriginalFileAction(state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope, customFonts, libraryDatabase)
        }
        val applyState = remember {
            EpistemeDesktopAppUpdateStateAction(libraryProjector, shelfRecords, shelfRefs, state, pendingLibraryPersistJob, scope, customFonts, libraryDatabase)
        }
        val appSeedColorChanged = remember {
            AppSeedColorChangedHandler(state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope, customFonts, libraryDatabase)
        }
        val readerThemeStore = remember { DesktopReaderThemeStore() }
        // A failed theme load starts with no custom themes.
        val customReaderThemes = remember { mutableStateOf(runCatching { readerThemeStore.load() }.getOrDefault(emptyList())) }
        // The state is updated before save, so the UI shows the new themes even when save throws.
        // The exception then goes to the caller.
        val onCustomReaderThemesChange = { themes: List<ThemeDefinition> ->
            customReaderThemes.value = themes
            readerThemeStore.save(themes)
        }
        // The texture ids are read from disk once. Later imports append to this list through
        // importDesktopReaderTexture.
        val readerCustomTextureIds = remember { mutableStateOf(DesktopReaderTextures().ids()) }
        val importTexture = remember { ImportReaderTextureFunction(readerCustomTextureIds) }
        // Reader settings take the same applyState path as every other library state change.
        val onReaderSettingsChange = { settings: ReaderSettings -> applyState(state.value.copy(readerSettings = settings)) }
        // Keyed on readerSettings, so each change cancels the previous run and pushes the new
        // settings to the open reader windows.
        LaunchedEffect(state.value.readerSettings) { followReaderSettings(readerWindows, readerEngine, state.value.readerSettings) }
        // onComplete is always called: with the new texture id after an import, or with null when
        // nothing was chosen. In that case the settings are left unchanged.
        val onImportTexture = { onComplete: (String?) -> Unit ->
            val imported = importTexture(state.value.readerSettings)
            imported?.let(onReaderSettingsChange)
            onComplete(imported?.textureId)
        }
        val customFontStore = remember { DesktopCustomFontStore() }
        val desktopAuthRepository = cloud.auth
        val desktopInstallationIdStore = cloud.installation
        val desktopCloudConfig = cloud.config
        val desktopCloudSync = cloud.sync
        // These three holders are created here and passed only to downloadGoogleFont.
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
        // Used both for the startup paths and for the Import button. It is recreated on each
        // recomposition, but it captures remembered holders only.
        val importBooks = { files: List<ImportedBookFile> ->
            importDesktopBooks(
                files, desktopBookImporter, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope,
                customFonts, libraryDatabase, desktopFeatureNoticeState,
            )
        }
        // The controller starts from the repository's catalogs and saves through it. opdsState
        // starts from the controller's state and is handed to the catalog actions to update.
        val opdsController = remember { SharedOpdsController(opdsRepository.catalogs, opdsRepository::save) }
        val opdsState = remember { mutableStateOf(opdsController.state) }
        val desktopStringResolver = remember { SharedStringResolver() }
        val pdfViewportStore = remember { DesktopPdfViewportStore() }
        val removeOpdsCatalog = remember {
            RemoveOpdsCatalogRef(
                opdsController, opdsState, state, scope, readerWindows, desktopFeatureNoticeState, closingReaderBookIds,
                readerCloudStalePositionGuards, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts,
                libraryDatabase, desktopTtsAdapter, readerCloudDirtyBookIds, readerCloudDirtyBaseTimestamps,
                readerCloudDirtySidecarBookIds, desktopStringResolver,
            )
        }
        // The ConcurrentHashMap and the two mutableStateOf(null) holders are created inside
        // remember, so they exist once and only this action holds them.
        val downloadOpdsBook = remember {
            DownloadOpdsBookReference(
                featurePolicy, scope, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, customFonts,
                libraryDatabase, opdsState, opdsController, opdsRepository, desktopStringResolver, desktopBookImporter,
                ConcurrentHashMap(), cloud.auth, cloud.installation, desktopBuildProfile, cloud.config, cloud.firestore,
                cloud.drive, mutableStateOf(null), cloud.sync, readerWindows, readerCloudStalePositionGuards, readerCloudDirtyBookIds,
                readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds, mutableStateOf(null),
            )
        }
        val streamOpdsBook = remember {
            desktopStreamOpdsBookAction(
                featurePolicy, state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope, customFonts,
                libraryDatabase, readerCloudDirtyBookIds, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds,
                nextReaderOpenRequestId, selectedTab, readerWindows, desktopBookSidecarSaveJobs, opdsRepository, readerEngine,
                desktopTtsAdapter, desktopBuildProfile, false, aiByokSettings,
            )
        }
        // Each path becomes an ImportedBookFile with its file name. Because the effect is keyed on
        // Unit, later changes to importPaths are not imported.
        LaunchedEffect(Unit) {
            if (importPaths.isNotEmpty()) importBooks(importPaths.map { ImportedBookFile(it, File(it).name) })
        }
        // Gets the pending save job, the per-key sidecar save jobs and the database. It is
        // disposed when MainWindow leaves composition.
        DisposableEffect(Unit) {
            LibraryPersistenceDisposable(
                state, shelfRecords, shelfRefs, customFonts, pendingLibraryPersistJob, desktopBookSidecarSaveJobs, libraryDatabase, readerWindows,
            )
        }

        // Reader windows use their own properties file, kept apart from the main window's default
        // one. savedReaderWindowState is state so that updates made through
        // DesktopTextReaderWindowContent change the size given to later reader windows.
        val readerWindowStateStore = remember { DesktopWindowStateStore(File(desktopDataDir(), "reader-window.properties")) }
        val savedReaderWindowState = remember { mutableStateOf(readerWindowStateStore.load()) }
        val downloadReaderImageRef = remember {
            DownloadReaderImageRef(state, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope, customFonts, libraryDatabase)
        }
        val windowStateStore = remember { DesktopWindowStateStore() }
        // Loaded once. It sets only the initial window state, so it needs no state holder.
        val savedWindowState = remember { windowStateStore.load() }
        // With nothing saved, the window opens at the platform's default position and at 1100×760
        // dp. A saved maximized window still gets its saved position and size, and it falls back
        // to these when it leaves maximized.
        val windowState = rememberWindowState(
            placement = if (savedWindowState?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = savedWindowState?.position ?: WindowPosition.PlatformDefault,
            size = savedWindowState?.size ?: mainWindowDefaults.defaultSize,
        )
        // Persistence is always on here, the transform returns the snapshot unchanged and the
        // saved callback does nothing. They are wrapped only because persistWindowState and the
        // disposable take them in this form.
        val persistenceEnabled = rememberUpdatedState(true)
        val latestTransformSnapshot = rememberUpdatedState<(DesktopWindowStateSnapshot) -> DesktopWindowStateSnapshot?> { it }
        val latestOnSnapshotSaved = rememberUpdatedState<(DesktopWindowStateSnapshot) -> Unit> {}
        LaunchedEffect(windowState) {
            // fromWindowState is read again whenever position, size or placement changes.
            // collectLatest drops a persist in progress when a newer snapshot arrives, and null
            // snapshots are passed on as well.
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
            // Set on every composition of the window content, in AWT pixels.
            window.minimumSize = mainWindowDefaults.minimumSize
            // Set again once the window shows: before that, AWT on X11 takes a guessed frame off the size.
            // AWT on X11 first takes a guessed window frame off the size; once the real frame is known,
            // the saved size is set again.
            LaunchedEffect(Unit) {
                // Nothing is corrected when no state was saved.
                val saved = savedWindowState ?: return@LaunchedEffect
                // Waits at most 2000 ms for the size to differ from the saved one, and stops
                // without change if it never does. For example, a saved 1100×760 that shows up as
                // 1090×730 is set back to 1100×760, and only that first difference is corrected.
                withTimeoutOrNull(2_000) { snapshotFlow { windowState.size }.first { it != saved.size } } ?: return@LaunchedEffect
                windowState.size = saved.size
            }
            // The whole main window's colour scheme comes from the seed colour, so changing the
            // seed recolours everything here.
            MaterialTheme(colorScheme = desktopColorScheme(state.value.appSeedColorArgb)) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column {
                        Text(
                            text = mainWindowDefaults.title,
                            style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.padding(16.dp),
                        )
                        // The selected index is the enum ordinal, which matches the tab order
                        // because the tabs are built from SharedAppTab.entries in that same order.
                        TabRow(selectedTabIndex = selectedTab.value.ordinal) {
                            SharedAppTab.entries.forEach { tab ->
                                Tab(selected = tab == selectedTab.value, onClick = { selectedTab.value = tab }, text = { Text(tab.label) })
                            }
                        }
                        SnackbarHost(snackbarHostState)
                        // The notice row is shown only while a notice is set. dismissNotice was
                        // given the same holder to clear.
                        desktopFeatureNoticeState.value?.let { notice ->
                            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(notice.message, Modifier.weight(1f))
                                TextButton(onClick = dismissNotice) { Text("Dismiss") }
                            }
                        }
                        when (selectedTab.value) {
                            SharedAppTab.LIBRARY -> Column {
                                // A new shelf gets a random UUID string as its id and starts with
                                // no books. Adding the selected books combines the shelf's
                                // existing refs with one ref per selected id, and distinct keeps
                                // the first of any equal refs, so a book already on the shelf is
                                // not added twice.
                                DesktopShelvesBar(
                                    shelfRecords.value, shelfRefs.value, state.value.selectedBookIds,
                                    onCreate = { name -> changeDesktopShelf(cloud, library, ShelfRecord(UUID.randomUUID().toString(), name), emptyList()) },
                                    onAddSelected = { shelf ->
                                        val onShelf = shelfRefs.value.filter { it.shelfId == shelf.id }
                                        val added = state.value.selectedBookIds.map { BookShelfRef(shelf.id, it) }
                                        changeDesktopShelf(cloud, library, shelf, (onShelf + added).distinct())
                                    },
                                )
                                DesktopLibraryTab(
                                    state = state.value,
                                    onImport = { chooseDesktopBookFiles(window).takeIf { it.isNotEmpty() }?.let(importBooks) },
                                    onOpen = openReader,
                                    onSelectionChange = { ids -> applyState(state.value.copy(selectedBookIds = ids)) },
                                    onRemoveSelected = removeSelectedBooks,
                                    onSaveOriginal = saveOriginalFile,
                                )
                            }
                            // The settings column scrolls because its sections can be taller than
                            // the window.
                            SharedAppTab.SETTINGS -> Column(Modifier.verticalScroll(rememberScrollState())) {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text("Appearance", style = MaterialTheme.typography.titleMedium)
                                    DesktopSeedColorControls(state.value.appSeedColorArgb, appSeedColorChanged)
                                    DesktopReaderAppearanceControls(
                                        state.value.readerSettings, customReaderThemes.value, onCustomReaderThemesChange,
                                        readerCustomTextureIds.value, onImportTexture, onReaderSettingsChange,
                                    )
                                }
                                DesktopAiSettings(aiByokSettings.value, updateAiByokSettings)
                                DesktopFontsSettings(
                                    customFonts = customFonts.value,
                                    readerFont = state.value.readerSettings.customFont,
                                    notice = state.value.fontDownloadError,
                                    onDownload = downloadGoogleFont,
                                    onChooseForReading = { font ->
                                        applyState(state.value.copy(readerSettings = state.value.readerSettings.copy(customFont = font)))
                                    },
                                    onDelete = deleteCustomFont,
                                )
                                // Turning folder sync on with a folder already chosen syncs that
                                // folder straight away, and turning it off starts no sync.
                                // Choosing a folder stores it in the cloud settings and in the UI
                                // state, and syncs only when folder sync is already enabled.
                                DesktopAccountSettings(
                                    auth = cloud.auth,
                                    profile = cloud.profiles.profile.value,
                                    busy = accountBusy.value,
                                    syncBusy = syncBusy.value,
                                    message = accountStatusMessage.value,
                                    folderSyncEnabled = state.value.isFolderSyncEnabled,
                                    folder = syncFolder.value,
                                    onSignIn = signIn,
                                    onSignOut = { signOut() },
                                    onRefresh = { scope.launch { refreshAccount() } },
                                    onSyncNow = syncNow,
                                    onFolderSyncChange = { on ->
                                        applyState(state.value.copy(isFolderSyncEnabled = on))
                                        val folder = syncFolder.value
                                        if (on && folder != null) scope.launch { syncDesktopFolder(folder, library) }
                                    },
                                    onFolderChosen = { folder ->
                                        cloud.settings.folder = folder
                                        syncFolder.value = folder
                                        if (state.value.isFolderSyncEnabled) scope.launch { syncDesktopFolder(folder, library) }
                                    },
                                )
                            }
                            SharedAppTab.CATALOGS -> DesktopOpdsCatalogsTab(
                                featurePolicy, scope, opdsController, opdsState, removeOpdsCatalog, downloadOpdsBook, streamOpdsBook,
                            )
                        }
                    }
                }
            }
        }
        // Reader windows are composed inside MainWindow next to the main Window, so they share its
        // state and close when it leaves composition. key ties each one's composition to its id,
        // so removing one window does not shift state between the others.
        readerWindows.value.forEach { readerWindow ->
            key(readerWindow.id) {
                // Closing a reader window removes it from the list by id. The list is the only
                // thing that keeps it composed.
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
                    windowSize = savedReaderWindowState.value?.size ?: DpSize(900.dp, 800.dp),
                    appSeedColorArgb = state.value.appSeedColorArgb,
                    pdfContent = { content, fullscreen, setFullscreen ->
                        DesktopPdfReaderWindowContent(
                            book = readerWindow.book,
                            document = content.document,
                            isFullscreen = fullscreen,
                            onFullscreenChange = setFullscreen,
                            onReturnToLibrary = {
                                selectedTab.value = SharedAppTab.LIBRARY
                                readerWindows.value = readerWindows.value.filterNot { it.id == readerWindow.id }
                            },
                            library = library,
                            viewportStore = pdfViewportStore,
                            featurePolicy = featurePolicy,
                            stringResolver = desktopStringResolver,
                            aiByokSettings = aiByokSettings,
                            onAiByokSettingsChange = updateAiByokSettings,
                            ttsAdapter = desktopTtsAdapter,
                            credits = cloud.profiles.profile.value?.credits,
                            onNotice = { message -> desktopFeatureNoticeState.value = DesktopFeatureNoticeState(message) },
                            onSidecarsChanged = { readerCloudDirtySidecarBookIds.value += readerWindow.book.id },
                            appThemeControls = { DesktopSeedColorControls(state.value.appSeedColorArgb, appSeedColorChanged) },
                            customReaderThemes = customReaderThemes.value,
                            onCustomReaderThemesChange = onCustomReaderThemesChange,
                            customTextureIds = readerCustomTextureIds.value,
                            onImportTexture = onImportTexture,
                        )
                    },
                ) { content, readerWindowState ->
                    DesktopTextReaderWindowContent(
                        readerWindow, content, readerWindowState, readerWindows, savedReaderWindowState, readerWindowStateStore, readerEngine,
                        featurePolicy,
                        onSessionChange = { session ->
                            // A+/A− in a text book is kept as the reader's text size.
                            session.reader.settings.fontSize.takeIf { it != content.session.reader.settings.fontSize }
                                ?.let { onReaderSettingsChange(state.value.readerSettings.copy(fontSize = it)) }
                            updateBookReadingState(
                                readerWindows, state, closingReaderBookIds, readerCloudStalePositionGuards, readerCloudDirtyBookIds,
                                libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope, customFonts, libraryDatabase,
                                readerEngine, desktopBookSidecarSaveJobs, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds,
                                content.book.id, session.reader.currentPageIndex, session.reader.progress, session,
                            )
                        },
                        onSaveImage = downloadReaderImageRef,
                        onReadAloud = { readScope ->
                            toggleReaderCloudTts(
                                readerWindow.id, readScope, readerTtsJobs, readerEngine, readerWindows, state, closingReaderBookIds,
                                readerCloudStalePositionGuards, readerCloudDirtyBookIds, libraryProjector, shelfRecords, shelfRefs,
                                pendingLibraryPersistJob, scope, customFonts, libraryDatabase, desktopBookSidecarSaveJobs,
                                readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds, SharedStringResolver(), desktopTtsAdapter,
                                aiByokSettings,
                            )
                        },
                    )
                }
            }
        }
    }
}

/** The system open dialog for book files, several at once. */
private fun chooseDesktopBookFiles(parent: Frame): List<ImportedBookFile> {
    // The filter keeps only file names for which SharedFileCapabilities returns a file type.
    val dialog = FileDialog(parent, "Import books", FileDialog.LOAD).apply {
        isMultipleMode = true
        setFilenameFilter { _, name -> SharedFileCapabilities.fileTypeFor(name) != null }
    }
    // Setting the dialog visible blocks until it closes. A cancelled dialog leaves files empty, so
    // an empty list is returned.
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
    // Only selected ids that are among the listed books count, so selected ids missing from
    // libraryBooks enable neither button.
    val selected = state.libraryBooks.filter { it.id in state.selectedBookIds }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onImport) { Text("Import…") }
            OutlinedButton(onClick = onRemoveSelected, enabled = selected.isNotEmpty()) { Text("Remove selected") }
            // single() is reached only when exactly one book is selected, because the button is
            // disabled otherwise.
            OutlinedButton(onClick = { onSaveOriginal(selected.single()) }, enabled = selected.size == 1) { Text("Save original file…") }
        }
        // The empty message fills the column, and the LazyColumn below it is still composed, with
        // no rows.
        if (state.libraryBooks.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Your library is empty.") }
        }
        LazyColumn {
            // Rows are keyed by book id, so each row's state stays with its book when the list
            // changes order.
            items(state.libraryBooks, key = { it.id }) { book ->
                Row(Modifier.fillMaxWidth().clickable { onOpen(book) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each change builds a new set with this id added or removed, and hands it to
                    // onSelectionChange.
                    Checkbox(
                        checked = book.id in state.selectedBookIds,
                        onCheckedChange = { on -> onSelectionChange(if (on) state.selectedBookIds + book.id else state.selectedBookIds - book.id) },
                    )
                    Column(Modifier.weight(1f)) {
                        // When a book has no title, its display name is shown.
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
