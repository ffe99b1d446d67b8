/*
 * Turns a stream of visible page indices into page navigation. Each emitted index that names a
 * valid page and differs from the current page is passed to goToPage, together with the reader's
 * shared document, selection, annotation, scroll and zoom state. The collector keeps no state of
 * its own. Every field is a reference held only for forwarding, so goToPage reads and writes the
 * same state objects that the rest of the view uses. Emissions are handled one at a time, in the
 * order the flow produces them.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import kotlinx.coroutines.flow.FlowCollector

/**
 * pageIndex and documentHandleId are fixed at construction and forwarded unchanged on every call,
 * while the target page comes from each emitted value.
 */
internal class PdfVisiblePageCollector(
    private val document: DesktopPdfDocument,
    private val currentPdfPageIndex: State<Int>,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfScope: CoroutineScope,
    private val pdfReaderSettings: MutableState<ReaderSettings>,
    private val pdfState: MutableState<SharedPdfReaderState>,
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
    private val pageIndex: Int,
    private val pdfZoomSettleSequence: MutableIntState,
    private val pdfNavigationScrollRestoreSequence: MutableIntState,
    private val pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    private val verticalListState: LazyListState
) : FlowCollector<Int> {
    // Suspends until goToPage returns, so the next index reaches this collector only after
    // navigation for the current one has completed.
    override suspend fun emit(value: Int) {
        // Filters out indices that are out of range or unchanged. With pageCount 10 and current
        // page 3, the values -1, 10 and 3 are ignored and 4 navigates. With pageCount 0 the range
        // is empty and nothing ever navigates.
        if (value in 0 until document.pageCount && value != currentPdfPageIndex.value) {
            // recordJump and scrollVertical are fixed to false for every emission; all other
            // arguments are this collector's fields, passed through by name.
            goToPage(
                target = value,
                recordJump = false,
                scrollVertical = false,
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
                verticalListState = verticalListState
            )
        }
    }
}
