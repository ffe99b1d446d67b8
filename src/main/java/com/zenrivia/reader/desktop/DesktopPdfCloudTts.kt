/*
 * Runs PDF read-aloud sessions. startPdfCloudTts resets the cloud TTS state to loading, builds a
 * PdfCloudTtsSequence that holds every piece of reader state needed to move the page, launches it
 * in pdfScope and keeps its job in pdfTtsJob. The next start cancels that job. Skipping and
 * locating both work from the progress stored in pdfExtrasState.value.cloudTts.progress: skipping
 * restarts a session on the same chunks and read scope, and locating hands the current chunk's
 * page to goToPage. pdfPlaybackCallback wraps runPdfCloudTtsChunkStart in a suspend lambda that
 * moves the completed-chunk count in and out through a Ref.IntRef. Most parameters are reader view
 * and selection state passed through unchanged to page navigation.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderCloudTtsState
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsProgress
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// PDF read-aloud around the screen's toggle, stop, pause and cache actions: starting a session,
// the per-chunk callback, skipping and locating the chunk being read.

/**
 * Starts reading [chunks] (or, when null, the chunks of [readScope] from [pageIndex]) from
 * [startChunkIndex] as a new session; the job that was reading is cancelled first. Without speech
 * available the entitlement callback runs and the credits notice shows.
 */
internal fun startPdfCloudTts(
    aiByokSettings: ReaderAiByokSettings,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    onCloudTtsEntitlementRequired: () -> Boolean,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    pdfTtsJob: MutableState<Job?>,
    cloudTtsControlsAvailable: Boolean,
    stringResolver: SharedStringResolver,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    pageIndex: Int,
    readScope: ReaderTtsReadScope,
    chunks: List<ReaderTtsChunk>?,
    onPaidFeatureError: (String?) -> Unit,
    startChunkIndex: Int = 0,
) {
    // The cache summary is computed before the availability check, so the error state shows it
    // too.
    val cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings)
    // When speech is unavailable, the entitlement callback's answer is ignored. cloudTts is
    // replaced by a state holding only the error and the cache summary, which drops any earlier
    // session's progress. The job in pdfTtsJob is left as it is on this path.
    if (!ttsAdapter.isAvailable()) {
        onCloudTtsEntitlementRequired()
        pdfExtrasState.value = pdfExtrasState.value.copy(
            cloudTts = ReaderCloudTtsState(
                errorMessage = pdfString(stringResolver, "desktop_cloud_tts_signed_in_credits_required_desc", DesktopGeminiCloudTtsAdapter.CLOUD_TTS_CREDITS_REQUIRED),
                cacheSummary = cacheSummary,
            ),
        )
        // Nothing is launched and pdfTtsJob is not changed.
        return
    }
    // The previous job is cancelled before the state is reset and a new job is launched, so only
    // the newest job is kept in pdfTtsJob.
    pdfTtsJob.value?.cancel()
    // The id from System.nanoTime is stored in the new progress and given to both the sequence and
    // its chunk callback, which tags everything this session writes.
    val ttsSessionId = System.nanoTime()
    // The new state is marked available and loading. Its progress is built from only the session
    // id and read scope, and the cache summary is carried over.
    pdfExtrasState.value = pdfExtrasState.value.copy(
        cloudTts = ReaderCloudTtsState(
            isAvailable = true,
            isLoading = true,
            statusLabel = pdfString(stringResolver, "desktop_preparing_audio", "Preparing audio…"),
            progress = ReaderTtsProgress(sessionId = ttsSessionId, scope = readScope),
            cacheSummary = cacheSummary,
        ),
    )
    // A null chunksOverride makes the sequence take the chunks of readScope from pageIndex. A
    // non-null list, as passed by skip, is read as given, starting at startChunkIndex.
    val sequence = PdfCloudTtsSequence(
        chunksOverride = chunks,
        readScope = readScope,
        noTextMessage = pdfString(stringResolver, "desktop_no_text_on_page_to_read", "There is no text on this page to read."),
        startChunkIndex = startChunkIndex,
        ttsSessionId = ttsSessionId,
        ttsAdapter = ttsAdapter,
        pageIndex = pageIndex,
        ttsReplacementPreferences = ttsReplacementPreferences,
        stringResolver = stringResolver,
        aiByokSettings = aiByokSettings,
        pdfExtrasState = pdfExtrasState,
        document = document,
        displayMode = displayMode,
        richTextController = richTextController,
        pdfScope = pdfScope,
        pdfReaderSettings = pdfReaderSettings,
        pdfState = pdfState,
        isRichTextMode = isRichTextMode,
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        documentHandleId = documentHandleId,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        jumpHistory = jumpHistory,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreview = pdfZoomPreview,
        pdfZoomSettleSequence = pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
        verticalListState = verticalListState,
        onPaidFeatureError = onPaidFeatureError,
        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
    )
    // The sequence runs in a coroutine on pdfScope with that coroutine's scope. Its job is stored
    // so the next start or skip can cancel it.
    pdfTtsJob.value = pdfScope.launch { sequence(this) }
}

/** Reads on from the chunk [direction] steps from the one being read, in the same session's chunks. */
internal fun skipPdfCloudTtsChunk(
    direction: Int,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    aiByokSettings: ReaderAiByokSettings,
    pageIndex: Int,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    onCloudTtsEntitlementRequired: () -> Boolean,
    pdfTtsJob: MutableState<Job?>,
    cloudTtsControlsAvailable: Boolean,
    stringResolver: SharedStringResolver,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    onPaidFeatureError: (String?) -> Unit,
) {
    // Skipping reuses the running session's chunk list and read scope, so it moves within the same
    // chunks instead of collecting new text.
    val progress = pdfExtrasState.value.cloudTts.progress
    // With no chunks recorded there is nothing to move within, and playback is left alone.
    if (progress.chunks.isEmpty()) return
    // The adapter is stopped before the restart, and startPdfCloudTts then cancels the old job. If
    // speech has become unavailable in the meantime, the restart shows the credits error and the
    // stored progress is lost.
    ttsAdapter.stop()
    // The target index is clamped to the list: with 5 chunks and the current one at 4, +1 gives 4
    // again, and with the current one at 0, -1 gives 0. The restarted session gets a new session
    // id.
    startPdfCloudTts(
        aiByokSettings = aiByokSettings,
        ttsAdapter = ttsAdapter,
        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
        pdfExtrasState = pdfExtrasState,
        pdfTtsJob = pdfTtsJob,
        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
        stringResolver = stringResolver,
        ttsReplacementPreferences = ttsReplacementPreferences,
        document = document,
        displayMode = displayMode,
        richTextController = richTextController,
        pdfScope = pdfScope,
        pdfReaderSettings = pdfReaderSettings,
        pdfState = pdfState,
        isRichTextMode = isRichTextMode,
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        documentHandleId = documentHandleId,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        jumpHistory = jumpHistory,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreview = pdfZoomPreview,
        pdfZoomSettleSequence = pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
        verticalListState = verticalListState,
        pageIndex = pageIndex,
        readScope = progress.scope,
        chunks = progress.chunks,
        onPaidFeatureError = onPaidFeatureError,
        startChunkIndex = (progress.currentChunkIndex + direction).coerceIn(0, progress.chunks.lastIndex),
    )
}

/** Turns to the page of the chunk being read, as a jump that can be gone back from. */
internal fun locatePdfCloudTtsChunk(
    pdfExtrasState: MutableState<ReaderExtrasState>,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
) {
    // With no chunk being read this does nothing. The current pageIndex goes to goToPage as the
    // page being left, and the chunk's page is the target.
    val chunk = pdfExtrasState.value.cloudTts.progress.currentChunk ?: return
    // recordJump = true puts the move into the jump history, so the bottom bar's back button can
    // return to where the reader was.
    goToPage(
        document = document,
        displayMode = displayMode,
        richTextController = richTextController,
        pdfScope = pdfScope,
        pdfReaderSettings = pdfReaderSettings,
        pdfState = pdfState,
        isRichTextMode = isRichTextMode,
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        documentHandleId = documentHandleId,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        jumpHistory = jumpHistory,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreview = pdfZoomPreview,
        pageIndex = pageIndex,
        pdfZoomSettleSequence = pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
        verticalListState = verticalListState,
        target = chunk.pageIndex,
        recordJump = true,
    )
}

/** The chunk-start callback of one PDF session: each chunk's start step, counting how far reading got. */
internal fun pdfPlaybackCallback(
    launchScope: CoroutineScope,
    startChunkIndex: Int,
    ttsChunks: List<ReaderTtsChunk>,
    initialProgress: ReaderTtsProgress,
    readScope: ReaderTtsReadScope,
    completedChunkCount: () -> Int,
    updateCompletedChunkCount: (Int) -> Unit,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfPageIndexAtStart: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    stringResolver: SharedStringResolver,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    aiByokSettings: ReaderAiByokSettings,
    ttsSessionId: Long,
    pdfExtrasState: MutableState<ReaderExtrasState>,
): suspend (Int) -> Unit = { relativeIndex ->
    val count = Ref.IntRef().apply { element = completedChunkCount() }
    runPdfCloudTtsChunkStart(
        scope = launchScope,
        boundedStartChunkIndex = startChunkIndex,
        ttsChunks = ttsChunks,
        initialProgress = initialProgress,
        readScope = readScope,
        completedChunkCount = count,
        relativeIndex = relativeIndex,
        document = document,
        displayMode = displayMode,
        richTextController = richTextController,
        pdfScope = pdfScope,
        pdfReaderSettings = pdfReaderSettings,
        pdfState = pdfState,
        isRichTextMode = isRichTextMode,
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        documentHandleId = documentHandleId,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        jumpHistory = jumpHistory,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreview = pdfZoomPreview,
        pageIndex = pdfPageIndexAtStart,
        pdfZoomSettleSequence = pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
        verticalListState = verticalListState,
        stringResolver = stringResolver,
        ttsAdapter = ttsAdapter,
        aiByokSettings = aiByokSettings,
        ttsSessionId = ttsSessionId,
        extras = pdfExtrasState,
    )
    updateCompletedChunkCount(count.element)
}

/**
 * This returns the current value as a snapshot. Reading it inside composition or a snapshot
 * observer subscribes the reader to later writes, like reading .value directly.
 */
internal fun pdfReaderScreenState(pdfState: MutableState<SharedPdfReaderState>): SharedPdfReaderState = pdfState.value

/**
 * The error's simple class name and message are joined, with a missing message treated as empty,
 * so an IOException with message "timeout" becomes "IOException: timeout" before logPreview
 * shortens it.
 */
internal fun desktopTtsSummary(error: Throwable): String = logPreview("${error::class.simpleName}: ${error.message.orEmpty()}")
