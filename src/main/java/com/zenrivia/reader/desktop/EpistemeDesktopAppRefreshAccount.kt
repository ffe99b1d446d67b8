/*
 * Runs an account profile refresh that the user asked for as one suspend call, and keeps
 * accountBusy true for as long as it runs. The constructor captures every state holder and service
 * that refreshDesktopAccountProfile takes, so invoke needs no arguments and forwards each one by
 * name unchanged. accountBusy is the only value this class writes itself. Because invoke is
 * suspend, callers must start it from a coroutine.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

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
 * The MutableState holders and the AtomicReference are the caller's own objects, not copies, so
 * any value set through them is seen wherever else they are read.
 */
internal class EpistemeDesktopAppRefreshAccount(
    private val accountBusy: MutableState<Boolean>,
    private val featurePolicy: SharedFeaturePolicy,
    private val desktopBuildProfile: DesktopBuildProfile,
    private val desktopAuthRepository: DesktopFirebaseAuthRepository,
    private val desktopAccountProfileRefreshCompleted: MutableState<Boolean>,
    private val screenState: MutableState<SharedReaderScreenState>,
    private val desktopCloudSyncSettingsStore: DesktopCloudSyncSettingsStore,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecords: MutableState<List<ShelfRecord>>,
    private val shelfRefs: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val scope: CoroutineScope,
    private val customFonts: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase,
    private val desktopAccountProfileRepository: DesktopAccountProfileRepository,
    private val accountStatusMessage: MutableState<String?>
) {
    suspend operator fun invoke() {
        // This is set before the try, so the flag is up before any refresh work starts, and the
        // finally block below only runs once this assignment has happened.
        accountBusy.value = true
        try {
            // userInitiated is always true from this class, and every other argument comes
            // straight from the constructor.
            refreshDesktopAccountProfile(
                featurePolicy = featurePolicy,
                desktopBuildProfile = desktopBuildProfile,
                desktopAuthRepository = desktopAuthRepository,
                desktopAccountProfileRefreshCompleted = desktopAccountProfileRefreshCompleted,
                screenState = screenState,
                desktopCloudSyncSettingsStore = desktopCloudSyncSettingsStore,
                libraryProjector = libraryProjector,
                shelfRecords = shelfRecords,
                shelfRefs = shelfRefs,
                pendingLibraryPersistJob = pendingLibraryPersistJob,
                scope = scope,
                customFonts = customFonts,
                libraryDatabase = libraryDatabase,
                desktopAccountProfileRepository = desktopAccountProfileRepository,
                accountStatusMessage = accountStatusMessage,
                userInitiated = true,
            )
        } finally {
            // Reached once the refresh has returned, failed or been cancelled, so the busy flag
            // spans the full call and never stays set.
            accountBusy.value = false
        }
    }
}
