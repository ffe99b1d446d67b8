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

/**
 * Bound reference to [previewAnchoredPdfZoom] that carries the reader screen's captured state
 * and forwards the two zoom values and the anchor point.
 */
private class PreviewAnchoredPdfZoomReference(
    private val verticalPageRootOffsets: SnapshotStateMap<Int, Offset>,
    private val pdfScope: CoroutineScope,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val currentPdfPageIndex: State<Int>,
    private val currentPdfScale: State<Float>,
    private val currentPdfDisplayMode: State<PdfDisplayMode>,
    private val paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    private val renderedPage: MutableState<DesktopPdfPageRender?>,
    private val renderedPageIndex: MutableState<Int?>,
    private val renderedPageScale: MutableState<Float?>,
    private val renderJob: MutableState<Job?>,
    private val isPdfTwoPageSpread: Boolean,
    private val paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>,
    private val paginatedSpreadPageIndices: List<Int>,
    private val paginatedPageCanvasSizes: SnapshotStateMap<Int, IntSize>,
    private val paginatedVisiblePageIndices: List<Int>,
    private val paginatedPageRootOffset: MutableState<Offset>,
    private val pageCanvasSize: MutableState<IntSize>,
    private val pdfZoomViewportRootOffset: MutableState<Offset>,
    private val verticalListState: LazyListState,
    private val pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    private val currentShouldRestorePdfReaderFocus: State<Boolean>,
    private val pdfReaderFocusRequester: FocusRequester,
    private val pdfZoomSettleSequence: MutableIntState,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val zoomSpec: PdfZoomSpec,
    private val density: Density,
    private val document: DesktopPdfDocument,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfZoomViewportSize: MutableState<IntSize>,
    private val pdfReaderSettings: MutableState<ReaderSettings>,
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
) : (Float, Float, Offset) -> Unit {
    // Every argument is passed by name because many neighbours share a type, such as the
    // horizontal and vertical scroll states, the start and end selection indices and hits, and the
    // several Offset and IntSize holders; positional passing would let a swap compile unnoticed.
    // The State, MutableState and SnapshotStateMap fields are holders, so each call forwards the
    // same holder objects and whatever the callee reads from them is current at call time. By
    // contrast, isPdfTwoPageSpread, paginatedSpreadPageIndices, paginatedVisiblePageIndices,
    // document, documentHandleId, zoomSpec and density are plain values fixed when this object is
    // built, so a kept instance keeps forwarding those first values after they change, and a new
    // instance is needed to pass newer ones. oldZoom, newZoom and anchor are the only per-call inputs and go
    // through unchanged. The expression body must yield Unit to satisfy the (Float, Float, Offset)
    // -> Unit type this class implements.
    override fun invoke(oldZoom: Float, newZoom: Float, anchor: Offset) = previewAnchoredPdfZoom(
        verticalPageRootOffsets = verticalPageRootOffsets,
        pdfScope = pdfScope,
        zoomCommitJob = zoomCommitJob,
        currentPdfPageIndex = currentPdfPageIndex,
        currentPdfScale = currentPdfScale,
        currentPdfDisplayMode = currentPdfDisplayMode,
        paginatedRenderCache = paginatedRenderCache,
        renderedPage = renderedPage,
        renderedPageIndex = renderedPageIndex,
        renderedPageScale = renderedPageScale,
        renderJob = renderJob,
        isPdfTwoPageSpread = isPdfTwoPageSpread,
        paginatedPageRootOffsets = paginatedPageRootOffsets,
        paginatedSpreadPageIndices = paginatedSpreadPageIndices,
        paginatedPageCanvasSizes = paginatedPageCanvasSizes,
        paginatedVisiblePageIndices = paginatedVisiblePageIndices,
        paginatedPageRootOffset = paginatedPageRootOffset,
        pageCanvasSize = pageCanvasSize,
        pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
        verticalListState = verticalListState,
        pdfZoomPreview = pdfZoomPreview,
        currentShouldRestorePdfReaderFocus = currentShouldRestorePdfReaderFocus,
        pdfReaderFocusRequester = pdfReaderFocusRequester,
        pdfZoomSettleSequence = pdfZoomSettleSequence,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomSpec = zoomSpec,
        density = density,
        document = document,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomViewportSize = pdfZoomViewportSize,
        pdfReaderSettings = pdfReaderSettings,
        documentHandleId = documentHandleId,
        pdfState = pdfState,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        oldZoom = oldZoom,
        newZoom = newZoom,
        anchor = anchor,
    )
}
