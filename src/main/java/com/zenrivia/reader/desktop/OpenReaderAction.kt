/*
 * Turns openReader into a callback of type (BookItem) -> Unit, so code that only knows which book
 * was picked can start the reader without holding the desktop app's state. The constructor
 * captures several groups of values once: the shared Compose state holders, the library
 * persistence pieces, the cloud dirty-tracking holders, and the OPDS, engine and TTS objects. Each
 * call then forwards them, together with the book, to openReader. The action keeps no state of its
 * own and adds no checks, so its behaviour is that of openReader for the captured values.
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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The MutableState fields hold the state holders themselves, not snapshots of their values, so any
 * write made through them reaches the same state the rest of the desktop UI reads.
 * pendingLibraryPersistJob and desktopBookSidecarSaveJobs are likewise shared references.
 */
internal class OpenReaderAction(
    private val featurePolicy: SharedFeaturePolicy,
    private val scope: CoroutineScope,
    private val stateDelegate: MutableState<SharedReaderScreenState>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val customFontsDelegate: MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase?,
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
    // Every call passes the same captured objects and only book differs; a null libraryDatabase is
    // forwarded as null with no check here.
    override fun invoke(book: BookItem) {
        // Named arguments keep each value bound to its own parameter. This matters because
        // readerCloudDirtyBookIdsDelegate and readerCloudDirtySidecarBookIdsDelegate are both
        // MutableState<Set<String>>, so a positional mix-up between them would compile without
        // error.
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
            book = book,
        )
    }
}
