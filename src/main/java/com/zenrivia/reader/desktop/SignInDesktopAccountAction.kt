/*
 * Packages the desktop sign-in flow as a no-argument callback. The constructor captures the cloud
 * config, coroutine scope, auth and profile repositories and sync settings store. It also captures
 * the state holders for the screen, library, busy flag, status message and profile refresh. Each
 * call hands all of them to EpistemeDesktopApp.signInDesktopAccount.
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
 * Implementing () -> Unit lets the object be passed anywhere a () -> Unit is expected, while its
 * seventeen dependencies stay fixed for the object's lifetime.
 */
internal class SignInDesktopAccountAction(
    private val desktopCloudConfig: DesktopCloudConfig,
    private val scope: CoroutineScope,
    private val stateDelegate: MutableState<SharedReaderScreenState>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val customFontsDelegate: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase,
    private val accountBusyDelegate: MutableState<Boolean>,
    private val accountStatusMessageDelegate: MutableState<String?>,
    private val desktopAuthRepository: DesktopFirebaseAuthRepository,
    private val desktopAccountProfileRefreshCompletedDelegate: MutableState<Boolean>,
    private val featurePolicy: SharedFeaturePolicy,
    private val desktopBuildProfile: DesktopBuildProfile,
    private val desktopCloudSyncSettingsStore: DesktopCloudSyncSettingsStore,
    private val desktopAccountProfileRepository: DesktopAccountProfileRepository
) : () -> Unit {
    /**
     * Arguments are passed by position in constructor order, so any change to the
     * signInDesktopAccount parameter list must be mirrored here. Several share a type, such as the
     * two MutableState<Boolean> holders, so a swap would still compile.
     */
    override fun invoke() = EpistemeDesktopApp.signInDesktopAccount(
        desktopCloudConfig,
        scope,
        stateDelegate,
        libraryProjector,
        shelfRecordsDelegate,
        shelfRefsDelegate,
        pendingLibraryPersistJob,
        customFontsDelegate,
        libraryDatabase,
        accountBusyDelegate,
        accountStatusMessageDelegate,
        desktopAuthRepository,
        desktopAccountProfileRefreshCompletedDelegate,
        featurePolicy,
        desktopBuildProfile,
        desktopCloudSyncSettingsStore,
        desktopAccountProfileRepository
    )
}
