/*
 * Turns a call to locatePdfCloudTtsChunk into a no-argument function object, so the call can be
 * passed or stored wherever a plain () -> Unit callback is expected. The constructor captures
 * every value the call needs, and invoke hands them all to locatePdfCloudTtsChunk unchanged.
 * Nothing is computed or cached here. Whatever locatePdfCloudTtsChunk reads or writes through the
 * captured state holders, scroll states and job references happens on the same objects the caller
 * still holds.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderExtrasState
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
 * The captured values come in two kinds. MutableState, MutableIntState, ScrollState, LazyListState
 * and AtomicReference are shared holders, so their contents are read at the moment invoke runs.
 * The plain values are fixed when the instance is built: document, displayMode,
 * richTextController, pdfScope, zoomSpec, documentHandleId and the Int pageIndex. For example, an
 * instance built with pageIndex = 3 keeps passing 3 even after the reader moves to another page,
 * so a fresh instance is needed whenever one of these fixed values should change.
 */
internal class PdfCloudTtsChunkLocator(
    private val pdfExtrasState: MutableState<ReaderExtrasState>,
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
) : () -> Unit {
    // Has no return value and catches nothing, so any exception thrown by locatePdfCloudTtsChunk
    // reaches whoever invokes the callback.
    override fun invoke() {
            // Named arguments matter here because several parameters share a type and would
            // compile silently if swapped. Examples are the two Int? selection indices, the two
            // char-hit holders, the horizontal and vertical ScrollState, the two zoom job
            // references and the two MutableIntState sequences.
            locatePdfCloudTtsChunk(
                pdfExtrasState = pdfExtrasState,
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
            )}
}
