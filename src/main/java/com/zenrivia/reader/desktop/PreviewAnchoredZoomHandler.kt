/*
 * Adapts previewAnchoredPdfZoom to the function type (Float, Float, Offset) -> Unit, so code that
 * holds only that type can call it. The constructor captures the reader's state holders, scroll
 * states, job references and document once, and each invoke forwards them by name along with the
 * three call arguments. State and MutableState fields are passed as holders, so the callee can
 * read the values current at call time rather than at construction. The two AtomicReference<Job?>
 * fields are the same objects on every call, so a job stored by one call is visible to the next.
 * Plain values such as isPdfTwoPageSpread, documentHandleId and the two index lists stay as
 * constructed, so changing them needs a new instance.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Binds the reader state so previewAnchoredPdfZoom can be passed around as a three-argument callback.
internal class PreviewAnchoredZoomHandler(
    private val verticalPageRootOffsets: SnapshotStateMap<Int, Offset>,
    private val pdfScope: CoroutineScope,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val currentPdfPageIndexDelegate: State<Int>,
    private val currentPdfScaleDelegate: State<Float>,
    private val currentPdfDisplayModeDelegate: State<PdfDisplayMode>,
    private val paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    private val renderedPageDelegate: MutableState<DesktopPdfPageRender?>,
    private val renderedPageIndexDelegate: MutableState<Int?>,
    private val renderedPageScaleDelegate: MutableState<Float?>,
    private val renderJobDelegate: MutableState<Job?>,
    private val isPdfTwoPageSpread: Boolean,
    private val paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>,
    private val paginatedSpreadPageIndices: List<Int>,
    private val paginatedPageCanvasSizes: SnapshotStateMap<Int, IntSize>,
    private val paginatedVisiblePageIndices: List<Int>,
    private val paginatedPageRootOffsetDelegate: MutableState<Offset>,
    private val pageCanvasSizeDelegate: MutableState<IntSize>,
    private val pdfZoomViewportRootOffsetDelegate: MutableState<Offset>,
    private val verticalListState: LazyListState,
    private val pdfZoomPreviewDelegate: MutableState<DesktopPdfZoomPreview?>,
    private val currentShouldRestorePdfReaderFocusDelegate: State<Boolean>,
    private val pdfReaderFocusRequester: FocusRequester,
    private val pdfZoomSettleSequenceDelegate: MutableIntState,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val zoomSpec: PdfZoomSpec,
    private val density: Density,
    private val document: DesktopPdfDocument,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfZoomViewportSizeDelegate: MutableState<IntSize>,
    private val pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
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
) : (Float, Float, Offset) -> Unit {
    // scale becomes newZoom and previousScale becomes oldZoom, so callers must pass the target
    // scale first. For example, going from 1.0 to 1.25 is invoke(1.25f, 1.0f, anchor), which gives
    // newZoom = 1.25 and oldZoom = 1.0; swapping the two would reverse the change as the callee
    // receives it. Named arguments bind each field to the parameter of the same name without its
    // Delegate suffix. This matters because same-typed neighbours such as selectionStartIndex and
    // selectionEndIndex, or pageHorizontalScrollState and pageVerticalScrollState, would compile
    // just as well in swapped positions. The expression body's type must be Unit to satisfy the
    // function type.
    override fun invoke(scale: Float, previousScale: Float, anchor: Offset) = previewAnchoredPdfZoom(
        verticalPageRootOffsets = verticalPageRootOffsets,
        pdfScope = pdfScope,
        zoomCommitJob = zoomCommitJob,
        currentPdfPageIndex = currentPdfPageIndexDelegate,
        currentPdfScale = currentPdfScaleDelegate,
        currentPdfDisplayMode = currentPdfDisplayModeDelegate,
        paginatedRenderCache = paginatedRenderCache,
        renderedPage = renderedPageDelegate,
        renderedPageIndex = renderedPageIndexDelegate,
        renderedPageScale = renderedPageScaleDelegate,
        renderJob = renderJobDelegate,
        isPdfTwoPageSpread = isPdfTwoPageSpread,
        paginatedPageRootOffsets = paginatedPageRootOffsets,
        paginatedSpreadPageIndices = paginatedSpreadPageIndices,
        paginatedPageCanvasSizes = paginatedPageCanvasSizes,
        paginatedVisiblePageIndices = paginatedVisiblePageIndices,
        paginatedPageRootOffset = paginatedPageRootOffsetDelegate,
        pageCanvasSize = pageCanvasSizeDelegate,
        pdfZoomViewportRootOffset = pdfZoomViewportRootOffsetDelegate,
        verticalListState = verticalListState,
        pdfZoomPreview = pdfZoomPreviewDelegate,
        currentShouldRestorePdfReaderFocus = currentShouldRestorePdfReaderFocusDelegate,
        pdfReaderFocusRequester = pdfReaderFocusRequester,
        pdfZoomSettleSequence = pdfZoomSettleSequenceDelegate,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomSpec = zoomSpec,
        density = density,
        document = document,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomViewportSize = pdfZoomViewportSizeDelegate,
        pdfReaderSettings = pdfReaderSettingsDelegate,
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
        newZoom = scale,
        oldZoom = previousScale,
        anchor = anchor,
    )
}
