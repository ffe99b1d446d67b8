package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Navigation sidebar content: each callback forwards to the reader's page, highlight, bookmark and annotation handlers.
@Composable
private fun pdfReaderScreenSidebarContent(document: DesktopPdfDocument, pageIndex: Int, sortedSidebarHighlights: List<PdfSidebarHighlight>, bookmarks: List<Bookmark>, displayMode: PdfDisplayMode, pdfReaderSettings: MutableState<ReaderSettings>, pdfState: MutableState<SharedPdfViewState>, isRichTextMode: MutableState<Boolean>, richTextController: SharedPdfRichTextController, activeTextDraft: MutableState<PdfTextEditorDraft?>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<ActivePdfStroke?>, eraserPosition: MutableState<Offset?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<PdfViewportHit?>, selectionEndHit: MutableState<PdfViewportHit?>, textSelection: MutableState<PdfTextSelection?>, selectionMenuOffset: MutableState<Offset?>, activeSelectionHandle: MutableState<Int?>, pdfScope: CoroutineScope, jumpHistory: MutableState<List<Int>>, pdfZoomPreview: MutableState<PdfZoomPreviewState?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, pdfZoomSettleSequence: MutableIntState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<PdfPendingNavigationScrollRestore?>, verticalListState: LazyListState, selectedEmbeddedAnnotationId: MutableState<String?>, @Suppress("UNUSED_PARAMETER") unused: () -> Unit) {
    // The page, highlight and bookmark callbacks also receive the current pageIndex, jump history
    // and scroll state. The annotation callback gets only the dispatch state, so it cannot touch
    // jump history or scrolling.
    DesktopPdfNavigationSidebar(
        document,
        pageIndex,
        sortedSidebarHighlights,
        bookmarks,
        { targetPageIndex: Int -> navigateFromSidebar(document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, targetPageIndex) },
        { highlight -> openSidebarHighlight(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, selectedEmbeddedAnnotationId, displayMode, richTextController, pdfScope, pdfReaderSettings, isRichTextMode, activeTextDraft, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, highlight) },
        { bookmark -> openSidebarBookmark(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, displayMode, richTextController, pdfScope, pdfReaderSettings, isRichTextMode, activeTextDraft, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, bookmark) },
        { annotation: SharedPdfAnnotation -> handleSidebarAnnotation(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, annotation) },
    )
}

/**
 * Switches the PDF display mode in three steps: commit the text draft, persist the reading mode,
 * then dispatch the action.
 */
private fun pdfReaderScreenDisplayModeChanged(activeTextDraft: MutableState<PdfTextEditorDraft?>, zoomSpec: PdfZoomSpec, document: DesktopPdfDocument, documentHandleId: Long, pdfState: MutableState<SharedPdfViewState>, activeStroke: MutableState<ActivePdfStroke?>, eraserPosition: MutableState<Offset?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<PdfViewportHit?>, selectionEndHit: MutableState<PdfViewportHit?>, textSelection: MutableState<PdfTextSelection?>, selectionMenuOffset: MutableState<Offset?>, activeSelectionHandle: MutableState<Int?>, pdfReaderSettings: MutableState<ReaderSettings>, onReaderSettingsChange: (ReaderSettings) -> Unit, mode: PdfDisplayMode) {
    // Any open text draft is committed before the mode changes, so the draft is handled while the
    // old layout and selection state still apply.
    commitActiveTextDraft(activeTextDraft, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle)
    // The reader settings are updated before DisplayModeChanged is dispatched, so the stored
    // reading mode already matches when the view state reacts to the action.
    updatePdfReaderSettings(onReaderSettingsChange, pdfReaderSettings, pdfReaderSettings.value.copy(readingMode = mode.toDesktopReaderReadingMode()))
    dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.DisplayModeChanged(mode))
}

/**
 * Sends the AI settings on with the chosen voice. No other field is changed beyond what
 * sanitized() does.
 */
private fun pdfReaderScreenAi(onAiByokSettingsChange: (ReaderAiByokSettings) -> Unit, aiByokSettings: ReaderAiByokSettings, voiceId: String) {
    // The voiceId is copied in after sanitized(), so the value passed here always replaces
    // whatever voiceId sanitizing produced, and this voiceId is not sanitized itself.
    onAiByokSettingsChange.invoke(aiByokSettings.sanitized().copy(voiceId = voiceId))
}
