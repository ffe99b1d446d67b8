/*
 * Adapts selectAnnotation to the function type (SharedPdfAnnotation) -> Unit, so code that holds
 * only that type can call it with just the annotation. The constructor captures the document,
 * scroll states, rich text controller, jump history, and the zoom and navigation state once, and
 * each invoke forwards all of them by name. MutableState and MutableIntState fields are passed as
 * holders, so the callee can read and write their current values rather than copies taken at
 * construction. displayMode, pageIndex and documentHandleId are plain values fixed when the
 * instance is built, so a handler made for one page or display mode keeps using it until it is
 * replaced.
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

// Binds the reader state so selectAnnotation can be passed around as a one-argument callback.
internal class SelectAnnotationHandler(
    private val zoomSpec: PdfZoomSpec,
    private val document: DesktopPdfDocument,
    private val documentHandleId: Long,
    private val pdfStateDelegate: MutableState<SharedPdfReaderState>,
    private val activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    private val eraserPositionDelegate: MutableState<Offset?>,
    private val selectionStartIndexDelegate: MutableState<Int?>,
    private val selectionEndIndexDelegate: MutableState<Int?>,
    private val selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffsetDelegate: MutableState<Offset?>,
    private val activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfScope: CoroutineScope,
    private val pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    private val isRichTextModeDelegate: MutableState<Boolean>,
    private val activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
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
) : (SharedPdfAnnotation) -> Unit {
    // The annotation is the only argument that varies per call; every other argument comes from
    // construction, and each field is bound by name to the parameter without its Delegate suffix.
    // Named binding matters here because several neighbours share a type, such as
    // selectionStartHit and selectionEndHit, or pdfZoomSettleSequence and
    // pdfNavigationScrollRestoreSequence, where a positional swap would still compile but would
    // route state to the wrong parameter. For example, a handler built with pageIndex = 3 passes 3
    // on every call, whichever annotation it is given.
    override fun invoke(annotation: SharedPdfAnnotation) = selectAnnotation(
        zoomSpec = zoomSpec,
        document = document,
        documentHandleId = documentHandleId,
        pdfState = pdfStateDelegate,
        activeStroke = activeStrokeDelegate,
        eraserPosition = eraserPositionDelegate,
        selectionStartIndex = selectionStartIndexDelegate,
        selectionEndIndex = selectionEndIndexDelegate,
        selectionStartHit = selectionStartHitDelegate,
        selectionEndHit = selectionEndHitDelegate,
        textSelection = textSelectionDelegate,
        selectionMenuOffset = selectionMenuOffsetDelegate,
        activeSelectionHandle = activeSelectionHandleDelegate,
        displayMode = displayMode,
        richTextController = richTextController,
        pdfScope = pdfScope,
        pdfReaderSettings = pdfReaderSettingsDelegate,
        isRichTextMode = isRichTextModeDelegate,
        activeTextDraft = activeTextDraftDelegate,
        jumpHistory = jumpHistoryDelegate,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreview = pdfZoomPreviewDelegate,
        pageIndex = pageIndex,
        pdfZoomSettleSequence = pdfZoomSettleSequenceDelegate,
        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequenceDelegate,
        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestoreDelegate,
        verticalListState = verticalListState,
        annotation = annotation,
    )
}
