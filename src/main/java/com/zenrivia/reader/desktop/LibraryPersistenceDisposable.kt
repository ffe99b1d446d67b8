/*
 * Flushes library persistence and releases reader windows when a composition effect is disposed.
 * Every State holder is read only inside dispose, so the flush uses the newest screen state, shelf
 * records, shelf refs and custom fonts rather than values captured when the effect started. The
 * pending persist job and the per-book sidecar save jobs are shared with the code that schedules
 * saves, and are handed to the flush together with the database.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

class LibraryPersistenceDisposable(
    private val latestState: State<SharedReaderScreenState>,
    private val latestShelfRecords: State<List<ShelfRecord>>,
    private val latestShelfRefs: State<List<BookShelfRef>>,
    private val latestCustomFonts: State<List<CustomFontItem>>,
    private val pendingLibraryPersistJob: AtomicReference<Job?>,
    private val desktopBookSidecarSaveJobs: ConcurrentHashMap<String, Job>,
    private val libraryDatabase: DesktopLibraryDatabase,
    private val latestReaderWindows: State<List<DesktopReaderWindowState>>,
) : DisposableEffectResult {
    override fun dispose() {
        // Persistence is flushed first, then windows are closed; each value is read at this
        // moment.
        flushDesktopPersistenceBeforeDispose(
            pendingLibraryPersistJob,
            desktopBookSidecarSaveJobs,
            libraryDatabase,
            latestState.value,
            latestShelfRecords.value,
            latestShelfRefs.value,
            latestCustomFonts.value,
        )
        // Release the resources of every reader window still held at dispose time.
        latestReaderWindows.value.forEach { window -> closeReaderResources(window) }
    }
}
