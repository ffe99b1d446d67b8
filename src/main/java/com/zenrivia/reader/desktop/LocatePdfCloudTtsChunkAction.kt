/*
 * Wraps a call to the top-level locatePdfCloudTtsChunk as a no-argument callback. The constructor
 * holds the reader extras state together with the same page, zoom, selection, scroll and
 * jump-history holders that GoForwardInJumpHistoryAction takes. Invoke forwards all of them
 * unchanged. Shared holders are read through their references at call time. pageIndex,
 * displayMode, zoomSpec and documentHandleId are fixed when the instance is built.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Unlike GoForwardInJumpHistoryAction, this takes pdfExtrasStateDelegate first and places
 * jumpHistoryDelegate after activeSelectionHandleDelegate. If both actions are given the same
 * jump-history holder, they act on one shared history.
 */
internal class LocatePdfCloudTtsChunkAction(
    private val pdfExtrasStateDelegate: MutableState<ReaderExtrasState>,
    private val document: DesktopPdfDocument,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfScope: CoroutineScope,
    private val pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    private val pdfStateDelegate: MutableState<SharedPdfReaderState>,
    private val isRichTextModeDelegate: MutableState<Boolean>,
    private val activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
    private val zoomSpec: PdfZoomSpec,
    private val documentHandleId: Long,
    private val activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    private val eraserPositionDelegate: MutableState<Offset?>,
    private val selectionStartIndexDelegate: MutableState<Int?>,
    private val selectionEndIndexDelegate: MutableState<Int?>,
    private val selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffsetDelegate: MutableState<Offset?>,
    private val activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>,
    private val jumpHistoryDelegate: MutableState<SharedPdfJumpHistory>,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfZoomPreviewDelegate: MutableState<DesktopPdfZoomPreview?>,
    private val pageIndex: Int,
    private val pdfZoomSettleSequenceDelegate: MutableIntState,
    private val pdfNavigationScrollRestoreSequenceDelegate: MutableIntState,
    private val pendingPdfNavigationScrollRestoreDelegate: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    private val verticalListState: LazyListState,
) : () -> Unit {
    // Takes and returns nothing, so an instance can be passed directly as a () -> Unit callback.
    // Every call forwards the same captured objects.
    override fun invoke() {
        // The argument order mirrors the constructor and has to match locatePdfCloudTtsChunk's
        // parameters exactly. Same-typed pairs would still compile if swapped but would feed the
        // wrong state. These include the start and end selection index and hit holders, the two
        // ScrollState values, zoomCommitJob and zoomAnchorJob, and the two MutableIntState
        // counters.
        locatePdfCloudTtsChunk(
            pdfExtrasStateDelegate,
            document,
            displayMode,
            richTextController,
            pdfScope,
            pdfReaderSettingsDelegate,
            pdfStateDelegate,
            isRichTextModeDelegate,
            activeTextDraftDelegate,
            zoomSpec,
            documentHandleId,
            activeStrokeDelegate,
            eraserPositionDelegate,
            selectionStartIndexDelegate,
            selectionEndIndexDelegate,
            selectionStartHitDelegate,
            selectionEndHitDelegate,
            textSelectionDelegate,
            selectionMenuOffsetDelegate,
            activeSelectionHandleDelegate,
            jumpHistoryDelegate,
            pageHorizontalScrollState,
            pageVerticalScrollState,
            zoomCommitJob,
            zoomAnchorJob,
            pdfZoomPreviewDelegate,
            pageIndex,
            pdfZoomSettleSequenceDelegate,
            pdfNavigationScrollRestoreSequenceDelegate,
            pendingPdfNavigationScrollRestoreDelegate,
            verticalListState,
        )
    }
}
