/*
 * Adds and removes downloaded font families and keeps three things in step: the font files on
 * disk, the customFonts list and the saved library state. Both functions change customFonts first
 * and then call updateState with a copy of the screen state, so the new list is saved with it.
 * Downloading runs in a coroutine launched in scope, and its outcome is reported through the
 * state's fontDownloadError. Deleting also clears the font from the global reader settings and
 * rebuilds any open text reader that uses it.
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
import com.zenrivia.reader.shared.reader.ReaderEngine
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads a font family off the UI thread. The font joins the list in name order (a family
 * downloaded again replaces its entry) and the library is saved with it, then onDownloaded runs;
 * a failed download leaves its reason in the state's fontDownloadError.
 */
fun downloadGoogleFont(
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
    desktopCloudContentRetryJob: MutableState<Job?>,
    fontName: String,
    onDownloaded: () -> Unit,
): Job = scope.launch {
    // The network and disk work runs on the IO dispatcher, and its outcome comes back as a Result,
    // so a failure here is returned as a value instead of being thrown.
    val result = withContext(Dispatchers.IO) { downloadGoogleFontResult(customFontStore, fontName) }
    // The old entry for the same family is dropped before the new one is added, so downloading
    // "Lora" again leaves exactly one "Lora" entry, placed in sorted order.
    result.onSuccess { font ->
        customFonts.value = (customFonts.value.filterNot { it.displayName == font.displayName } + font)
            .sortedWith(downloadGoogleFontDisplayNameComparator())
    }
    // This runs on success and on failure. A success sets fontDownloadError to null, which clears
    // any earlier error. A failure sets it to "Could not download <name>: <reason>".
    updateState(
        libraryProjector, shelfRecords, shelfRefs, state, pendingLibraryPersistJob, scope, customFonts, libraryDatabase,
        state.value.copy(fontDownloadError = result.exceptionOrNull()?.let { "Could not download $fontName: ${it.message}" }),
    )
    // This runs only after the state and the font list are saved, so the callback sees the new
    // font.
    if (result.isSuccess) onDownloaded()
}

/**
 * Deletes a downloaded font: its files and its entry. Reading settings set in it fall back to the
 * default font: the ones books open with, and each open text reader's, laid out again.
 */
fun deleteCustomFont(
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
    desktopCloudSync: DesktopCloudSync,
    font: CustomFontItem,
) {
    // The files go first. The entry removed next is the one that updateState saves below.
    customFontStore.deleteFont(font)
    customFonts.value = customFonts.value.filterNot { it.displayName == font.displayName }
    val credentials = desktopCloudSyncCredentials(desktopAuthRepository, desktopInstallationIdStore)
    // When no one is signed in, the cloud is not touched. A cloud failure is swallowed by
    // runCatching, and the local delete stands either way.
    if (credentials != null) scope.launch { runCatching { deleteCustomFontFromDesktopCloud(desktopCloudSync, credentials, font) } }
    readerWindows.value = readerWindows.value.map { window ->
        val content = window.content as? DesktopReaderWindowContent.Text
        // Non-text windows give a null content, so reader is null and the check below leaves them
        // unchanged.
        val reader = content?.session?.reader
        if (reader?.settings?.customFont?.displayName != font.displayName) return@map window
        // The new session keeps the same book, page index and navigation locator, with only the
        // custom font cleared, so the text is laid out again in the default font.
        val session = readerEngine.createSession(
            reader.book, reader.settings.copy(customFont = null), reader.currentPageIndex, content.session.navigationLocator, emptyList(), emptyList(),
        )
        window.copy(content = content.copy(session = session))
    }
    val current = state.value
    // takeUnless keeps the settings unchanged unless they use the deleted family. In that case a
    // copy is made with customFont set to null.
    val readerSettings = current.readerSettings.takeUnless { it.customFont?.displayName == font.displayName }
        ?: current.readerSettings.copy(customFont = null)
    updateState(
        libraryProjector, shelfRecords, shelfRefs, state, pendingLibraryPersistJob, scope, customFonts, libraryDatabase,
        current.copy(readerSettings = readerSettings),
    )
}
