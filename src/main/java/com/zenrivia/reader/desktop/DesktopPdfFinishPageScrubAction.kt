/*
 * Packages the step that finishes a page scrub as a no-argument callback. The constructor captures
 * the reader, selection, zoom and scroll state, and each call of invoke hands all of it to the
 * top-level finishPdfPageScrub function. The object does no work of its own, so its behaviour
 * lives entirely in that function. MutableState, MutableIntState, ScrollState, LazyListState and
 * AtomicReference objects are held by reference, so whatever the forwarded function writes into
 * them is seen by every other holder of the same instances. pageIndex, documentHandleId,
 * displayMode and zoomSpec are bound once, when the object is built.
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

/**
 * Implementing () -> Unit lets an instance be passed wherever a plain no-argument callback is
 * expected while keeping its arguments in named fields. Every field is a val, so a different page
 * index or document handle needs a new instance rather than a change to this one.
 */
internal class DesktopPdfFinishPageScrubAction(
    private val document: DesktopPdfDocument,
    private val pageScrubStartPage: MutableState<Int?>,
    private val pageScrubPreview: MutableState<Int?>,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val jumpHistory: MutableState<SharedPdfJumpHistory>,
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
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    private val pageIndex: Int,
    private val pdfZoomSettleSequence: MutableIntState,
    private val pdfNavigationScrollRestoreSequence: MutableIntState,
    private val pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    private val verticalListState: LazyListState,
) : () -> Unit {
    // Each call forwards whatever the captured holders contain at that moment, so two calls can
    // see different values even though the fields themselves never change.
    override fun invoke() {
        // Arguments are passed by name, so each value still reaches the right parameter even
        // though the fields are listed in a different order from the jump-history action. A new
        // parameter on finishPdfPageScrub needs a matching field and argument here.
        finishPdfPageScrub(
            document = document,
            pageScrubStartPage = pageScrubStartPage,
            pageScrubPreview = pageScrubPreview,
            pdfState = pdfState,
            jumpHistory = jumpHistory,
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
        )
    }
}
