package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// PDF reader screen helpers: state accessors for several screen flags, a launcher for PDF file actions,
// and the step that prepares an annotation export.

private fun setArePdfBookmarksLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIndexedSearchPageCount(state: MutableState<Int>): Int = state.value

private fun setIndexedSearchPageCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getIsSearchIndexing(state: MutableState<Boolean>): Boolean = state.value

private fun setIsSearchIndexing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSearchResults(state: MutableState<List<SharedPdfSearchResult>>): List<SharedPdfSearchResult> = state.value

private fun setSearchResults(state: MutableState<List<SharedPdfSearchResult>>, value: List<SharedPdfSearchResult>) {
    state.value = value
}

private fun getSelectedEmbeddedAnnotationId(state: MutableState<String?>): String? = state.value

private fun setSelectedEmbeddedAnnotationId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun runPdfFileAction(
    scope: CoroutineScope,
    actionLoading: MutableState<Boolean>,
    notice: MutableState<DesktopPdfFileActionNotice?>,
    stringResolver: SharedStringResolver,
    title: String,
    action: suspend () -> String,
) {
    // Only one file action runs at a time; a call made while the loading flag is set is dropped
    // rather than queued.
    if (getPdfFileActionLoading(actionLoading)) return
    scope.launch {
        setPdfFileActionLoading(actionLoading, true)
        try {
            // The string returned by the action becomes the body of the success notice, shown
            // under the caller's title.
            val message = action()
            setPdfFileActionNotice(notice, DesktopPdfFileActionNotice(title, message))
        } catch (throwable: Throwable) {
            // Any throwable becomes a failure notice. Its message is shown when present, otherwise
            // a resolved fallback description.
            setPdfFileActionNotice(
                notice,
                DesktopPdfFileActionNotice(
                    pdfString(stringResolver, "desktop_pdf_action_failed", "PDF action failed"),
                    throwable.message ?: pdfString(
                        stringResolver,
                        "desktop_pdf_action_failed_desc",
                        "The PDF action could not be completed.",
                    ),
                    true,
                ),
            )
        } finally {
            // Cleared in finally so that a failed action does not leave later actions blocked by
            // the early return.
            setPdfFileActionLoading(actionLoading, false)
        }
    }
}

/**
 * Runs before an annotation export: commits the open text draft, leaves rich-text mode, then saves
 * the rich-text controller.
 */
private suspend fun preparePdfAnnotationExport(
    richTextController: SharedPdfRichTextController,
    activeDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    pdfDocument: DesktopPdfDocument?,
    documentHandleId: Long,
    state: MutableState<SharedPdfReaderState>,
    currentPageStroke: MutableState<List<PdfPagePoint>>,
    eraserPreview: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuPosition: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    richTextMode: MutableState<Boolean>,
) {
    // Commits first, so the pending draft is part of the state by the time of the save at the end.
    commitActiveTextDraft(
        activeDraft,
        zoomSpec,
        pdfDocument,
        documentHandleId,
        state,
        currentPageStroke,
        eraserPreview,
        selectionStartIndex,
        selectionEndIndex,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuPosition,
        activeSelectionHandle,
    )
    if (richTextMode.value) {
        richTextMode.value = false
    }
    // Called last, after the draft commit and the mode change.
    richTextController.saveImmediate()
}
