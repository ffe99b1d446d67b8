package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.SummarizationResult
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import kotlinx.coroutines.Job

// Small getter and setter functions that read and write the
// Compose state values backing the reader's UI, such as selection, eraser,
// zoom, TTS, AI hub and file action state.

private fun setPaginatedPageRootOffset(state: MutableState<Offset>, value: Offset) {
    // Each setter here only assigns state.value. The write notifies every composable that read
    // that state, so they recompose with the new value.
    state.value = value
}

/**
 * Reading value inside a composable subscribes that scope. It recomposes whenever setActiveStroke
 * stores a different list.
 */
internal fun getActiveStroke(state: MutableState<List<PdfPagePoint>>): List<PdfPagePoint> = state.value

/**
 * Observers are told only when value is reassigned. Changing a stroke means passing a new list;
 * editing the list already held in place would not trigger recomposition.
 */
internal fun setActiveStroke(state: MutableState<List<PdfPagePoint>>, value: List<PdfPagePoint>) {
    state.value = value
}

private fun getEraserPosition(state: MutableState<Offset?>): Offset? = state.value

internal fun setEraserPosition(state: MutableState<Offset?>, value: Offset?) {
    state.value = value
}

internal fun isHighlighterSnapEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setHighlighterSnapEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getSelectionStartIndex(state: MutableState<Int?>): Int? = state.value

/**
 * Start and end indices live in separate states and are written one at a time. Nothing here keeps
 * them ordered, so start may be greater than end.
 */
internal fun setSelectionStartIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

internal fun getSelectionEndIndex(state: MutableState<Int?>): Int? = state.value

internal fun setSelectionEndIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

internal fun getSelectionStartHit(state: MutableState<DesktopPdfCharHit?>): DesktopPdfCharHit? = state.value

/**
 * Same as the indices: start and end hits are independent states, and writing one leaves the other
 * unchanged.
 */
internal fun setSelectionStartHit(state: MutableState<DesktopPdfCharHit?>, value: DesktopPdfCharHit?) {
    state.value = value
}

internal fun getSelectionEndHit(state: MutableState<DesktopPdfCharHit?>): DesktopPdfCharHit? = state.value

internal fun setSelectionEndHit(state: MutableState<DesktopPdfCharHit?>, value: DesktopPdfCharHit?) {
    state.value = value
}

internal fun getTextSelection(state: MutableState<DesktopPdfTextSelection?>): DesktopPdfTextSelection? = state.value

internal fun setTextSelection(state: MutableState<DesktopPdfTextSelection?>, value: DesktopPdfTextSelection?) {
    state.value = value
}

internal fun getSelectionMenuOffset(state: MutableState<Offset?>): Offset? = state.value

internal fun setSelectionMenuOffset(state: MutableState<Offset?>, value: Offset?) {
    state.value = value
}

private fun getActiveSelectionHandle(state: MutableState<DesktopPdfSelectionHandle?>): DesktopPdfSelectionHandle? =
    state.value

internal fun setActiveSelectionHandle(state: MutableState<DesktopPdfSelectionHandle?>, value: DesktopPdfSelectionHandle?) {
    state.value = value
}

private fun getPageScrubPreview(state: MutableState<Int?>): Int? = state.value

private fun setPageScrubPreview(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun getPageScrubStartPage(state: MutableState<Int?>): Int? = state.value

private fun setPageScrubStartPage(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun getShowPdfZoomIndicator(state: MutableState<Boolean>): Boolean = state.value

private fun setShowPdfZoomIndicator(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPdfZoomIndicatorInitialized(state: MutableState<Boolean>): Boolean = state.value

private fun setPdfZoomIndicatorInitialized(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getJumpHistory(state: MutableState<SharedPdfJumpHistory?>): SharedPdfJumpHistory? = state.value

/**
 * Storing null or a new history only replaces the reference. The previous history object itself is
 * left untouched.
 */
private fun setJumpHistory(state: MutableState<SharedPdfJumpHistory?>, value: SharedPdfJumpHistory?) {
    state.value = value
}

private fun getExternalLinkDialogUrl(state: MutableState<String?>): String? = state.value

private fun setExternalLinkDialogUrl(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun getPdfExtrasState(state: MutableState<ReaderExtrasState?>): ReaderExtrasState? = state.value

private fun setPdfExtrasState(state: MutableState<ReaderExtrasState?>, value: ReaderExtrasState?) {
    state.value = value
}

internal fun getPdfTtsJob(state: MutableState<Job?>): Job? = state.value

/**
 * This only swaps the stored reference. A job already held keeps running unless the caller cancels
 * it before storing the new one or null.
 */
private fun setPdfTtsJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun getShowPdfAiHub(state: MutableState<Boolean>): Boolean = state.value

private fun setShowPdfAiHub(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPdfAiResultRequestId(state: MutableState<Long>): Long = state.value

private fun setPdfAiResultRequestId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getDismissedPdfAiResultRequestId(state: MutableState<Long?>): Long? = state.value

private fun setDismissedPdfAiResultRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun getPdfHubSummaryResult(state: MutableState<SummarizationResult?>): SummarizationResult? = state.value

private fun setPdfHubSummaryResult(state: MutableState<SummarizationResult?>, value: SummarizationResult?) {
    state.value = value
}

private fun isPdfHubSummaryLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setPdfHubSummaryLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPdfTtsOverlayCollapsed(state: MutableState<Boolean>): Boolean = state.value

private fun setPdfTtsOverlayCollapsed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFullscreen(state: MutableState<Boolean>): Boolean = state.value

private fun setFullscreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowPdfSaveDialog(state: MutableState<Boolean>): Boolean = state.value

private fun setShowPdfSaveDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPdfFileActionLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setPdfFileActionLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPdfFileActionNotice(state: MutableState<DesktopPdfFileActionNotice?>): DesktopPdfFileActionNotice? =
    state.value

private fun setPdfFileActionNotice(state: MutableState<DesktopPdfFileActionNotice?>, value: DesktopPdfFileActionNotice?) {
    state.value = value
}
