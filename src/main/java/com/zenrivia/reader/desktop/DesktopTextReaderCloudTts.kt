/*
 * Builds the read-aloud chunks for a text book window and runs cloud text-to-speech over them,
 * keeping per-window state in Compose MutableState holders. toggleReaderCloudTts either cancels
 * the job registered for the window or, after its checks, writes a loading state. It then launches
 * a coroutine that hands the chunks to the cloud TTS adapter, reports each started chunk through
 * startReaderCloudTtsChunk, and writes a final status. Every write goes through
 * updateTextReaderWindow, which rebuilds the windows list so observers see a new value.
 * End-of-session writes go through updateTextReaderTtsSession, so an older session that ends late
 * cannot overwrite a newer one.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderCloudTtsState
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsPlanner
import com.zenrivia.reader.shared.ReaderTtsProgress
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.reader.ReaderSessionState
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A text book's read-aloud chunk with the title of the chapter it is in. */
internal data class DesktopTtsSequenceChunk(val chunk: ReaderTtsChunk, val chapterTitle: String)

/**
 * The chunks a text book reads aloud from its current page: that page, the rest of the chapter (the
 * chunks whose chapter title is the current page's), or the rest of the book.
 */
internal fun readerTtsChunksForScope(session: ReaderSessionState, readScope: ReaderTtsReadScope): List<ReaderTtsChunk> {
    val reader = session.reader
    /**
     * For PAGE, listOfNotNull turns an out-of-range current index into an empty list, so the
     * caller finds no chunks and refuses. Every other scope takes the current page and all pages
     * after it; current index 4 of 10 pages gives pages 4 to 9.
     */
    val pages = if (readScope == ReaderTtsReadScope.PAGE) listOfNotNull(reader.pages.getOrNull(reader.currentPageIndex)) else reader.pages.drop(reader.currentPageIndex)
    val sequence = pages.flatMap { page ->
        val title = reader.book.chapters.getOrNull(page.chapterIndex)?.title.orEmpty()
        // A page whose chapter is missing or untitled gets an empty chapter title, and its chunks
        // are labelled with the one-based page number instead, so pageIndex 2 is labelled "Page
        // 3".
        ReaderTtsPlanner.chunksForText(page.text, page.pageIndex, page.chapterOffset, page.chapterIndex, sourceLabel = title.ifBlank { "Page ${page.pageIndex + 1}" })
            .map { DesktopTtsSequenceChunk(it, title) }
    }
    /**
     * For CHAPTER, chunks are grouped by chapter title, not by chapter index, and the group of the
     * first chunk's title is kept. Any later page with the same title is read too, including other
     * pages with an empty title. The non-empty check means first() has an element, and getValue
     * always finds its key.
     */
    val chosen = if (readScope == ReaderTtsReadScope.CHAPTER && sequence.isNotEmpty()) {
        sequence.groupingBy { it.chapterTitle }.fold(emptyList<DesktopTtsSequenceChunk>()) { group, chunk -> group + chunk }.getValue(sequence.first().chapterTitle)
    } else {
        sequence
    }
    /**
     * Indices are renumbered 0..n-1 across the chosen chunks, which replaces the planner's
     * per-page numbering; three pages of two chunks each yield indices 0 to 5.
     */
    return chosen.mapIndexed { index, it -> it.chunk.copy(index = index) }
}

/**
 * Starts reading a text book aloud in its window, or stops the reading under way. Each chunk turns
 * the page to itself and shows its place (startReaderCloudTtsChunk); the end says finished,
 * stopped or why it failed.
 */
internal fun toggleReaderCloudTts(
    windowId: String,
    readScope: ReaderTtsReadScope,
    readerTtsJobs: ConcurrentHashMap<String, Job>,
    readerEngine: ReaderEngine,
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
) {
    // remove always drops the window's entry, but only a still-active job counts as a reading
    // under way: it is cancelled, the adapter is stopped, and the toggle ends. An entry whose job
    // has already ended is discarded, and a new reading starts.
    readerTtsJobs.remove(windowId)?.takeIf { it.isActive }?.let { job ->
        job.cancel()
        desktopTtsAdapter.stop()
        return
    }
    // A missing window, or one whose content is not text, ends the toggle without any message.
    val content = textReaderWindowContent(readerWindows, windowId) ?: return
    // Writes a fresh cloud TTS state holding only the error and the cache summary, which replaces
    // any earlier progress or status in that window.
    fun refuse(message: String) = updateTextReaderWindow(readerWindows, windowId) { current ->
        current.copy(extrasState = current.extrasState.copy(cloudTts = ReaderCloudTtsState(errorMessage = message, cacheSummary = textReaderTtsCacheSummary(desktopTtsAdapter, aiByokSettings, current))))
    }
    // The availability check comes before the chunks are built, so an unavailable adapter is
    // reported even on a page with no text.
    if (!desktopTtsAdapter.isAvailable()) return refuse(DesktopGeminiCloudTtsAdapter.CLOUD_TTS_CREDITS_REQUIRED)
    // The chunks are built once and shared by the progress record and the adapter, so both use the
    // same renumbered indices.
    val chunks = readerTtsChunksForScope(content.session, readScope)
    if (chunks.isEmpty()) return refuse(desktopString(desktopStringResolver, "desktop_no_text_on_page_to_read", "There is no text on this page to read."))
    // nanoTime gives each start its own session id, which later writes compare against.
    val ttsSessionId = System.nanoTime()
    // The -1 lies below every chunk index, since chunk indices start at 0.
    val initialProgress = ReaderTtsProgress(ttsSessionId, readScope, chunks, -1)
    // The loading state is written before launch, so the window shows it even before the coroutine
    // runs.
    updateTextReaderWindow(readerWindows, windowId) { current ->
        current.copy(extrasState = current.extrasState.copy(cloudTts = ReaderCloudTtsState(isAvailable = true, isLoading = true, progress = initialProgress)))
    }
    // The job is stored only after launch returns. The coroutine removes its entry at the end with
    // a two-argument remove, so a newer job stored for the same window is left in place.
    readerTtsJobs[windowId] = scope.launch {
        // runCatching also catches the CancellationException raised by job.cancel(). A stopped
        // reading therefore still reaches the status write below instead of ending silently.
        val outcome = runCatching {
            // The book title falls back to the display name. Each relative index reported by the
            // adapter is passed on with 0 as the first argument and with this session's id.
            desktopTtsAdapter.speakChunks(content.book.title ?: content.book.displayName, readScope, chunks) { relativeIndex ->
                startReaderCloudTtsChunk(
                    0, chunks, initialProgress, windowId, readerEngine, readScope, readerWindows, sharedState, closingReaderBookIds,
                    readerCloudStalePositionGuards, readerCloudDirtyBookIds, libraryProjector, shelfRecords, shelfRefs, pendingLibraryPersistJob,
                    scope, customFonts, libraryDatabase, desktopBookSidecarSaveJobs, readerCloudDirtyBaseTimestamps, readerCloudDirtySidecarBookIds,
                    desktopStringResolver, desktopTtsAdapter, aiByokSettings, ttsSessionId, relativeIndex,
                )
            }
        }
        val error = outcome.exceptionOrNull()
        // Logged on every ending; the message part is empty when the reading finished without
        // error.
        logDesktopTts("reader_sequence_end error=\"${error?.message.orEmpty()}\"")
        // Nothing is written when a newer session has taken the window, so a cancelled old job
        // cannot overwrite the new session's state.
        updateTextReaderTtsSession(windowId, ttsSessionId, readerWindows) { current ->
            current.copy(
                extrasState = current.extrasState.copy(
                    cloudTts = ReaderCloudTtsState(
                        isAvailable = true,
                        statusMessage = when (error) {
                            // Success gives Finished and cancellation gives Stopped. Any other
                            // failure leaves the status empty and fills errorMessage instead,
                            // using a fixed fallback when the exception has no message.
                            null -> desktopString(desktopStringResolver, "desktop_finished", "Finished")
                            is CancellationException -> desktopString(desktopStringResolver, "desktop_stopped", "Stopped")
                            else -> null
                        },
                        errorMessage = error?.takeUnless { it is CancellationException }?.let { it.message ?: "Cloud TTS failed." },
                        progress = current.extrasState.cloudTts.progress,
                        cacheSummary = textReaderTtsCacheSummary(desktopTtsAdapter, aiByokSettings, current),
                    ),
                ),
            )
        }
        // coroutineContext[Job] is this coroutine's own job, and the map entry is removed only
        // while it still points to that job.
        readerTtsJobs.remove(windowId, coroutineContext[Job])
    }
}

/**
 * Null when no window has this id or when its content is not text.
 */
internal fun textReaderWindowContent(readerWindows: MutableState<List<DesktopReaderWindowState>>, windowId: String): DesktopReaderWindowContent.Text? =
    readerWindows.value.firstOrNull { it.id == windowId }?.content as? DesktopReaderWindowContent.Text

internal fun updateTextReaderWindow(
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    windowId: String,
    transform: (DesktopReaderWindowContent.Text) -> DesktopReaderWindowContent.Text,
) {
    // Always assigns a new list, even when no window matches, so the state is written on every
    // call. Only the text window with this id is transformed; every other window is kept as the
    // same object.
    readerWindows.value = readerWindows.value.map { window ->
        val content = window.content as? DesktopReaderWindowContent.Text
        if (window.id == windowId && content != null) window.copy(content = transform(content)) else window
    }
}

/** Like updateTextReaderWindow, while [ttsSessionId] is still the window's read-aloud session; a stale session changes nothing. */
internal fun updateTextReaderTtsSession(
    windowId: String,
    ttsSessionId: Long,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    transform: (DesktopReaderWindowContent.Text) -> DesktopReaderWindowContent.Text,
) = updateTextReaderWindow(readerWindows, windowId) { current ->
    if (current.extrasState.cloudTts.progress.sessionId == ttsSessionId) transform(current) else current
}

/**
 * The summary depends on the book title, or the display name when there is no title, and on the
 * speaker id from the sanitized settings.
 */
internal fun textReaderTtsCacheSummary(
    desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    aiByokSettings: MutableState<ReaderAiByokSettings>,
    current: DesktopReaderWindowContent.Text,
) = desktopTtsAdapter.cacheSummary(current.book.title ?: current.book.displayName, aiByokSettings.value.sanitized().ttsSpeakerId)

/**
 * Looks up a localized string by key, with the given English text as the fallback.
 */
internal fun desktopString(resolver: SharedStringResolver, key: String, default: String): String = resolver.string(key, default)

/**
 * The message lambda runs only when the system property equals "true"; otherwise the log text is
 * never built.
 */
internal fun logDesktopTtsStartTrace(message: () -> String) {
    if (System.getProperty("zenrivia.pdf.log") == "true") logDesktopTts(message())
}

/**
 * Gives the one-based page number, the chunk length and a single-line preview cut to maxChars. A
 * chunk on pageIndex 4 with maxChars 20 gives "page=5" and at most 20 characters of text.
 */
internal fun desktopTtsStartTraceSummary(chunk: ReaderTtsChunk, maxChars: Int): String =
    "page=${chunk.pageIndex + 1} chars=${chunk.text.length} text=\"${chunk.text.replace('\n', ' ').take(maxChars)}\""

/**
 * Sets the hub summary of the text window with this id to null; other windows are untouched.
 */
internal fun MutableState<List<DesktopReaderWindowState>>.clearReaderHubSummary(windowId: String) =
    updateTextReaderWindow(this, windowId) { it.copy(extrasState = it.extrasState.copy(hubSummary = null)) }

/**
 * Sets the hub recap of the text window with this id to null, the same way.
 */
internal fun MutableState<List<DesktopReaderWindowState>>.clearReaderHubRecap(windowId: String) =
    updateTextReaderWindow(this, windowId) { it.copy(extrasState = it.extrasState.copy(hubRecap = null)) }

/** A value shortened for a read-aloud log line. */
internal fun String.desktopTtsPreview(): String = logPreview(this)
