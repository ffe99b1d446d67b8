/*
 * Turns a call to previewAnchoredPdfZoom into a plain function value. The constructor captures the
 * reader's snapshot maps, mutable states, scroll and list states, job holders and document
 * objects. Each invocation passes them on unchanged, followed by the gesture's three arguments.
 * The instance keeps nothing beyond these captured references, so every effect of a preview lands
 * in holders the caller owns and shares with the rest of the screen. State and map objects are
 * read through their references, so each call sees their current values. isPdfTwoPageSpread and
 * documentHandleId are fixed at construction, so a change to either needs a new instance.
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

// Binds the reader screen's state to previewAnchoredPdfZoom so it can be handed
// out as a (scale, targetScale, anchor) callback.
internal class PdfAnchoredZoomPreview(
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

    // Implements the function type in the class header, so callers can invoke the instance like a
    // lambda with scale, targetScale and anchor. The three values are not checked, clamped or
    // reordered here. zoomCommitJob and zoomAnchorJob are the same AtomicReference holders on
    // every call. Any Job that previewAnchoredPdfZoom stores through them is therefore visible to
    // the next invocation.
    override fun invoke(
        scale: Float,
        targetScale: Float,
        anchor: Offset,
    ) {
        // Arguments go by position, and several neighbours share a type. Examples are
        // verticalPageRootOffsets and paginatedPageRootOffsets, selectionStartIndexDelegate and
        // selectionEndIndexDelegate, and the start and end hit states. Reordering any of these
        // would still compile but would silently swap their meanings. The sequence must line up
        // with the parameter list of previewAnchoredPdfZoom: the captured fields come first in
        // constructor order, and scale, targetScale and anchor come last. Adding a constructor
        // parameter means inserting it at the matching position here as well.
        previewAnchoredPdfZoom(
            verticalPageRootOffsets,
            pdfScope,
            zoomCommitJob,
            currentPdfPageIndexDelegate,
            currentPdfScaleDelegate,
            currentPdfDisplayModeDelegate,
            paginatedRenderCache,
            renderedPageDelegate,
            renderedPageIndexDelegate,
            renderedPageScaleDelegate,
            renderJobDelegate,
            isPdfTwoPageSpread,
            paginatedPageRootOffsets,
            paginatedSpreadPageIndices,
            paginatedPageCanvasSizes,
            paginatedVisiblePageIndices,
            paginatedPageRootOffsetDelegate,
            pageCanvasSizeDelegate,
            pdfZoomViewportRootOffsetDelegate,
            verticalListState,
            pdfZoomPreviewDelegate,
            currentShouldRestorePdfReaderFocusDelegate,
            pdfReaderFocusRequester,
            pdfZoomSettleSequenceDelegate,
            pageHorizontalScrollState,
            pageVerticalScrollState,
            zoomSpec,
            density,
            document,
            zoomAnchorJob,
            pdfZoomViewportSizeDelegate,
            pdfReaderSettingsDelegate,
            documentHandleId,
            pdfStateDelegate,
            activeStrokeDelegate,
            eraserPositionDelegate,
            selectionStartIndexDelegate,
            selectionEndIndexDelegate,
            selectionStartHitDelegate,
            selectionEndHitDelegate,
            textSelectionDelegate,
            selectionMenuOffsetDelegate,
            activeSelectionHandleDelegate,
            scale,
            targetScale,
            anchor,
        )
    }
}
