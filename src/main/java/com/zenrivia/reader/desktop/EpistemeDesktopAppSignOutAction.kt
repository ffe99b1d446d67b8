/*
 * Wraps the desktop sign-out as a callable that takes no arguments. The constructor stores every
 * dependency that signOutDesktopAccount needs, and invoke forwards them all by name without
 * changing any of them. Unlike the refresh action, invoke is not suspend and sets no busy flag, so
 * it can be called straight from an ordinary event handler without a coroutine.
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
import com.zenrivia.reader.shared.ui.SharedStringResolver

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * desktopStringResolver is the only nullable dependency, and it is passed on as it is, null
 * included. desktopCreditCloudTtsControlsAvailable is a plain Boolean captured once at
 * construction, so a later change to wherever it came from is not seen by this action.
 */
internal class EpistemeDesktopAppSignOutAction(
    private val desktopAuthRepository: DesktopFirebaseAuthRepository,
    private val desktopAccountProfileRepository: DesktopAccountProfileRepository,
    private val desktopAccountProfileRefreshCompleted: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val readerWindows: MutableState<List<DesktopReaderWindowState>>,
    private val desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    private val desktopStringResolver: SharedStringResolver?,
    private val featurePolicy: SharedFeaturePolicy,
    private val desktopBuildProfile: DesktopBuildProfile,
    private val desktopCreditCloudTtsControlsAvailable: Boolean,
    private val aiByokSettings: MutableState<ReaderAiByokSettings>,
    private val screenState: MutableState<SharedReaderScreenState>,
    private val desktopCloudSyncSettingsStore: DesktopCloudSyncSettingsStore,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecords: MutableState<List<ShelfRecord>>,
    private val shelfRefs: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val customFonts: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase,
    private val accountStatusMessage: MutableState<String?>
) {
    /**
     * This returns as soon as signOutDesktopAccount returns. The captured scope is handed over so
     * the callee has a coroutine scope it can use without invoke being suspend.
     */
    operator fun invoke() {
        // The arguments are named, so reordering either this constructor or the callee's
        // parameters cannot silently swap two values of the same type, such as the several
        // MutableState lists.
        signOutDesktopAccount(
            desktopAuthRepository = desktopAuthRepository,
            desktopAccountProfileRepository = desktopAccountProfileRepository,
            desktopAccountProfileRefreshCompleted = desktopAccountProfileRefreshCompleted,
            scope = scope,
            readerWindows = readerWindows,
            desktopTtsAdapter = desktopTtsAdapter,
            desktopStringResolver = desktopStringResolver,
            featurePolicy = featurePolicy,
            desktopBuildProfile = desktopBuildProfile,
            desktopCreditCloudTtsControlsAvailable = desktopCreditCloudTtsControlsAvailable,
            aiByokSettings = aiByokSettings,
            screenState = screenState,
            desktopCloudSyncSettingsStore = desktopCloudSyncSettingsStore,
            libraryProjector = libraryProjector,
            shelfRecords = shelfRecords,
            shelfRefs = shelfRefs,
            pendingLibraryPersistJob = pendingLibraryPersistJob,
            customFonts = customFonts,
            libraryDatabase = libraryDatabase,
            accountStatusMessage = accountStatusMessage,
        )
    }
}
