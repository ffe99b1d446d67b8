/*
 * Wraps goToPage as an Int-to-Unit function, so the target page is the only input a caller
 * supplies. Reader state, selection, stroke, eraser, zoom and scroll holders are captured at
 * construction and forwarded unchanged on every invoke. The MutableState, ScrollState, list state
 * and AtomicReference fields are shared holders, so goToPage reads and writes their current
 * contents. pageIndex and the other plain values are fixed when the object is built.
 */
package com.zenrivia.reader.desktop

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
 * Holds thirty inputs besides the target. Adding a parameter to goToPage means adding a
 * constructor field here and passing it at the matching position in invoke.
 */
private class PdfPageNavigationCallback(
    private val isRichTextMode: androidx.compose.runtime.MutableState<Boolean>,
    private val document: DesktopPdfDocument,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfScope: CoroutineScope,
    private val pdfReaderSettings: androidx.compose.runtime.MutableState<ReaderSettings>,
    private val pdfState: androidx.compose.runtime.MutableState<SharedPdfReaderState>,
    private val activeTextDraft: androidx.compose.runtime.MutableState<SharedPdfTextDraft?>,
    private val zoomSpec: PdfZoomSpec,
    private val documentHandleId: Long,
    private val activeStroke: androidx.compose.runtime.MutableState<List<PdfPagePoint>>,
    private val eraserPosition: androidx.compose.runtime.MutableState<Offset?>,
    private val selectionStartIndex: androidx.compose.runtime.MutableState<Int?>,
    private val selectionEndIndex: androidx.compose.runtime.MutableState<Int?>,
    private val selectionStartHit: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>,
    private val textSelection: androidx.compose.runtime.MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: androidx.compose.runtime.MutableState<Offset?>,
    private val activeSelectionHandle: androidx.compose.runtime.MutableState<DesktopPdfSelectionHandle?>,
    private val jumpHistory: MutableState<SharedPdfJumpHistory>,
    private val pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    private val pageVerticalScrollState: androidx.compose.foundation.ScrollState,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfZoomPreview: androidx.compose.runtime.MutableState<DesktopPdfZoomPreview?>,
    private val pageIndex: Int,
    private val pdfZoomSettleSequence: androidx.compose.runtime.MutableIntState,
    private val pdfNavigationScrollRestoreSequence: androidx.compose.runtime.MutableIntState,
    private val pendingPdfNavigationScrollRestore: androidx.compose.runtime.MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    private val verticalListState: androidx.compose.foundation.lazy.LazyListState
) : (Int) -> Unit {
    // target goes through as-is, and this class does no range check on it.
    override fun invoke(target: Int) {
        // All but the last two arguments are positional, so their order must match goToPage's
        // parameters. isRichTextMode is declared first in the constructor but passed seventh,
        // after pdfState. recordJump is always false from this callback. pageIndex is the value
        // captured when the object was created, not the target.
        goToPage(
            document,
            displayMode,
            richTextController,
            pdfScope,
            pdfReaderSettings,
            pdfState,
            isRichTextMode,
            activeTextDraft,
            zoomSpec,
            documentHandleId,
            activeStroke,
            eraserPosition,
            selectionStartIndex,
            selectionEndIndex,
            selectionStartHit,
            selectionEndHit,
            textSelection,
            selectionMenuOffset,
            activeSelectionHandle,
            jumpHistory,
            pageHorizontalScrollState,
            pageVerticalScrollState,
            zoomCommitJob,
            zoomAnchorJob,
            pdfZoomPreview,
            pageIndex,
            pdfZoomSettleSequence,
            pdfNavigationScrollRestoreSequence,
            pendingPdfNavigationScrollRestore,
            verticalListState,
            target = target,
            recordJump = false
        )
    }
}
