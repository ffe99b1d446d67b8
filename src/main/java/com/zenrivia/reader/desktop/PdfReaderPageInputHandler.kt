/*
 * Decides whether a PDF page gets pointer handling and, when it does, forwards the reader's page,
 * selection, annotation, ink, zoom, scroll and navigation state to awaitPdfReaderPointerInput
 * inside one awaitPointerEventScope. Plain values such as the page indexes, selected tool, zoom
 * spec and display mode are fixed when the handler is built. The MutableState, ScrollState,
 * LazyListState and AtomicReference arguments are holders that the gesture code reads and writes
 * in place, so its effects show up wherever those holders are observed.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Installs the page's pointer gestures by handing every piece of reader state to
 * awaitPdfReaderPointerInput. This class keeps no state of its own, so each gesture reads and writes
 * the shared holders directly.
 */
internal class PdfReaderPageInputHandler(
    private val displayPageIsCurrent: Boolean,
    private val isRichTextMode: MutableState<Boolean>,
    private val isTextSelectionMode: Boolean,
    private val selectedTool: PdfInkTool,
    private val document: DesktopPdfDocument,
    private val pageIndex: Int,
    private val pageEmbeddedAnnotations: List<SharedPdfEmbeddedAnnotation>,
    private val currentTextSelection: State<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val currentPdfAnnotations: State<List<SharedPdfAnnotation>>,
    private val pageCanvasSize: MutableState<IntSize>,
    private val zoomSpec: PdfZoomSpec,
    private val documentHandleId: Long,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val activeStroke: MutableState<List<PdfPagePoint>>,
    private val eraserPosition: MutableState<Offset?>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfScope: CoroutineScope,
    private val pdfReaderSettings: MutableState<ReaderSettings>,
    private val activeTextDraft: MutableState<SharedPdfTextDraft?>,
    private val jumpHistory: MutableState<SharedPdfJumpHistory>,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    private val pageIndexForActions: Int,
    private val pdfZoomSettleSequence: MutableIntState,
    private val pdfNavigationScrollRestoreSequence: MutableIntState,
    private val pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    private val verticalListState: LazyListState,
    private val featurePolicy: SharedFeaturePolicy,
    private val externalLinkDialogUrl: MutableState<String?>,
    private val selectedEmbeddedAnnotationId: MutableState<String?>,
) : PointerInputEventHandler {
    // Runs as the pointer input block. When the guard below fails it returns at once, so that run
    // installs no gesture handling. For example, a page that is not the current display page gets
    // no tap, ink or zoom gestures from this handler, and neither does any page while rich-text
    // mode is on.
    override suspend fun PointerInputScope.invoke() {
        // displayPageIsCurrent is a constructor value, while isRichTextMode is read through its
        // state holder. The check is made once on entry. A later change to isRichTextMode during
        // the awaiting block is not re-checked here, though the same holder is also passed on to
        // awaitPdfReaderPointerInput.
        if (displayPageIsCurrent && !isRichTextMode.value) {
            // The whole reading loop lives in one restricted scope, so awaitPdfReaderPointerInput
            // consumes events in order and the block ends only when that call returns; its return
            // value is not used. Because the scope is entered only after the guard, none of the
            // passed holders are touched when the guard fails.
            awaitPointerEventScope {
                // Arguments are positional and several share a type: pageIndex and
                // pageIndexForActions are both Int, and the selection index and hit pairs match each
                // other. Swapping any of them still compiles, so the order must follow the
                // awaitPdfReaderPointerInput parameters exactly. isRichTextMode is passed in a
                // different slot than its constructor position.
                awaitPdfReaderPointerInput(isTextSelectionMode, selectedTool, document, pageIndex, pageEmbeddedAnnotations, currentTextSelection, selectionMenuOffset, isRichTextMode, currentPdfAnnotations, pageCanvasSize, zoomSpec, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, activeSelectionHandle, displayMode, richTextController, pdfScope, pdfReaderSettings, activeTextDraft, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndexForActions, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, featurePolicy, externalLinkDialogUrl, selectedEmbeddedAnnotationId)
            }
        }
    }
}
