/*
 * Wraps a call to the top-level goForwardInJumpHistory as a no-argument callback, so it can be
 * handed to anything that takes a () -> Unit. The constructor captures every state holder, scroll
 * state, job slot and fixed value that the function needs. Each invoke passes them all on
 * unchanged. MutableState, ScrollState and AtomicReference are captured as references, so each
 * call works on whatever they hold at that moment. Plain values such as pageIndex stay as they
 * were when the instance was built.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.zenrivia.reader.shared.PdfDisplayMode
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
 * Keeps no state of its own beyond its constructor values, and all of them are vals. So if
 * pageIndex, displayMode, zoomSpec or documentHandleId change, the caller has to build a new
 * instance for a call to see the new value.
 */
internal class GoForwardInJumpHistoryAction(
    private val jumpHistoryDelegate: MutableState<SharedPdfJumpHistory>,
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
    // Each call is a complete hand-off with no arguments and no result, which is what lets an
    // instance stand wherever a () -> Unit callback is expected.
    override fun invoke() {
        // Arguments are passed by position in constructor order, so this order has to match the
        // function's parameter list exactly. Several neighbours share a type: the two selection
        // index holders, the two hit holders, the horizontal and vertical ScrollState,
        // zoomCommitJob and zoomAnchorJob, and the two MutableIntState counters. Swapping any of
        // these pairs would still compile but would pass the wrong state.
        goForwardInJumpHistory(
            jumpHistoryDelegate,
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
