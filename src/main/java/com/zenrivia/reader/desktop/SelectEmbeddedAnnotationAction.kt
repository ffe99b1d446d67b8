/*
 * Bundles the PDF reader's view state into a callable object for selecting an embedded annotation.
 * The constructor captures the same document, zoom, ink, selection, scroll, zoom-job and
 * navigation-restore holders that SelectAnnotationAction takes, plus selectedEmbeddedAnnotationId.
 * invoke hands all of them, with the chosen SharedPdfEmbeddedAnnotation, to
 * selectEmbeddedAnnotation. Implementing (SharedPdfEmbeddedAnnotation) -> Unit lets an instance
 * serve directly as the embedded-annotation callback. Nothing is stored or computed here, and the
 * holders are shared by reference with the code that built them.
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
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Forwards a selected embedded annotation to selectEmbeddedAnnotation with the captured reader state. */
internal class SelectEmbeddedAnnotationAction(
    private val selectedEmbeddedAnnotationId: MutableState<String?>,
    private val document: DesktopPdfDocument,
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
    private val verticalListState: LazyListState,
) : (SharedPdfEmbeddedAnnotation) -> Unit {
    // Runs once each time an embedded annotation is chosen. The
    // MutableState, MutableIntState and AtomicReference holders are read at call time, so they
    // reflect current values. displayMode, zoomSpec, documentHandleId and pageIndex are fixed when
    // this object is built, so a change to any of them needs a new instance.
    override fun invoke(annotation: SharedPdfEmbeddedAnnotation) {
        // The arguments follow this constructor's order, not SelectAnnotationAction's. Here
        // selectedEmbeddedAnnotationId comes first and displayMode, richTextController and the
        // settings holders come before zoomSpec, so copying the other class's argument list would
        // misplace parameters. Same-typed pairs can be swapped without any compile error: the
        // start and end selection indices and hits, the horizontal and vertical ScrollState,
        // zoomCommitJob and zoomAnchorJob, and the two MutableIntState counters. The order must
        // therefore be checked against selectEmbeddedAnnotation's parameter list whenever either
        // side changes. The annotation is always the final argument.
        selectEmbeddedAnnotation(
    selectedEmbeddedAnnotationId,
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
    annotation,
        )
    }
}
