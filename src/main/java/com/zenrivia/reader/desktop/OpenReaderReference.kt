/*
 * Wraps openReader as a one-argument callback that takes a book. Callers supply only the BookItem,
 * while the library, shelf, cloud-dirty, tab, window, TTS and AI-settings dependencies are bound
 * once at construction. Each call forwards the same captured instances. Any changes openReader
 * makes through the state holders, the pending-persist reference or the sidecar job map therefore
 * persist between calls and are visible to other holders of those instances.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.ui.SharedAppTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * As a (BookItem) -> Unit, an instance can be passed anywhere a book-taking callback is expected
 * and called as reference(book). Most parameters are mutable holders whose values are read at call
 * time. desktopCreditCloudTtsControlsAvailable, however, is a plain Boolean fixed at construction:
 * if it is false when the object is built, every call passes false until a new instance is made.
 */
internal class OpenReaderReference(
    private val featurePolicy: SharedFeaturePolicy,
    private val scope: CoroutineScope,
    private val stateDelegate: MutableState<SharedReaderScreenState>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val customFontsDelegate: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase,
    private val readerCloudDirtyBookIdsDelegate: MutableState<Set<String>>,
    private val readerCloudDirtyBaseTimestampsDelegate: MutableState<Map<String, Long>>,
    private val readerCloudDirtySidecarBookIdsDelegate: MutableState<Set<String>>,
    private val nextReaderOpenRequestIdDelegate: MutableState<Long>,
    private val selectedTabDelegate: MutableState<SharedAppTab>,
    private val readerWindowsDelegate: MutableState<List<DesktopReaderWindowState>>,
    private val desktopBookSidecarSaveJobs: ConcurrentHashMap<String, Job>,
    private val opdsRepository: DesktopOpdsRepository,
    private val readerEngine: ReaderEngine,
    private val desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    private val desktopBuildProfile: DesktopBuildProfile,
    private val desktopCreditCloudTtsControlsAvailable: Boolean,
    private val aiByokSettingsDelegate: MutableState<ReaderAiByokSettings>,
) : (BookItem) -> Unit {
    // Only the book is passed; the remaining openReader parameters keep their defaults.
    override fun invoke(item: BookItem) {
        // Named arguments keep each value bound to its intended parameter regardless of order, and
        // a rename in openReader's signature makes compilation fail here. The book argument is the
        // only value that differs from one call to the next.
        openReader(
            featurePolicy = featurePolicy,
            scope = scope,
            stateDelegate = stateDelegate,
            libraryProjector = libraryProjector,
            shelfRecordsDelegate = shelfRecordsDelegate,
            shelfRefsDelegate = shelfRefsDelegate,
            pendingLibraryPersistJob = pendingLibraryPersistJob,
            customFontsDelegate = customFontsDelegate,
            libraryDatabase = libraryDatabase,
            readerCloudDirtyBookIdsDelegate = readerCloudDirtyBookIdsDelegate,
            readerCloudDirtyBaseTimestampsDelegate = readerCloudDirtyBaseTimestampsDelegate,
            readerCloudDirtySidecarBookIdsDelegate = readerCloudDirtySidecarBookIdsDelegate,
            nextReaderOpenRequestIdDelegate = nextReaderOpenRequestIdDelegate,
            selectedTabDelegate = selectedTabDelegate,
            readerWindowsDelegate = readerWindowsDelegate,
            desktopBookSidecarSaveJobs = desktopBookSidecarSaveJobs,
            opdsRepository = opdsRepository,
            readerEngine = readerEngine,
            desktopTtsAdapter = desktopTtsAdapter,
            desktopBuildProfile = desktopBuildProfile,
            desktopCreditCloudTtsControlsAvailable = desktopCreditCloudTtsControlsAvailable,
            aiByokSettingsDelegate = aiByokSettingsDelegate,
            book = item,
        )
    }
}
