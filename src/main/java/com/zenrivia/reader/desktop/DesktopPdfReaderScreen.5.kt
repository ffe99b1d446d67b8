package com.zenrivia.reader.desktop

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextLog
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import kotlinx.coroutines.CoroutineScope

private fun selectPdfAnnotationTool(
    isRichTextMode: MutableState<Boolean>,
    pdfState: MutableState<SharedPdfReaderState>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    tool: PdfInkTool,
) {
    SharedPdfRichTextLog.d(
        "desktop.tool.select tool=$tool richMode=${isRichTextMode.value} page=${pdfState.value.pageIndex}"
    )
    // Read before the calls below, which are handed pdfState, so the ToolSelected check compares
    // against the tool that was active when this was called.
    val previousTool = pdfState.value.selectedTool
    deactivateRichTextMode(
        richTextController,
        pdfScope,
        isRichTextMode,
        pdfState,
    )
    // Choosing TEXT keeps an open text draft editable; any other tool commits it first.
    if (tool != PdfInkTool.TEXT) {
        commitActiveTextDraft(
            activeTextDraft,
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
        )
    }
    // The mode flag goes off first, then the local selection state is cleared.
    if (pdfState.value.isTextSelectionMode) {
        dispatchPdf(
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
            SharedPdfReaderAction.TextSelectionModeChanged(false),
        )
        clearPdfInteractionState(
            activeStroke,
            eraserPosition,
            selectionStartIndex,
            selectionEndIndex,
            selectionStartHit,
            selectionEndHit,
            textSelection,
            selectionMenuOffset,
            activeSelectionHandle,
        )
    }
    // Re-selecting the current tool dispatches nothing, though rich-text and selection mode are
    // still left above.
    if (previousTool != tool) {
        dispatchPdf(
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
            SharedPdfReaderAction.ToolSelected(tool),
        )
    }
}

// The visible item whose span contains the anchor's y, otherwise the visible item nearest to it.
private fun findVisiblePageItem(
    state: LazyListState,
    anchor: Offset,
): LazyListItemInfo? {
    // Both bounds are inclusive, so an anchor on a shared edge goes to the first listed item.
    // Empty visibleItemsInfo gives null.
    return state.layoutInfo.visibleItemsInfo.find { item ->
        anchor.y >= item.offset && anchor.y <= item.offset + item.size
    } ?: state.layoutInfo.visibleItemsInfo.minByOrNull { item ->
        val before = anchor.y < item.offset
        val after = anchor.y > item.offset + item.size
        when {
            // Distance to the nearer edge. For example, offset 100, size 50 and anchor y 160 give
            // 160 - 150 = 10.
            before -> item.offset - anchor.y
            after -> anchor.y - (item.offset + item.size)
            else -> 0f
        }
    }
}

private fun paginatedZoomPageRoot(
    paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>,
    paginatedPageRootOffset: MutableState<Offset>,
    currentPdfPageIndex: State<Int>,
    pageIndex: Int?,
): Offset? {
    if (pageIndex == null) return null
    // The single root offset is used only for the current page; other unmeasured pages yield null.
    return paginatedPageRootOffsets[pageIndex]
        ?: paginatedPageRootOffset.value.takeIf { pageIndex == currentPdfPageIndex.value }
}

private fun paginatedZoomAnchorPageIndex(
    isPdfTwoPageSpread: Boolean,
    paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>,
    paginatedSpreadPageIndices: List<Int>,
    paginatedPageCanvasSizes: SnapshotStateMap<Int, IntSize>,
    paginatedVisiblePageIndices: List<Int>,
    currentPdfPageIndex: State<Int>,
    paginatedPageRootOffset: MutableState<Offset>,
    pageCanvasSize: MutableState<IntSize>,
    pdfZoomViewportRootOffset: MutableState<Offset>,
    anchor: Offset?,
): Int {
    val activePageIndex = currentPdfPageIndex.value
    // Outside two-page spreads the anchor is ignored and zoom always anchors to the current page.
    if (!isPdfTwoPageSpread) return activePageIndex
    // These are copies, so the putIfAbsent fallbacks below never write into the snapshot maps.
    val visiblePageRootOffsets = paginatedPageRootOffsets.toMutableMap()
    // The shared root offset stands in for the first spread page only when that page has no
    // measured offset.
    paginatedSpreadPageIndices.firstOrNull()?.let { firstSpreadPage ->
        visiblePageRootOffsets.putIfAbsent(firstSpreadPage, paginatedPageRootOffset.value)
    }
    val visiblePageCanvasSizes = paginatedPageCanvasSizes.toMutableMap()
    // A zero width or height means the canvas is unmeasured, so it is not offered as a fallback
    // size.
    if (pageCanvasSize.value.width > 0 && pageCanvasSize.value.height > 0) {
        visiblePageCanvasSizes.putIfAbsent(activePageIndex, pageCanvasSize.value)
    }
    return desktopPdfSpreadZoomAnchorPageIndex(
        pdfZoomViewportRootOffset.value,
        anchor,
        paginatedVisiblePageIndices,
        visiblePageRootOffsets,
        visiblePageCanvasSizes,
        activePageIndex,
    )
}

private fun applyAnchoredPdfZoomClearCommittedPreview(
    committedPreviewForClear: DesktopPdfZoomPreview?,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    settleSequence: Int,
    committedPreview: DesktopPdfZoomPreview?,
) {
    // Clears the preview only if it still equals the one committed for this settle; a newer
    // preview set in the meantime is left in place.
    val matchesCommittedPreview = pdfZoomPreview.value == committedPreviewForClear
    logPdfZoomSettle {
        "preview_clear seq=$settleSequence match=$matchesCommittedPreview current=${pdfZoomPreview.value != null} committed=${committedPreview != null}"
    }
    if (matchesCommittedPreview) {
        pdfZoomPreview.value = null
    }
}
