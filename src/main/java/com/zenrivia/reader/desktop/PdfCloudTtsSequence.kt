/*
 * Plays a PDF's text through the cloud TTS adapter as one sequence and mirrors its lifecycle into
 * the shared extras state. The class only captures its constructor arguments. Calling invoke gets
 * chunks, either from the caller's override or built from the document off the main thread. It
 * clamps the start chunk, publishes initial progress with a cache summary, then hands the
 * remaining chunks to speakChunks with a playback callback built from most of the captured reader
 * state. Each outcome, whether success, cancellation or error, ends in a stopped cloud TTS state
 * whose message reads Finished, Stopped or an error.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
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
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Holds the inputs for one session id. Most MutableState, scroll, list and job fields are not read
 * here but are forwarded unchanged into pdfPlaybackCallback. cloudTtsControlsAvailable and
 * onPaidFeatureError are used only when the sequence ends.
 */
internal class PdfCloudTtsSequence(
    private val chunksOverride: List<ReaderTtsChunk>?,
    private val readScope: ReaderTtsReadScope,
    private val noTextMessage: String,
    private val startChunkIndex: Int,
    private val ttsSessionId: Long,
    private val ttsAdapter: DesktopGeminiCloudTtsAdapter,
    private val document: DesktopPdfDocument,
    private val pageIndex: Int,
    private val ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    private val stringResolver: SharedStringResolver,
    private val aiByokSettings: ReaderAiByokSettings,
    private val pdfExtrasState: MutableState<ReaderExtrasState>,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfScope: CoroutineScope,
    private val pdfReaderSettings: MutableState<ReaderSettings>,
    private val isRichTextMode: MutableState<Boolean>,
    private val activeTextDraft: MutableState<SharedPdfTextDraft?>,
    private val zoomSpec: PdfZoomSpec,
    private val documentHandleId: Long,
    private val activeStroke: MutableState<List<PdfPagePoint>>,
    private val eraserPosition: MutableState<Offset?>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    private val jumpHistory: MutableState<SharedPdfJumpHistory>,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    private val pdfZoomSettleSequence: MutableIntState,
    private val pdfNavigationScrollRestoreSequence: MutableIntState,
    private val pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    private val verticalListState: LazyListState,
    private val onPaidFeatureError: (String?) -> Unit,
    private val cloudTtsControlsAvailable: Boolean,
) {
    // Suspends for the whole sequence. launchScope becomes the receiver of runCatching, so the
    // `this` passed as the callback's launchScope is that same scope. Any throw inside, including
    // cancellation, is caught and turned into a state update instead of propagating to the caller.
    suspend operator fun invoke(launchScope: CoroutineScope) {
        // Shared counter: the callback reads it through a getter lambda and writes it through a
        // setter lambda, and the success log reports its final value.
        var completedChunkCount = 0
        launchScope.runCatching {
            // An override list is used as given but with blank-text chunks removed; only when it
            // is null are chunks built from the document on Dispatchers.IO. An override whose
            // chunks are all blank becomes empty and fails below like a page with no text.
            val ttsChunks = chunksOverride?.filter { it.text.isNotBlank() } ?: withContext(Dispatchers.IO) {
                pdfCloudTtsChunks(
                    readScope = readScope,
                    pageIndex = pageIndex,
                    ttsReplacementPreferences = ttsReplacementPreferences,
                    document = document,
                    stringResolver = stringResolver,
                )
            }
            // error throws an IllegalStateException carrying noTextMessage. That reaches the
            // non-cancellation branch, so the message goes to onPaidFeatureError and is stored as
            // the error.
            if (ttsChunks.isEmpty()) {
                logDesktopTts("pdf_sequence_ignored reason=blank_text scope=${readScope.name}")
                error(noTextMessage)
            }
            // The list is non-empty here, so lastIndex is at least 0 and the range is valid. With
            // 5 chunks, a request of 7 becomes 4 and a request of -2 becomes 0.
            val boundedStartChunkIndex = startChunkIndex.coerceIn(0, ttsChunks.lastIndex)
            // The adapter gets only the tail from the start index: with 5 chunks and start 4, one
            // chunk is spoken, while the progress object below still holds all 5.
            val playbackChunks = ttsChunks.drop(boundedStartChunkIndex)
            // Progress points just before the first chunk to be spoken.
            val initialProgress = ReaderTtsProgress(
                sessionId = ttsSessionId,
                scope = readScope,
                chunks = ttsChunks,
                currentChunkIndex = boundedStartChunkIndex - 1,
            )
            // Published before speakChunks is called, replacing the cloud TTS progress and cache
            // summary for this session id; starting at chunk 4 this sets currentChunkIndex to 3,
            // and starting at 0 sets it to -1.
            updatePdfTtsSession(ttsSessionId, pdfExtrasState) { extras ->
                extras.copy(
                    cloudTts = extras.cloudTts.copy(
                        progress = initialProgress,
                        cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings),
                    ),
                )
            }
            // startChunk is logged one-based, so a bounded index of 0 appears as startChunk=1
            // while chunks counts the whole list, not just the spoken tail.
            logDesktopTts("pdf_sequence_start scope=${readScope.name} chunks=${ttsChunks.size} startChunk=${boundedStartChunkIndex + 1}")
            // Besides the spoken tail, the callback receives the bounded start index, the full
            // chunk list and the same initial progress, and pageIndex is passed as
            // pdfPageIndexAtStart.
            ttsAdapter.speakChunks(
                title = document.title,
                scope = readScope,
                chunks = playbackChunks,
                listener = pdfPlaybackCallback(
                    launchScope = this,
                    startChunkIndex = boundedStartChunkIndex,
                    ttsChunks = ttsChunks,
                    initialProgress = initialProgress,
                    readScope = readScope,
                    completedChunkCount = { completedChunkCount },
                    updateCompletedChunkCount = { completedChunkCount = it },
                    pdfState = pdfState,
                    document = document,
                    displayMode = displayMode,
                    richTextController = richTextController,
                    pdfScope = pdfScope,
                    pdfReaderSettings = pdfReaderSettings,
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
                    pdfPageIndexAtStart = pageIndex,
                    pdfZoomSettleSequence = pdfZoomSettleSequence,
                    pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                    pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                    verticalListState = verticalListState,
                    stringResolver = stringResolver,
                    ttsAdapter = ttsAdapter,
                    aiByokSettings = aiByokSettings,
                    ttsSessionId = ttsSessionId,
                    pdfExtrasState = pdfExtrasState,
                ),
            )
        }.onFailure { error ->
            logDesktopTts("pdf_sequence_failed error=\"${desktopTtsSummary(error)}\"")
            // Both branches replace the cloud TTS state with a stopped state, differing only in
            // whether it carries a status message or an error message. On the JVM, coroutine
            // cancellation is this java.util.concurrent.CancellationException, so a cancelled
            // sequence shows Stopped rather than an error.
            updatePdfTtsSession(ttsSessionId, pdfExtrasState) { extras ->
                if (error is CancellationException) {
                    extras.copy(
                        cloudTts = pdfCloudTtsStoppedState(
                            cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                            aiByokSettings = aiByokSettings,
                            ttsAdapter = ttsAdapter,
                            document = document,
                            statusMessage = pdfString(stringResolver, "desktop_stopped", "Stopped"),
                        ),
                    )
                } else {
                    // Called inside the update lambda for each failure that is not a cancellation,
                    // with a message that may be null. When it is null, the stored error falls
                    // back to the localized "Cloud TTS failed." text.
                    onPaidFeatureError(error.message)
                    extras.copy(
                        cloudTts = pdfCloudTtsStoppedState(
                            cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                            aiByokSettings = aiByokSettings,
                            ttsAdapter = ttsAdapter,
                            document = document,
                            errorMessage = error.message
                                ?: pdfString(stringResolver, "desktop_cloud_tts_failed", "Cloud TTS failed."),
                        ),
                    )
                }
            }
        }.onSuccess {
            // Reached only when speakChunks returned without throwing; the count is whatever the
            // callback last stored, or 0 if it never updated it.
            logDesktopTts("pdf_sequence_success chunks=$completedChunkCount")
            // Ends the session in the same stopped shape as a cancellation, but labelled with the
            // desktop_finished string, which falls back to "Finished".
            updatePdfTtsSession(ttsSessionId, pdfExtrasState) { extras ->
                extras.copy(
                    cloudTts = pdfCloudTtsStoppedState(
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        aiByokSettings = aiByokSettings,
                        ttsAdapter = ttsAdapter,
                        document = document,
                        statusMessage = pdfString(stringResolver, "desktop_finished", "Finished"),
                    ),
                )
            }
        }
    }
}
