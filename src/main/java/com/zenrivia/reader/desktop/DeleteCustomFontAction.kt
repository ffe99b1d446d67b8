/*
 * Builds a desktop font-deletion callback by binding the font store, Compose state holders, reader
 * engine, scope, database and cloud-sync collaborators once, so callers later supply only the font
 * to remove. Invoking the returned action passes every bound dependency in declaration order,
 * followed by the font, to deleteCustomFont, which does the actual work.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

/**
 * Because it extends the function type, an instance can be called as action(font) or passed to any
 * parameter that expects (CustomFontItem) -> Unit.
 */
fun interface DeleteCustomFontAction : (CustomFontItem) -> Unit

/**
 * The lambda captures the MutableState and AtomicReference holders themselves, not their current
 * values, so every invocation hands deleteCustomFont the same live holders.
 */
fun desktopDeleteCustomFontAction(
    customFontStore: DesktopCustomFontStore,
    customFonts: MutableState<List<CustomFontItem>>,
    state: MutableState<SharedReaderScreenState>,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    readerEngine: ReaderEngine,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    scope: CoroutineScope,
    libraryDatabase: DesktopLibraryDatabase,
    desktopAuthRepository: DesktopFirebaseAuthRepository,
    desktopInstallationIdStore: DesktopInstallationIdStore,
    featurePolicy: SharedFeaturePolicy,
    desktopBuildProfile: DesktopBuildProfile,
    desktopCloudConfig: DesktopCloudConfig,
    desktopCloudSync: DesktopCloudSync
) = DeleteCustomFontAction { font ->
    deleteCustomFont(
        customFontStore,
        customFonts,
        state,
        readerWindows,
        readerEngine,
        libraryProjector,
        shelfRecords,
        shelfRefs,
        pendingLibraryPersistJob,
        scope,
        libraryDatabase,
        desktopAuthRepository,
        desktopInstallationIdStore,
        featurePolicy,
        desktopBuildProfile,
        desktopCloudConfig,
        desktopCloudSync,
        font
    )
}
