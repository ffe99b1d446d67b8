/*
 * Plays one chunk of a cloud text-to-speech run in a reader window. It picks the chunk by offset
 * from a start index and turns the window's session to that chunk's page when needed. It then
 * records the new reading position and marks the window's cloud TTS state as playing. All state is
 * shared through the MutableState holders and job maps passed in. The page move and reading-state
 * update come first, so the TTS state written afterwards is built from the window as it stands
 * after the turn.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderCloudTtsState
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsProgress
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.ui.SharedStringResolver

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.startReaderCloudTtsChunk(
    boundedStartChunkIndex: Int,
    ttsChunks: List<ReaderTtsChunk>,
    initialProgress: ReaderTtsProgress,
    windowId: String,
    readerEngine: ReaderEngine,
    readScope: ReaderTtsReadScope,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    sharedState: MutableState<SharedReaderScreenState>,
    closingReaderBookIds: MutableState<Set<String>>,
    readerCloudStalePositionGuards: MutableState<Map<String, BookItem>>,
    readerCloudDirtyBookIds: MutableState<Set<String>>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    scope: CoroutineScope,
    customFonts: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase,
    desktopBookSidecarSaveJobs: ConcurrentHashMap<String, Job>,
    readerCloudDirtyBaseTimestamps: MutableState<Map<String, Long>>,
    readerCloudDirtySidecarBookIds: MutableState<Set<String>>,
    desktopStringResolver: SharedStringResolver,
    desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    aiByokSettings: MutableState<ReaderAiByokSettings>,
    ttsSessionId: Long,
    relativeIndex: Int,
) {
    // Checking for cancellation first ends a stopped run before it reads or writes any window
    // state, and throwing CancellationException ends the calling coroutine as a cancelled job
    // would.
    if (!isActive) {
        throw CancellationException("Reader cloud TTS stopped")
    }
    // The chunk index is absolute: a start of 4 with relative index 2 gives chunk 6, and its
    // progress is copied with currentChunkIndex 6. The caller must keep this sum inside ttsChunks,
    // because the list is indexed directly.
    val chunkIndex = boundedStartChunkIndex + relativeIndex
    val chunk = ttsChunks[chunkIndex]
    val chunkProgress = initialProgress.copy(currentChunkIndex = chunkIndex)
    // If the window no longer yields text content, the run is cancelled instead of continuing
    // against a missing session.
    val content = textReaderWindowContent(readerWindows, windowId)
        ?: throw CancellationException("Reader window closed")
    // The page is turned only when it differs from the chunk's page. The reading state is then
    // saved from updatedSession itself, not reread from the window, so page and progress come from
    // the same session.
    if (content.session.reader.currentPageIndex != chunk.pageIndex) {
        val updatedSession = readerEngine.goToPage(content.session, chunk.pageIndex)
        updateTextReaderWindow(readerWindows, windowId) {
            it.copy(session = updatedSession)
        }
        updateBookReadingState(
            readerWindows = readerWindows,
            sharedState = sharedState,
            closingReaderBookIds = closingReaderBookIds,
            staleReaderProgressGuards = readerCloudStalePositionGuards,
            dirtyReaderBookIds = readerCloudDirtyBookIds,
            libraryProjector = libraryProjector,
            shelfRecords = shelfRecords,
            shelfRefs = shelfRefs,
            pendingLibraryPersistJob = pendingLibraryPersistJob,
            scope = scope,
            customFonts = customFonts,
            libraryDatabase = libraryDatabase,
            readerEngine = readerEngine,
            bookSidecarSaveJobs = desktopBookSidecarSaveJobs,
            dirtyReaderBaseTimestamps = readerCloudDirtyBaseTimestamps,
            extrasDirtyBookIds = readerCloudDirtySidecarBookIds,
            bookId = content.book.id,
            page = updatedSession.reader.currentPageIndex,
            progress = updatedSession.reader.progress,
            updatedSession = updatedSession,
        )
    }
    // The update is keyed by both window id and TTS session id and replaces the whole cloudTts
    // state. The status label falls back to the localized "Reading" string when the chunk progress
    // has no position label, and the cache summary is recomputed for every chunk.
    updateTextReaderTtsSession(windowId, ttsSessionId, readerWindows) { current ->
        current.copy(
            extrasState = current.extrasState.copy(
                cloudTts = ReaderCloudTtsState(
                    isAvailable = true,
                    isPlaying = true,
                    statusLabel = chunkProgress
                        .currentPositionLabel
                        ?: desktopString(desktopStringResolver, "label_reading", "Reading"),
                    progress = chunkProgress,
                    cacheSummary = textReaderTtsCacheSummary(desktopTtsAdapter, aiByokSettings, current),
                ),
            ),
        )
    }
    // Index and page are logged 1-based while chapter stays raw, so chunkIndex 6 of 10 chunks on
    // page index 2 logs index=7/10 and page=3.
    logDesktopTts(
        "reader_chunk_start scope=${readScope.name} " +
            "index=${chunkIndex + 1}/${ttsChunks.size} " +
            "page=${chunk.pageIndex + 1} chapter=${chunk.chapterIndex} " +
            "offsets=${chunk.startOffset}..${chunk.endOffset} " +
            "sourceCfi=\"${logPreview(chunk.sourceCfi.orEmpty())}\" chars=${chunk.text.length} " +
            "text=\"${logPreview(chunk.text)}\"",
    )
    // The same chunk start is also emitted as a trace event, with the chunk described by
    // desktopTtsStartTraceSummary.
    logDesktopTtsStartTrace {
        "event=desktop_chunk_start scope=${readScope.name} " +
            "index=${chunkIndex + 1}/${ttsChunks.size} " +
            "chunk=${desktopTtsStartTraceSummary(chunk, 180)}"
    }
}
