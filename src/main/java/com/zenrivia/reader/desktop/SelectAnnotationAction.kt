/*
 * Packages the PDF reader's view state into a single callable object. The constructor captures the
 * document, zoom spec, ink, text-selection, scroll, zoom-job and navigation-restore holders.
 * invoke then passes all of them, plus the chosen SharedPdfAnnotation, to selectAnnotation.
 * Because the class implements (SharedPdfAnnotation) -> Unit, an instance fits anywhere a plain
 * annotation callback is expected, and callers never see the long parameter list. The class keeps
 * no state of its own beyond these references. The holders are the same objects its creator owns,
 * so whatever selectAnnotation writes through them is seen by that creator.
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
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Forwards a selected annotation to selectAnnotation with the captured reader state. */
internal class SelectAnnotationAction(
    private val zoomSpec: PdfZoomSpec,
    private val document: DesktopPdfDocument,
    private val documentHandleId: Long,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val activeStroke: MutableState<List<PdfPagePoint>>,
    private val eraserPosition: MutableState<Offset?>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfScope: CoroutineScope,
    private val pdfReaderSettings: MutableState<ReaderSettings>,
    private val isRichTextMode: MutableState<Boolean>,
    private val activeTextDraft: MutableState<SharedPdfTextDraft?>,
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
    private val verticalListState: LazyListState,
) : (SharedPdfAnnotation) -> Unit {
    // Invoked once per annotation chosen. Only the state holders are
    // live here. zoomSpec, documentHandleId, displayMode and pageIndex are fixed at construction,
    // so if any of them changes, a fresh SelectAnnotationAction must be made or the old values are
    // used.
    override fun invoke(annotation: SharedPdfAnnotation) {
        // Arguments are positional and must follow selectAnnotation's parameter order. Several
        // neighbouring arguments share a type: selectionStartIndex and selectionEndIndex,
        // selectionStartHit and selectionEndHit, the horizontal and vertical ScrollState,
        // zoomCommitJob and zoomAnchorJob, and the two MutableIntState sequence counters. Swapping
        // the two members of any of these pairs would still compile, but it would send, for
        // example, the end index into the start slot. The annotation goes last, after all the
        // captured state.
        selectAnnotation(
    zoomSpec,
    document,
    documentHandleId,
    pdfState,
    activeStroke,
    eraserPosition,
    selectionStartIndex,
    selectionEndIndex,
    selectionStartHit,
    selectionEndHit,
    textSelection,
    selectionMenuOffset,
    activeSelectionHandle,
    displayMode,
    richTextController,
    pdfScope,
    pdfReaderSettings,
    isRichTextMode,
    activeTextDraft,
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
    annotation,
        )
    }
}
