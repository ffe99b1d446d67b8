/*
 * Builds a desktop callback that downloads a named Google font, binding the feature policy, scope,
 * screen and library state, font store, database and cloud-sync bookkeeping holders once, when the
 * action is built. Calling the returned action with a font name and a completion callback passes
 * all bound dependencies, then those two arguments, to downloadGoogleFont. The action keeps no
 * state of its own beyond what it captures.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

/**
 * The first argument is the font name and the second is the onDownloaded callback, in the same
 * order the factory lambda unpacks them.
 */
fun interface DownloadGoogleFontAction : (String, () -> Unit) -> Unit

/**
 * Arguments go to downloadGoogleFont by position. desktopCloudSyncJob and
 * desktopCloudContentRetryJob are both MutableState<Job?>, and readerCloudDirtyBookIds and
 * readerCloudDirtySidecarBookIds are both MutableState<Set<String>>, so type checking cannot catch
 * a swap within either pair; keep their order in step with the delegate's parameter list.
 */
fun desktopDownloadGoogleFontAction(
    featurePolicy: SharedFeaturePolicy,
    scope: CoroutineScope,
    state: MutableState<SharedReaderScreenState>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    customFonts: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase,
    customFontStore: DesktopCustomFontStore,
    desktopCloudSyncJob: MutableState<Job?>,
    pendingDesktopCloudSyncAfterActive: MutableState<Boolean>,
    desktopAuthRepository: DesktopFirebaseAuthRepository,
    desktopInstallationIdStore: DesktopInstallationIdStore,
    desktopBuildProfile: DesktopBuildProfile,
    desktopCloudConfig: DesktopCloudConfig,
    desktopCloudSync: DesktopCloudSync,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    readerCloudStalePositionGuards: MutableState<Map<String, BookItem>>,
    readerCloudDirtyBookIds: MutableState<Set<String>>,
    readerCloudDirtyBaseTimestamps: MutableState<Map<String, Long>>,
    readerCloudDirtySidecarBookIds: MutableState<Set<String>>,
    desktopCloudContentRetryJob: MutableState<Job?>
) = DownloadGoogleFontAction { fontName, onDownloaded ->
    downloadGoogleFont(
        featurePolicy,
        scope,
        state,
        libraryProjector,
        shelfRecords,
        shelfRefs,
        pendingLibraryPersistJob,
        customFonts,
        libraryDatabase,
        customFontStore,
        desktopCloudSyncJob,
        pendingDesktopCloudSyncAfterActive,
        desktopAuthRepository,
        desktopInstallationIdStore,
        desktopBuildProfile,
        desktopCloudConfig,
        desktopCloudSync,
        readerWindows,
        readerCloudStalePositionGuards,
        readerCloudDirtyBookIds,
        readerCloudDirtyBaseTimestamps,
        readerCloudDirtySidecarBookIds,
        desktopCloudContentRetryJob,
        fontName,
        onDownloaded
    )
}
