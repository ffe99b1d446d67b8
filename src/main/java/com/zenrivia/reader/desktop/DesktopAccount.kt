/*
 * Runs the account lifecycle for the desktop app: sign-in launches a coroutine that calls the auth
 * repository, clears the typed password and then hands off to the profile refresh; sign-out clears
 * the session, profile and refresh flag at once; refresh renews tokens and loads credits. The
 * three share Compose states. accountBusy stops overlapping sign-ins, accountStatusMessage carries
 * the latest outcome, and desktopAccountProfileRefreshCompleted turns true after a refresh that
 * found a session and false again on sign-out. Cancellation is always rethrown, so a cancelled
 * scope never shows as an error message.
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
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Signs in with the e-mail and password of the auth repository's sign-in form, then loads the
 * account's profile. A refused sign-in leaves its message in accountStatusMessage; accountBusy is
 * set while it runs.
 */
internal fun EpistemeDesktopApp.signInDesktopAccount(
    desktopCloudConfig: DesktopCloudConfig,
    scope: CoroutineScope,
    state: MutableState<SharedReaderScreenState>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    customFonts: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase,
    accountBusy: MutableState<Boolean>,
    accountStatusMessage: MutableState<String?>,
    desktopAuthRepository: DesktopFirebaseAuthRepository,
    desktopAccountProfileRefreshCompleted: MutableState<Boolean>,
    featurePolicy: SharedFeaturePolicy,
    desktopBuildProfile: DesktopBuildProfile,
    desktopCloudSyncSettingsStore: DesktopCloudSyncSettingsStore,
    desktopAccountProfileRepository: DesktopAccountProfileRepository,
) {
    // The flag is checked and set before the coroutine is launched, so a second click while a
    // sign-in runs returns here without starting another.
    if (accountBusy.value) return
    accountBusy.value = true
    // Clears the previous outcome so an old error does not stay beside the new attempt.
    accountStatusMessage.value = null
    scope.launch {
        try {
            // Only the e-mail is trimmed; the password is passed exactly as typed.
            val session = desktopAuthRepository.signIn(desktopCloudConfig, desktopAuthRepository.email.value.trim(), desktopAuthRepository.password.value)
            // Reached only after a successful sign-in; on failure the exception skips this line
            // and the typed password stays in the form for a retry.
            desktopAuthRepository.password.value = ""
            accountStatusMessage.value = "Signed in as ${session.email}."
            // Runs inside the same try, so accountBusy stays true until the profile load ends.
            // userInitiated false keeps "Signed in as…" on success, and the refresh catches its
            // own errors and replaces that message with its own.
            refreshDesktopAccountProfile(
                featurePolicy, desktopBuildProfile, desktopAuthRepository, desktopAccountProfileRefreshCompleted, state,
                desktopCloudSyncSettingsStore, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob, scope, customFonts,
                libraryDatabase, desktopAccountProfileRepository, accountStatusMessage, userInitiated = false,
            )
        } catch (error: CancellationException) {
            // CancellationException is itself an Exception, so it must be caught first; otherwise
            // a cancelled scope would be reported as a failed sign-in.
            throw error
        } catch (error: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            accountStatusMessage.value = error.message ?: "Sign-in failed."
        } finally {
            // Runs on success, failure and cancellation alike, so the buttons that depend on busy
            // are enabled again.
            accountBusy.value = false
        }
    }
}

/** Signs out: the session and the profile go, and the Account place says so. */
fun signOutDesktopAccount(
    desktopAuthRepository: DesktopFirebaseAuthRepository,
    desktopAccountProfileRepository: DesktopAccountProfileRepository,
    desktopAccountProfileRefreshCompleted: MutableState<Boolean>,
    scope: CoroutineScope,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    desktopStringResolver: SharedStringResolver?,
    featurePolicy: SharedFeaturePolicy,
    desktopBuildProfile: DesktopBuildProfile,
    desktopCreditCloudTtsControlsAvailable: Boolean,
    aiByokSettings: MutableState<ReaderAiByokSettings>,
    screenState: MutableState<SharedReaderScreenState>,
    desktopCloudSyncSettingsStore: DesktopCloudSyncSettingsStore,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    customFonts: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase,
    accountStatusMessage: MutableState<String?>,
) {
    desktopAuthRepository.signOut()
    // With the profile cleared, a later sign-in shows "Profile not loaded yet" until its own
    // refresh finishes.
    desktopAccountProfileRepository.profile.value = null
    // Only the refresh sets this back to true, so it stays false until the next account's refresh
    // is done.
    desktopAccountProfileRefreshCompleted.value = false
    accountStatusMessage.value = "Signed out."
}

/**
 * Renews the session's tokens and loads the profile (e-mail and credits). A session the service
 * no longer takes signs out. userInitiated says "Profile refreshed." when it worked.
 */
suspend fun refreshDesktopAccountProfile(
    featurePolicy: SharedFeaturePolicy,
    desktopBuildProfile: DesktopBuildProfile,
    desktopAuthRepository: DesktopFirebaseAuthRepository,
    desktopAccountProfileRefreshCompleted: MutableState<Boolean>,
    screenState: MutableState<SharedReaderScreenState>,
    desktopCloudSyncSettingsStore: DesktopCloudSyncSettingsStore,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    scope: CoroutineScope,
    customFonts: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase,
    desktopAccountProfileRepository: DesktopAccountProfileRepository,
    accountStatusMessage: MutableState<String?>,
    userInitiated: Boolean,
) {
    // Without a session there is nothing to renew: returns without touching the message or the
    // completed flag.
    if (desktopAuthRepository.session.value == null) return
    try {
        // A null result is the "session ended" case; a thrown error goes to the catch below and
        // leaves the current profile in place.
        val session = desktopAuthRepository.refresh()
        if (session == null) {
            // Clears the shown profile so credits from the ended session are not displayed.
            desktopAccountProfileRepository.profile.value = null
            accountStatusMessage.value = "Your session has ended; sign in again."
        } else {
            // fetchProfile stores the profile in the repository's state itself, so its return
            // value is not needed here.
            desktopAccountProfileRepository.fetchProfile(session)
            if (userInitiated) accountStatusMessage.value = "Profile refreshed."
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        accountStatusMessage.value = error.message ?: "Could not refresh the profile."
    } finally {
        // In finally, so the flag turns true after success, an ended session, an error or
        // cancellation.
        desktopAccountProfileRefreshCompleted.value = true
    }
}
