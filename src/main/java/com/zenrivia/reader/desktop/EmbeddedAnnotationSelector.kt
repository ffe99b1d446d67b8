/*
 * Adapts the function selectEmbeddedAnnotation to the plain callback type
 * (SharedPdfEmbeddedAnnotation?) -> Unit, so a caller can hand one object to code that only knows
 * about an annotation argument. The constructor captures the reader's state holders, scroll and
 * list states, job references and a few plain values, and each call forwards all of them plus the
 * given annotation. MutableState, MutableIntState, ScrollState, LazyListState and AtomicReference
 * fields are shared holders, so every call reads and writes their current contents. The plain
 * values displayMode, zoomSpec, documentHandleId, pageIndex, document and richTextController stay
 * fixed at construction, so a new selector is needed whenever one of them should change.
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

// Forwards an embedded annotation selection (or null to clear it) to selectEmbeddedAnnotation with the captured reader state.
private class EmbeddedAnnotationSelector(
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
) : (SharedPdfEmbeddedAnnotation?) -> Unit {
    // Runs when the object is called like a function, as in selector(annotation). It catches
    // nothing, so any exception thrown by selectEmbeddedAnnotation reaches the caller. Repeated
    // calls with the same annotation are each forwarded in full, with no check for a selection
    // that is already active.
    override fun invoke(selection: SharedPdfEmbeddedAnnotation?) {
        // Named arguments tie each field to the parameter of the same name. That matters because
        // several parameters share a type, such as selectionStartIndex and selectionEndIndex or
        // selectionStartHit and selectionEndHit, and positional passing could swap them without a
        // compile error. A new required parameter on selectEmbeddedAnnotation needs a matching
        // constructor field here.
        selectEmbeddedAnnotation(
            selectedEmbeddedAnnotationId = selectedEmbeddedAnnotationId,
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
            verticalListState = verticalListState,
            annotation = selection,
        )
    }
}
