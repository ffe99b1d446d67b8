/*
 * Gets a PDF cloud text-to-speech run ready for one chunk. It stops if the run's scope is
 * cancelled, turns the viewer to the chunk's page when needed and marks the session as playing in
 * the reader extras. It then logs the chunk and advances the completed-chunk count, which it
 * shares with the caller through a mutable Ref.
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

/**
 * Turns a position within the run into an absolute chunk index and acts on that chunk.
 * boundedStartChunkIndex plus relativeIndex must be a valid index into ttsChunks, or the lookup
 * throws. Most parameters are viewer state that is only passed on to goToPage.
 */
internal suspend fun runPdfCloudTtsChunkStart(
    scope: CoroutineScope,
    boundedStartChunkIndex: Int,
    ttsChunks: List<ReaderTtsChunk>,
    initialProgress: ReaderTtsProgress,
    readScope: ReaderTtsReadScope,
    completedChunkCount: Ref.IntRef,
    relativeIndex: Int,
    pdfState: MutableState<SharedPdfReaderState>,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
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
    stringResolver: SharedStringResolver,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    aiByokSettings: ReaderAiByokSettings,
    ttsSessionId: Long,
    extras: MutableState<ReaderExtrasState>,
) {
    // This check runs before any UI change, so a stopped run neither moves the page nor shows as
    // playing. The coroutine machinery treats this exception type as cancellation rather than as a
    // failure.
    if (!scope.isActive) throw CancellationException("PDF cloud TTS stopped")
    // For example, a start index of 4 and a relativeIndex of 2 select chunk 6 of the full list.
    val chunkIndex = boundedStartChunkIndex + relativeIndex
    val chunk = ttsChunks[chunkIndex]
    // Only currentChunkIndex changes; every other progress field keeps its value from
    // initialProgress.
    val progress = initialProgress.copy(currentChunkIndex = chunkIndex)
    
            // Bring the chunk's page into view before it starts playing.
            val reportedPage = chunk.pageIndex
            // The viewer navigates only when the chunk's page differs from the page now shown, so
            // a chunk on the current page leaves the view as it is.
            if (reportedPage != pdfReaderScreenState(pdfState).pageIndex) {
                // pageIndex is the page passed in by the caller, while the last argument,
                // chunk.pageIndex, is the target page.
                goToPage(document, displayMode, richTextController,
                    pdfScope, pdfReaderSettings, pdfState,
                    isRichTextMode, activeTextDraft, zoomSpec,
                    documentHandleId, activeStroke, eraserPosition,
                    selectionStartIndex, selectionEndIndex,
                    selectionStartHit, selectionEndHit, textSelection,
                    selectionMenuOffset, activeSelectionHandle,
                    jumpHistory, pageHorizontalScrollState,
                    pageVerticalScrollState, zoomCommitJob,
                    zoomAnchorJob, pdfZoomPreview,
                    pageIndex,
                    pdfZoomSettleSequence,
                    pdfNavigationScrollRestoreSequence,
                    pendingPdfNavigationScrollRestore,
                    verticalListState, chunk.pageIndex)
            }
            // The update is tied to ttsSessionId, and the lambda turns the current extras into the
            // new extras.
            updatePdfTtsSession(ttsSessionId, extras) {
                it.cloudTtsExtras(progress, stringResolver,
                    ttsAdapter, document, aiByokSettings)
            }
            // The chunk number and page number are logged 1-based. For chunkIndex 5 of 12 chunks
            // on pageIndex 0, the log shows "index=6/12 page=1".
            logDesktopTts(
                "pdf_chunk_start scope=${readScope.name} " +
                    "index=${chunkIndex + 1}/${ttsChunks.size} " +
                    "page=${reportedPage + 1} offsets=${chunk.startOffset}.." +
                    "${chunk.endOffset} chars=${chunk.text.length}",
            )
            // The count includes every chunk before this one in ttsChunks, not just those after
            // the start index. For chunkIndex 6 it becomes 7. It is set before the chunk is
            // spoken.
            completedChunkCount.element = chunkIndex + 1
}

/**
 * Replaces only cloudTts and keeps the other extras as they are. The status shows the progress
 * position label, or the "label_reading" string ("Reading" by default) when that label is null.
 */
private fun ReaderExtrasState.cloudTtsExtras(
    progress: ReaderTtsProgress,
    stringResolver: SharedStringResolver,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    document: DesktopPdfDocument,
    aiByokSettings: ReaderAiByokSettings,
) = copy(
    cloudTts = ReaderCloudTtsState(
        isAvailable = true,
        isPlaying = true,
        statusLabel = progress.currentPositionLabel
            ?: pdfString(stringResolver, "label_reading", "Reading"),
        progress = progress,
        cacheSummary =
            currentPdfTtsCacheSummary(
                ttsAdapter, document, aiByokSettings,
            ),
    ),
)
