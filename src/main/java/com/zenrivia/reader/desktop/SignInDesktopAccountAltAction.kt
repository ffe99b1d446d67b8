/*
 * Holds the same seventeen sign-in dependencies as SignInDesktopAccountAction and, when invoked,
 * forwards them unchanged to EpistemeDesktopApp.signInDesktopAccount, so both classes run one
 * shared sign-in path.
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
 * Declared private at top level, so only code in this same file can construct it. Otherwise it
 * mirrors the internal action field for field, and each field is fixed when the instance is built.
 */
private class SignInDesktopAccountAltAction(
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
     * Keep the argument order identical to the other action's invoke, since both pass values by
     * position. Same-typed holders such as accountBusyDelegate and
     * desktopAccountProfileRefreshCompletedDelegate would swap silently if reordered.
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
