package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * All nine selection and stroke holders are MutableState<*>, so the compiler accepts them in any
 * order. The order here must match dispatchPdf's parameters exactly.
 */
private fun onPdfSearchChanged(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<*>,
    activeStroke: MutableState<*>,
    eraserPosition: MutableState<*>,
    selectionStartIndex: MutableState<*>,
    selectionEndIndex: MutableState<*>,
    selectionStartHit: MutableState<*>,
    selectionEndHit: MutableState<*>,
    textSelection: MutableState<*>,
    selectionMenuOffset: MutableState<*>,
    activeSelectionHandle: MutableState<*>,
    query: String,
) {
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.SearchChanged(query),
    )
}

/**
 * Keeps the three search actions as remembered lambdas, so the top bar gets the same callback
 * instances across recompositions while the dispatch inputs stay the same.
 */
@Composable
private fun PdfSearchTopBarContent(
    searchQuery: String,
    showPdfSearchResultsPanel: Boolean,
    pdfState: MutableState<*>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    activeStroke: MutableState<*>,
    eraserPosition: MutableState<*>,
    selectionStartIndex: MutableState<*>,
    selectionEndIndex: MutableState<*>,
    selectionStartHit: MutableState<*>,
    selectionEndHit: MutableState<*>,
    textSelection: MutableState<*>,
    selectionMenuOffset: MutableState<*>,
    activeSelectionHandle: MutableState<*>,
) {
    // Each search callback is rebuilt only when one of the dispatch inputs changes.
    val onSearchChanged = remember(
        pdfState, zoomSpec, document, documentHandleId, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
    ) {
        { query: String ->
            onPdfSearchChanged(
                zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
                selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
                textSelection, selectionMenuOffset, activeSelectionHandle, query,
            )
        }
    }
    // This key list repeats the one above. If the lambda starts capturing another value, add it
    // here too, or the remembered lambda keeps dispatching against the old instance.
    val onSearchClosed = remember(
        pdfState, zoomSpec, document, documentHandleId, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
    ) {
        {
            dispatchPdf(
                zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
                selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
                textSelection, selectionMenuOffset, activeSelectionHandle,
                SharedPdfReaderAction.SearchClosed,
            )
        }
    }
    // Same key list as the other two callbacks, for the same reason.
    val onToggleResultsPanel = remember(
        pdfState, zoomSpec, document, documentHandleId, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
    ) {
        {
            dispatchPdf(
                zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
                selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
                textSelection, selectionMenuOffset, activeSelectionHandle,
                SharedPdfReaderAction.SearchResultsPanelToggled,
            )
        }
    }
    // searchQuery and showPdfSearchResultsPanel are passed straight through rather than captured
    // by the callbacks. They are not remember keys, so changing them never rebuilds the lambdas.
    DesktopPdfSearchTopBar(
        searchQuery,
        showPdfSearchResultsPanel,
        onSearchChanged,
        onSearchClosed,
        onToggleResultsPanel,
    )
}

/**
 * Takes pageIndex first but forwards it last, as toggleBookmark expects. Unlike the search
 * helpers, document comes before zoomSpec here.
 */
private fun onToggleBookmark(
    pageIndex: Int,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    pdfState: MutableState<*>,
    activeStroke: MutableState<*>,
    eraserPosition: MutableState<*>,
    selectionStartIndex: MutableState<*>,
    selectionEndIndex: MutableState<*>,
    selectionStartHit: MutableState<*>,
    selectionEndHit: MutableState<*>,
    textSelection: MutableState<*>,
    selectionMenuOffset: MutableState<*>,
    activeSelectionHandle: MutableState<*>,
) {
    toggleBookmark(
        document, zoomSpec, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle, pageIndex,
    )
}

/**
 * Both pageIndex and page are plain Ints, and the two sequence counters share a type. A swapped
 * argument still compiles, so this positional order must stay in step with goToPage's parameter
 * list.
 */
private fun onNavigateToPage(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<*>,
    pdfState: MutableState<*>,
    isRichTextMode: MutableState<*>,
    activeTextDraft: MutableState<*>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<*>,
    eraserPosition: MutableState<*>,
    selectionStartIndex: MutableState<*>,
    selectionEndIndex: MutableState<*>,
    selectionStartHit: MutableState<*>,
    selectionEndHit: MutableState<*>,
    textSelection: MutableState<*>,
    selectionMenuOffset: MutableState<*>,
    activeSelectionHandle: MutableState<*>,
    jumpHistory: MutableState<*>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<*>,
    zoomAnchorJob: AtomicReference<*>,
    pdfZoomPreview: MutableState<*>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<*>,
    verticalListState: LazyListState,
    page: Int,
) {
    // Only the second flag is set; the other flags keep their defaults.
    goToPage(
        document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState,
        isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory,
        pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob,
        pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore, verticalListState, page,
        force = true,
    )
}

/**
 * Only annotation.id reaches deleteAnnotation; no other field of the annotation is used.
 */
private fun onDeleteAnnotation(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<*>,
    activeStroke: MutableState<*>,
    eraserPosition: MutableState<*>,
    selectionStartIndex: MutableState<*>,
    selectionEndIndex: MutableState<*>,
    selectionStartHit: MutableState<*>,
    selectionEndHit: MutableState<*>,
    textSelection: MutableState<*>,
    selectionMenuOffset: MutableState<*>,
    activeSelectionHandle: MutableState<*>,
    annotation: SharedPdfAnnotation,
) {
    deleteAnnotation(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle, annotation.id,
    )
}
