/*
 * Bundles the reader screen's state holders, scroll states and zoom job references into one object
 * that can be handed out as a no-argument callback for ending a page scrub. Everything is captured
 * once at construction, and each call to invoke hands the same objects on to finishPdfPageScrub.
 * The MutableState, MutableIntState, ScrollState, LazyListState and AtomicReference fields are
 * held by reference, so the callee sees their contents as they are at call time and can update
 * them. By contrast, displayMode, zoomSpec, documentHandleId and pageIndex stay fixed at the
 * values given to the constructor.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

/** Forwards to finishPdfPageScrub with the captured reader screen state. */
internal class FinishPdfPageScrubAction(
    private val document: DesktopPdfDocument,
    private val pageScrubStartPageDelegate: MutableState<Int?>,
    private val pageScrubPreviewDelegate: MutableState<Int?>,
    private val pdfStateDelegate: MutableState<SharedPdfReaderState>,
    private val jumpHistoryDelegate: MutableState<SharedPdfJumpHistory>,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfScope: CoroutineScope,
    private val pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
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
    // Takes no arguments, so it fits any () -> Unit slot. Every input comes from the constructor,
    // and repeated calls pass identical references.
    override fun invoke() {
        // Arguments are positional and must follow finishPdfPageScrub's parameter order. Several
        // neighbours share a type, and swapping any pair would still compile but send each value
        // to the wrong parameter. The pairs are pageScrubStartPageDelegate and
        // pageScrubPreviewDelegate, selectionStartIndexDelegate and selectionEndIndexDelegate (all
        // MutableState<Int?>), zoomCommitJob and zoomAnchorJob (AtomicReference<Job?>), and the
        // two MutableIntState sequence counters.
        finishPdfPageScrub(
            document,
            pageScrubStartPageDelegate,
            pageScrubPreviewDelegate,
            pdfStateDelegate,
            jumpHistoryDelegate,
            displayMode,
            richTextController,
            pdfScope,
            pdfReaderSettingsDelegate,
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
