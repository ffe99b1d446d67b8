/*
 * Packages the dependencies for opening a book into an object that can be passed wherever a
 * (BookItem) -> Unit is expected. The constructor captures the shared state holders, coroutine
 * scope, repositories and flags once. Each call of invoke forwards all of them to the
 * package-level openReader, with the chosen book as the last argument. The holders are
 * MutableState and AtomicReference objects, so openReader gets the containers themselves and works
 * on whatever values they hold at call time, not on values fixed at construction.
 */
package com.zenrivia.reader.desktop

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

// Opens a book in the reader; the remaining optional arguments of openReader keep their defaults.
class OpenReaderFunction(
    private val featurePolicy: SharedFeaturePolicy,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val stateDelegate: androidx.compose.runtime.MutableState<SharedReaderScreenState>,
    private val libraryProjector: SharedLibraryStateProjector,
    private val shelfRecordsDelegate: androidx.compose.runtime.MutableState<List<ShelfRecord>>,
    private val shelfRefsDelegate: androidx.compose.runtime.MutableState<List<BookShelfRef>>,
    private val pendingLibraryPersistJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    private val customFontsDelegate: androidx.compose.runtime.MutableState<List<CustomFontItem>>,
    private val libraryDatabase: DesktopLibraryDatabase?,
    private val readerCloudDirtyBookIdsDelegate: androidx.compose.runtime.MutableState<Set<String>>,
    private val readerCloudDirtyBaseTimestampsDelegate: androidx.compose.runtime.MutableState<Map<String, Long>>,
    private val readerCloudDirtySidecarBookIdsDelegate: androidx.compose.runtime.MutableState<Set<String>>,
    private val nextReaderOpenRequestIdDelegate: androidx.compose.runtime.MutableState<Long>,
    private val selectedTabDelegate: androidx.compose.runtime.MutableState<SharedAppTab>,
    private val readerWindowsDelegate: androidx.compose.runtime.MutableState<List<DesktopReaderWindowState>>,
    private val desktopBookSidecarSaveJobs: java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.Job>,
    private val opdsRepository: DesktopOpdsRepository,
    private val readerEngine: ReaderEngine,
    private val desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    private val desktopBuildProfile: DesktopBuildProfile,
    private val desktopCreditCloudTtsControlsAvailable: Boolean,
    private val aiByokSettingsDelegate: androidx.compose.runtime.MutableState<ReaderAiByokSettings>
) : (BookItem) -> Unit {
    // Returns nothing and keeps no state of its own; any effect of opening the book comes from
    // openReader acting on the forwarded holders.
    override fun invoke(book: BookItem) {
        // Arguments are positional and must follow openReader's parameter order exactly.
        // readerCloudDirtyBookIdsDelegate and readerCloudDirtySidecarBookIdsDelegate share the
        // type MutableState<Set<String>>, so swapping them would still compile but hand each set
        // to the other's parameter. The full package qualification keeps the call bound to the
        // top-level function, since an unqualified call would prefer a member of this class with
        // the same name.
        com.zenrivia.reader.desktop.openReader(
            featurePolicy,
            scope,
            stateDelegate,
            libraryProjector,
            shelfRecordsDelegate,
            shelfRefsDelegate,
            pendingLibraryPersistJob,
            customFontsDelegate,
            libraryDatabase,
            readerCloudDirtyBookIdsDelegate,
            readerCloudDirtyBaseTimestampsDelegate,
            readerCloudDirtySidecarBookIdsDelegate,
            nextReaderOpenRequestIdDelegate,
            selectedTabDelegate,
            readerWindowsDelegate,
            desktopBookSidecarSaveJobs,
            opdsRepository,
            readerEngine,
            desktopTtsAdapter,
            desktopBuildProfile,
            desktopCreditCloudTtsControlsAvailable,
            aiByokSettingsDelegate,
            book
        )
    }
}
