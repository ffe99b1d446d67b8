package com.zenrivia.reader.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.ReaderAiResultState
import com.zenrivia.reader.shared.ReaderCloudTtsState
import com.zenrivia.reader.shared.ReaderExternalLookupAction
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsCacheSummary
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsPlanner
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.SaveMode
import com.zenrivia.reader.shared.SearchHighlightMode
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SummarizationResult
import com.zenrivia.reader.shared.externalLookupUrl
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfSpreadLayout
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotationDefaults
import com.zenrivia.reader.shared.pdf.SharedPdfBookmark
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfReaderViewport
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextLog
import com.zenrivia.reader.shared.pdf.SharedPdfSearchEngine
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import com.zenrivia.reader.shared.pdf.SharedPdfTextAnnotationDefaults
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import com.zenrivia.reader.shared.pdf.pdfVerticalPageGapDp
import com.zenrivia.reader.shared.pdf.reduce
import com.zenrivia.reader.shared.pdf.sharedPdfTextStyle
import com.zenrivia.reader.shared.pdf.toAnnotation
import com.zenrivia.reader.shared.pdf.withBounds
import com.zenrivia.reader.shared.pdf.withSharedPdfTextStyle
import com.zenrivia.reader.shared.pdf.withStyle
import com.zenrivia.reader.shared.pdf.withText
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.readerCloudTtsControlsModel
import com.zenrivia.reader.shared.toFontFamily
import com.zenrivia.reader.shared.ui.SharedPdfAnnotationOverlay
import com.zenrivia.reader.shared.ui.SharedPdfEmbeddedAnnotationOverlay
import com.zenrivia.reader.shared.ui.SharedPdfInlineTextEditorOverlay
import com.zenrivia.reader.shared.ui.SharedPdfPageNumberOverlay
import com.zenrivia.reader.shared.ui.SharedPdfRichTextHiddenInput
import com.zenrivia.reader.shared.ui.SharedPdfRichTextLayer
import com.zenrivia.reader.shared.ui.SharedPdfTextBoxEditorOverlay
import com.zenrivia.reader.shared.ui.SharedPdfVerticalScrollbar
import com.zenrivia.reader.shared.ui.SharedReaderTtsOverlayControls
import com.zenrivia.reader.shared.ui.SharedStringResolver
import com.zenrivia.reader.shared.ui.readerString
import com.zenrivia.reader.shared.ui.toSharedPdfPoint
import com.zenrivia.reader.shared.withTtsReplacements
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent as AwtKeyEvent
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JColorChooser
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Composable
private fun desktopPdfPageLabel(
    pageIndex: Int,
    pageCount: Int,
    displayMode: PdfDisplayMode,
    settings: ReaderSettings,
): String {
    // Outside pagination the label is one 1-based page, clamped to the document. For example,
    // index 7 of 5 pages gives "5", and 0 pages gives "1" rather than "0".
    val rangeLabel = if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.pageRangeLabel(pageIndex, pageCount, settings)
    } else {
        (pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0)) + 1).toString()
    }
    // A label containing '-' spans more than one page.
    return if (rangeLabel.contains('-')) {
        // The range stays a string, so "3-4" passes through unchanged.
        readerString(
            "desktop_pdf_pages_of_count",
            "Pages %1\$s of %2\$d",
            rangeLabel,
            pageCount,
        )
    } else {
        readerString(
            "desktop_pdf_page_of_count",
            "Page %1\$s of %2\$d",
            rangeLabel,
            pageCount,
        )
    }
}

@Composable
private fun DesktopPdfExportChoiceDialog(
    title: String,
    message: String,
    onOriginal: () -> Unit,
    onAnnotated: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Annotated export is the confirm action. Original export and Cancel share the dismiss slot,
    // and closing the dialog any other way calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAnnotated) {
                Text(readerString("desktop_pdf_export_annotated", "Annotated PDF"))
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onOriginal) {
                    Text(readerString("desktop_pdf_export_original", "Original PDF"))
                }
                TextButton(onClick = onDismiss) {
                    Text(readerString("cancel", "Cancel"))
                }
            }
        },
        title = { Text(title) },
        text = { Text(message) },
    )
}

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

private fun getJumpHistory(state: MutableState<SharedPdfJumpHistory>): SharedPdfJumpHistory = state.value

/**
 * Storing null or a new history only replaces the reference. The previous history object itself is
 * left untouched.
 */
private fun setJumpHistory(state: MutableState<SharedPdfJumpHistory>, value: SharedPdfJumpHistory) {
    state.value = value
}

private fun getExternalLinkDialogUrl(state: MutableState<String?>): String? = state.value

private fun setExternalLinkDialogUrl(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun getPdfExtrasState(state: MutableState<ReaderExtrasState>): ReaderExtrasState = state.value

private fun setPdfExtrasState(state: MutableState<ReaderExtrasState>, value: ReaderExtrasState) {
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

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readCurrentPdfFullscreen(currentPdfFullscreen: State<Boolean>): Boolean = currentPdfFullscreen.value

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readCurrentOnPdfFullscreenChange(currentOnPdfFullscreenChange: State<(Boolean) -> Unit>): (Boolean) -> Unit =
    currentOnPdfFullscreenChange.value

internal fun DisposableEffectScope.pdfReaderDisposableEffect(
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    document: DesktopPdfDocument,
    renderJob: MutableState<Job?>,
    pdfTtsJob: MutableState<Job?>,
    currentPdfFullscreen: State<Boolean>,
    currentOnPdfFullscreenChange: State<(Boolean) -> Unit>,
    richTextController: SharedPdfRichTextController,
): DisposableEffectResult = onDispose {
    // getAndSet(null) takes the job and clears the reference in one atomic step, so each job is
    // cancelled once and no stale job stays stored. Cancellation is cooperative, so a job already
    // running may still finish its current step.
    zoomCommitJob.getAndSet(null)?.cancel()
    zoomAnchorJob.getAndSet(null)?.cancel()
    // All jobs are cancelled before the document is closed, so no job is started against it after
    // close. Keep document.close() after these lines.
    renderJob.value?.cancel()
    pdfTtsJob.value?.cancel()
    // Rich text typed since the last save is written before the reader goes; the save is waited
    // for, since the screen's scope ends with it.
    runBlocking { richTextController.saveImmediate() }
    document.close()
    // The flag and callback are read through State at dispose time, so the latest values are used,
    // not the ones seen when the effect started. Leaving the reader while fullscreen tells the
    // host to leave fullscreen.
    if (currentPdfFullscreen.value) {
        currentOnPdfFullscreenChange.value(false)
    }
}
@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readIsRichTextMode(isRichTextMode: MutableState<Boolean>): Boolean = isRichTextMode.value

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
private inline fun writeIsRichTextMode(isRichTextMode: MutableState<Boolean>, value: Boolean) {
    isRichTextMode.value = value
}

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
private inline fun readIsRichTextLoaded(isRichTextLoaded: MutableState<Boolean>): Boolean = isRichTextLoaded.value

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
private inline fun writeIsRichTextLoaded(isRichTextLoaded: MutableState<Boolean>, value: Boolean) {
    isRichTextLoaded.value = value
}

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
private inline fun readPdfReaderFocusRestoreRequest(pdfReaderFocusRestoreRequest: MutableIntState): Int = pdfReaderFocusRestoreRequest.intValue

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
private inline fun writePdfReaderFocusRestoreRequest(pdfReaderFocusRestoreRequest: MutableIntState, value: Int) {
    pdfReaderFocusRestoreRequest.intValue = value
}

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readCurrentTextSelection(currentTextSelection: State<DesktopPdfTextSelection?>): DesktopPdfTextSelection? = currentTextSelection.value

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readCurrentPdfAnnotations(currentPdfAnnotations: State<List<SharedPdfAnnotation>>): List<SharedPdfAnnotation> = currentPdfAnnotations.value

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readCurrentPdfPageIndex(currentPdfPageIndex: State<Int>): Int = currentPdfPageIndex.value

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readCurrentPdfScale(currentPdfScale: State<Float>): Float = currentPdfScale.value

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readCurrentPdfDisplayMode(currentPdfDisplayMode: State<PdfDisplayMode>): PdfDisplayMode = currentPdfDisplayMode.value

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
private inline fun readCurrentShouldRestorePdfReaderFocus(currentShouldRestorePdfReaderFocus: State<Boolean>): Boolean = currentShouldRestorePdfReaderFocus.value

/**
 * Each request writes a new value, so observers keyed on this counter fire again even for
 * back-to-back requests. Past Int.MAX_VALUE it wraps to Int.MIN_VALUE, which is still a change.
 */
// Reads and writes of the reader's holders under the names the helpers call them by.
private fun pdfStateValue(pdfState: MutableState<SharedPdfReaderState>): SharedPdfReaderState = pdfState.value

private fun setPdfState(pdfState: MutableState<SharedPdfReaderState>, value: SharedPdfReaderState) {
    pdfState.value = value
}

private fun pdfReaderSettingsValue(pdfReaderSettings: MutableState<ReaderSettings>): ReaderSettings = pdfReaderSettings.value

private fun writePdfReaderSettings(pdfReaderSettings: MutableState<ReaderSettings>, value: ReaderSettings) {
    pdfReaderSettings.value = value
}

private fun pdfZoomPreviewValue(pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>): DesktopPdfZoomPreview? = pdfZoomPreview.value

private fun MutableState<DesktopPdfZoomPreview?>.pdfZoomPreviewOf(): DesktopPdfZoomPreview? = value

private fun setPdfZoomPreview(pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, value: DesktopPdfZoomPreview?) {
    pdfZoomPreview.value = value
}

private fun pdfZoomSettleSequenceValue(pdfZoomSettleSequence: MutableIntState): Int = pdfZoomSettleSequence.intValue

private fun MutableIntState.pdfZoomSettleSequenceOf(): Int = intValue

private fun pdfNavigationScrollRestoreSequenceValue(sequence: MutableIntState): Int = sequence.intValue

private fun setPdfNavigationScrollRestoreSequence(sequence: MutableIntState, value: Int) {
    sequence.intValue = value
}

private fun setPendingPdfNavigationScrollRestore(
    pending: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    value: DesktopPdfPendingPaginatedScrollRestore?,
) {
    pending.value = value
}

private fun MutableState<Offset>.pdfZoomViewportRootOffsetOf(): Offset = value

private fun MutableState<Offset>.setPdfZoomViewportRootOffset(rootOffset: Offset) {
    value = rootOffset
}

private fun MutableState<IntSize>.setPdfZoomViewportSize(size: IntSize) {
    value = size
}

private fun requestPdfReaderFocusRestore(pdfReaderFocusRestoreRequest: MutableIntState) {
    writePdfReaderFocusRestoreRequest(
        pdfReaderFocusRestoreRequest,
        readPdfReaderFocusRestoreRequest(pdfReaderFocusRestoreRequest) + 1,
    )
}

/**
 * Resets every in-progress gesture and selection: the stroke becomes an empty list and all other
 * fields become null.
 */
internal fun clearPdfInteractionState(
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) {
    setActiveStroke(activeStroke, emptyList())
    setEraserPosition(eraserPosition, null)
    setSelectionStartIndex(selectionStartIndex, null)
    setSelectionEndIndex(selectionEndIndex, null)
    setSelectionStartHit(selectionStartHit, null)
    setSelectionEndHit(selectionEndHit, null)
    setTextSelection(textSelection, null)
    setSelectionMenuOffset(selectionMenuOffset, null)
    setActiveSelectionHandle(activeSelectionHandle, null)
}

internal fun dispatchPdf(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    action: SharedPdfReaderAction,
) {
    // Annotation ids are compared before and after the reduce to find deletions. For example, ids
    // {a, b, c} before and {a, c} after records only {b}. Added or changed ids are not recorded
    // here, and nothing is recorded when the set difference is empty.
    val current = pdfStateValue(pdfState)
    val previousPageIndex = current.pageIndex
    val previousAnnotationIds = current.annotations.mapTo(mutableSetOf()) { it.id }
    val next = current.reduce(action, zoomSpec)
    val nextAnnotationIds = next.annotations.mapTo(mutableSetOf()) { it.id }
    (previousAnnotationIds - nextAnnotationIds).takeIf { it.isNotEmpty() }?.let { removedIds ->
        DesktopCloudSidecarSync.recordAnnotationDeletions(
            filePath = document.path,
            bookId = documentHandleId.toString(),
            ids = removedIds,
        )
    }
    // The new state is written before the interaction state is cleared. Selection, stroke and
    // eraser data belong to the old page, so they are cleared only when the page index actually
    // changed.
    setPdfState(pdfState, next)
    if (next.pageIndex != previousPageIndex) {
        clearPdfInteractionState(
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
        )
    }
}

private fun setPdfFullscreen(
    onFullscreenChange: (Boolean) -> Unit,
    isFullscreen: MutableState<Boolean>,
    value: Boolean,
) {
    // Local state is written before the host is notified, so both agree on the value.
    setFullscreen(isFullscreen, value)
    onFullscreenChange(value)
}

internal fun updatePdfReaderSettings(
    onReaderSettingsChange: (ReaderSettings) -> Unit,
    pdfReaderSettings: MutableState<ReaderSettings>,
    settings: ReaderSettings,
) {
    // The settings are converted first, so the stored state and the callback receive the same
    // converted values.
    val desktopSettings = settings.toDesktopPdfReaderSettings()
    writePdfReaderSettings(pdfReaderSettings, desktopSettings)
    onReaderSettingsChange(desktopSettings)
}

private fun commitActiveTextDraft(
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) {
    // The draft is cleared before dispatching. A draft whose text is empty is dropped without
    // adding an annotation.
    val draft = activeTextDraft.value ?: return
    activeTextDraft.value = null
    val annotation = draft.toAnnotation()
    if (annotation.text.isNotEmpty()) {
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
            SharedPdfReaderAction.AnnotationAdded(annotation),
        )
    }
}

private fun persistActiveTextDraftIfReady(
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    draft: SharedPdfTextDraft,
) {
    val annotation = draft.toAnnotation()
    // A non-empty draft becomes an annotation, and its style becomes the default for later drafts.
    if (annotation.text.isNotEmpty()) {
        activeTextDraft.value = null
        textStyleConfig.value = draft.style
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
            SharedPdfReaderAction.AnnotationAdded(annotation),
        )
    } else {
        // An empty draft is kept as the active draft, so editing continues with its latest
        // contents.
        activeTextDraft.value = draft
    }
}

internal fun startActiveTextDraft(
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    pageIndex: Int,
    anchor: Offset,
    canvasSize: IntSize,
) {
    // A zero or negative canvas size returns before anything changes, so an existing draft is left
    // as it is.
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return
    // Any open draft is committed first, so starting a new one never discards typed text. Its
    // dispatch may already clear the interaction state on a page change.
    commitActiveTextDraft(
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        document = document,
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
    )
    clearPdfInteractionState(
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
    )
    // Deselects any selected annotation so only the new draft is active.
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
        SharedPdfReaderAction.AnnotationSelected(null),
    )
    // One timestamp feeds the id, position and draft time. For example, 1000 gives the id
    // "text_1000".
    val timestamp = System.currentTimeMillis()
    activeTextDraft.value = SharedPdfTextAnnotationDefaults.createDraft(
        id = "text_$timestamp",
        pageIndex = pageIndex,
        position = anchor.toSharedPdfPoint(canvasSize, timestamp),
        canvasSize = canvasSize,
        config = textStyleConfig.value,
        timestamp = timestamp,
    )
}

/**
 * The PDF reader for one open document. It keeps the reader's state (page, zoom, display mode,
 * selection, text drafts) and hands the holders to the screen below; [initialViewport] is where
 * the reader stood when the book was last closed.
 */
@Composable
internal fun PdfReaderScreen(
    document: DesktopPdfDocument,
    richTextController: SharedPdfRichTextController,
    pdfReaderSettings: MutableState<ReaderSettings>,
    onReaderSettingsChange: (ReaderSettings) -> Unit,
    initialViewport: SharedPdfReaderViewport?,
    onPageStateChange: (Int, Float, SharedPdfReaderViewport) -> Unit,
    isFullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    onReturnToLibrary: () -> Unit,
    featurePolicy: SharedFeaturePolicy,
    stringResolver: SharedStringResolver,
    pdfThemeStyle: DesktopPdfThemeStyle,
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    aiByokSettings: ReaderAiByokSettings,
    aiAdapter: AiAdapter,
    summaryCacheStore: DesktopSummaryCacheStore,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    cloudTtsControlsAvailable: Boolean,
    credits: Int,
    showPaidCredits: Boolean,
    onCloudTtsEntitlementRequired: () -> Boolean,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    onPaidFeatureError: (String?) -> Unit,
    zoomSpec: PdfZoomSpec = DesktopPdfZoomSpec,
    appThemeControls: @Composable () -> Unit = {},
    customReaderThemes: List<ThemeDefinition> = emptyList(),
    onCustomReaderThemesChange: (List<ThemeDefinition>) -> Unit = {},
    customTextureIds: List<String> = emptyList(),
    onImportTexture: (onComplete: (String?) -> Unit) -> Unit = { it(null) },
    onAiByokSettingsChange: (ReaderAiByokSettings) -> Unit = {},
    onTtsReplacementPreferencesChange: (ReaderTtsReplacementPreferences) -> Unit = {},
    initialAnnotations: List<SharedPdfAnnotation> = emptyList(),
    initialBookmarks: List<SharedPdfBookmark> = emptyList(),
    onPdfStateChange: (SharedPdfReaderState) -> Unit = {},
    localPdfFile: File? = null,
) {
    val pdfState = remember(document) {
        val viewport = initialViewport?.sanitized(document.pageCount, zoomSpec)
        mutableStateOf(
            SharedPdfReaderState(
                pageCount = document.pageCount,
                pageIndex = viewport?.pageIndex ?: 0,
                zoom = viewport?.zoom ?: 1f,
                displayMode = viewport?.displayMode ?: PdfDisplayMode.PAGINATION,
                annotations = initialAnnotations,
                bookmarks = initialBookmarks,
            ),
        )
    }
    LaunchedEffect(pdfState) { snapshotFlow { pdfState.value }.collect(onPdfStateChange) }
    PdfReaderScreen(
        document = document,
        documentHandleId = document.handleId,
        pdfState = pdfState,
        pdfScope = rememberCoroutineScope(),
        zoomSpec = zoomSpec,
        activeStroke = remember(document) { mutableStateOf(emptyList()) },
        eraserPosition = remember(document) { mutableStateOf(null) },
        selectionStartIndex = remember(document) { mutableStateOf(null) },
        selectionEndIndex = remember(document) { mutableStateOf(null) },
        selectionStartHit = remember(document) { mutableStateOf(null) },
        selectionEndHit = remember(document) { mutableStateOf(null) },
        textSelection = remember(document) { mutableStateOf(null) },
        selectionMenuOffset = remember(document) { mutableStateOf(null) },
        activeSelectionHandle = remember(document) { mutableStateOf(null) },
        activeTextDraft = remember(document) { mutableStateOf(null) },
        textStyleConfig = remember { mutableStateOf(SharedPdfTextStyleConfig()) },
        pageCanvasSize = remember(document) { mutableStateOf(IntSize.Zero) },
        isRichTextMode = remember(document) { mutableStateOf(false) },
        richTextController = richTextController,
        localPdfFile = localPdfFile,
        pdfReaderSettings = pdfReaderSettings,
        onReaderSettingsChange = onReaderSettingsChange,
        initialViewport = initialViewport,
        onPageStateChange = onPageStateChange,
        isFullscreen = isFullscreen,
        onFullscreenChange = onFullscreenChange,
        onReturnToLibrary = onReturnToLibrary,
        featurePolicy = featurePolicy,
        stringResolver = stringResolver,
        pdfThemeStyle = pdfThemeStyle,
        pdfHighlighterPalette = pdfHighlighterPalette,
        onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
        pdfExtrasState = pdfExtrasState,
        aiByokSettings = aiByokSettings,
        aiAdapter = aiAdapter,
        summaryCacheStore = summaryCacheStore,
        ttsAdapter = ttsAdapter,
        ttsReplacementPreferences = ttsReplacementPreferences,
        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
        credits = credits,
        showPaidCredits = showPaidCredits,
        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
        onReaderAiEntitlementRequired = onReaderAiEntitlementRequired,
        onPaidFeatureError = onPaidFeatureError,
        appThemeControls = appThemeControls,
        customReaderThemes = customReaderThemes,
        onCustomReaderThemesChange = onCustomReaderThemesChange,
        customTextureIds = customTextureIds,
        onImportTexture = onImportTexture,
        onAiByokSettingsChange = onAiByokSettingsChange,
        onTtsReplacementPreferencesChange = onTtsReplacementPreferencesChange,
    )
}

@Composable
internal fun PdfReaderScreen(
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfScope: CoroutineScope,
    zoomSpec: PdfZoomSpec,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    pageCanvasSize: MutableState<IntSize>,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
    localPdfFile: File?,
    pdfReaderSettings: MutableState<ReaderSettings>,
    onReaderSettingsChange: (ReaderSettings) -> Unit,
    initialViewport: SharedPdfReaderViewport?,
    onPageStateChange: (Int, Float, SharedPdfReaderViewport) -> Unit,
    isFullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    onReturnToLibrary: () -> Unit,
    featurePolicy: SharedFeaturePolicy,
    stringResolver: SharedStringResolver,
    pdfThemeStyle: DesktopPdfThemeStyle,
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    aiByokSettings: ReaderAiByokSettings,
    aiAdapter: AiAdapter,
    summaryCacheStore: DesktopSummaryCacheStore,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    cloudTtsControlsAvailable: Boolean,
    credits: Int,
    showPaidCredits: Boolean,
    onCloudTtsEntitlementRequired: () -> Boolean,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    onPaidFeatureError: (String?) -> Unit,
    appThemeControls: @Composable () -> Unit = {},
    customReaderThemes: List<ThemeDefinition> = emptyList(),
    onCustomReaderThemesChange: (List<ThemeDefinition>) -> Unit = {},
    customTextureIds: List<String> = emptyList(),
    onImportTexture: (onComplete: (String?) -> Unit) -> Unit = { it(null) },
    onAiByokSettingsChange: (ReaderAiByokSettings) -> Unit = {},
    onTtsReplacementPreferencesChange: (ReaderTtsReplacementPreferences) -> Unit = {},
) {
    // The screen's own holders. The helpers take the holders, not their values, so each call sees
    // the current state.
    val state = pdfState.value
    val displayMode = state.displayMode
    val pageIndex = state.pageIndex
    val scale = state.zoom
    val density = LocalDensity.current
    val clipboardManager = LocalClipboardManager.current
    val jumpHistory = remember(document) { mutableStateOf(SharedPdfJumpHistory(pageIndex = state.pageIndex)) }
    val pageHorizontalScrollState = rememberScrollState()
    val pageVerticalScrollState = rememberScrollState()
    val verticalListState = rememberLazyListState()
    val zoomCommitJob = remember(document) { AtomicReference<Job?>(null) }
    val zoomAnchorJob = remember(document) { AtomicReference<Job?>(null) }
    val pdfZoomPreview = remember(document) { mutableStateOf<DesktopPdfZoomPreview?>(null) }
    val pdfZoomSettleSequence = remember(document) { mutableIntStateOf(0) }
    val pdfNavigationScrollRestoreSequence = remember(document) { mutableIntStateOf(0) }
    val pendingPdfNavigationScrollRestore = remember(document) { mutableStateOf<DesktopPdfPendingPaginatedScrollRestore?>(null) }
    val pageScrubStartPage = remember(document) { mutableStateOf<Int?>(null) }
    val pageScrubPreview = remember(document) { mutableStateOf<Int?>(null) }
    val paginatedRenderCache = remember(document) { mutableStateMapOf<Int, DesktopPdfCachedPageRender>() }
    val renderedPage = remember(document) { mutableStateOf<DesktopPdfPageRender?>(null) }
    val renderedPageIndex = remember(document) { mutableStateOf<Int?>(null) }
    val renderedPageScale = remember(document) { mutableStateOf<Float?>(null) }
    val renderJob = remember(document) { mutableStateOf<Job?>(null) }
    val renderError = remember(document) { mutableStateOf<String?>(null) }
    val isRendering = remember(document) { mutableStateOf(false) }
    val paginatedPageRootOffset = remember(document) { mutableStateOf(Offset.Zero) }
    val paginatedPageRootOffsets = remember(document) { mutableStateMapOf<Int, Offset>() }
    val paginatedPageCanvasSizes = remember(document) { mutableStateMapOf<Int, IntSize>() }
    val verticalPageRootOffsets = remember(document) { mutableStateMapOf<Int, Offset>() }
    val pdfZoomViewportRootOffset = remember(document) { mutableStateOf(Offset.Zero) }
    val pdfZoomViewportSize = remember(document) { mutableStateOf(IntSize.Zero) }
    val searchResults = remember(document) { mutableStateOf(emptyList<SharedPdfSearchResult>()) }
    val selectedEmbeddedAnnotationId = remember(document) { mutableStateOf<String?>(null) }
    val externalLinkDialogUrl = remember(document) { mutableStateOf<String?>(null) }
    val isHighlighterSnapEnabled = remember { mutableStateOf(false) }
    val pdfTtsJob = remember(document) { mutableStateOf<Job?>(null) }
    val isPdfTtsOverlayCollapsed = remember { mutableStateOf(false) }
    val pdfAiResultRequestId = remember(document) { mutableStateOf(0L) }
    val dismissedPdfAiResultRequestId = remember(document) { mutableStateOf<Long?>(null) }
    val pdfHubSummaryResult = remember(document) { mutableStateOf<SummarizationResult?>(null) }
    val isPdfHubSummaryLoading = remember(document) { mutableStateOf(false) }
    val showPdfAiHub = remember(document) { mutableStateOf(false) }
    val showPdfZoomIndicator = remember(document) { mutableStateOf(false) }
    val pdfZoomIndicatorInitialized = remember(document) { mutableStateOf(false) }
    val showPdfSaveDialog = remember(document) { mutableStateOf(false) }
    val isPdfFileActionLoading = remember(document) { mutableStateOf(false) }
    val pdfFileActionNotice = remember(document) { mutableStateOf<DesktopPdfFileActionNotice?>(null) }
    val pdfReaderFocusRestoreRequest = remember(document) { mutableIntStateOf(0) }
    val isFullscreenState = remember { mutableStateOf(isFullscreen) }
    isFullscreenState.value = isFullscreen
    val latestPdfViewport = remember(document) {
        mutableStateOf(initialViewport ?: SharedPdfReaderViewport(state.pageIndex, displayMode, scale, 0, 0, state.pageIndex, 0))
    }
    val latestOnPageStateChange = rememberUpdatedState(onPageStateChange)
    val currentPdfPageIndex = rememberUpdatedState(pageIndex)
    val currentPdfScale = rememberUpdatedState(scale)
    val currentPdfDisplayMode = rememberUpdatedState(displayMode)
    val currentPdfFullscreen = rememberUpdatedState(isFullscreen)
    val currentOnPdfFullscreenChange = rememberUpdatedState(onFullscreenChange)
    val currentShouldRestorePdfReaderFocus = rememberUpdatedState(true)
    val pdfReaderFocusRequester = remember { FocusRequester() }
    val isPdfTwoPageSpread = displayMode == PdfDisplayMode.PAGINATION && pdfReaderSettings.value.pdfTwoPageSpread
    val paginatedVisiblePageIndices = if (isPdfTwoPageSpread) {
        val first = PdfSpreadLayout.normalizePageIndex(pageIndex, document.pageCount, pdfReaderSettings.value)
        listOf(first, first + 1).filter { it < document.pageCount }
    } else {
        listOf(pageIndex)
    }
    val selectedAnnotation = state.annotations.firstOrNull { it.id == state.selectedAnnotationId }
    val currentTextSelection = rememberUpdatedState(textSelection.value)
    val currentPdfAnnotations = rememberUpdatedState(state.annotations)
    val rightToLeftPdfPaginationActive = false
    val onDispatch: (SharedPdfReaderAction) -> Unit = { action ->
        dispatchPdf(
            zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
            selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
            activeSelectionHandle, action,
        )
    }

    // Closing the reader saves where it stood and its rich text, then stops its jobs and closes the document.
    DisposableEffect(document) {
        pdfReaderDisposableEffect(
            zoomCommitJob, zoomAnchorJob, document, renderJob, pdfTtsJob, currentPdfFullscreen,
            currentOnPdfFullscreenChange, richTextController,
        )
    }
    // Declared after the teardown, so it is disposed first: the viewport is saved while the
    // document is still open.
    DisposableEffect(document, displayMode) {
        PdfViewportDisposeEffect(
            pageHorizontalScrollState, pageVerticalScrollState, verticalListState, document, zoomSpec, pdfState,
            pdfZoomPreview, latestPdfViewport, latestOnPageStateChange, displayMode, pdfReaderSettings,
        )
    }
    // While reading, each viewport change goes to the persister, which saves it once the viewport
    // has rested for 300 ms (collectLatest drops a wait that a newer change overtakes).
    LaunchedEffect(document, displayMode) {
        val persister = PdfViewportPersister(
            latestPdfViewport, pageHorizontalScrollState, pageVerticalScrollState, verticalListState, document, zoomSpec,
            pdfState, pdfZoomPreview, latestOnPageStateChange, displayMode, pdfReaderSettings,
        )
        snapshotFlow {
            pdfViewportSnapshot(pageHorizontalScrollState, pageVerticalScrollState, verticalListState, document, zoomSpec, pdfState, pdfZoomPreview)
        }.collectLatest(persister::invoke)
    }
    // A reopened book goes back to its saved scroll position once the page is laid out.
    LaunchedEffect(document) {
        val viewport = initialViewport?.sanitized(document.pageCount, zoomSpec) ?: return@LaunchedEffect
        if (viewport.displayMode == PdfDisplayMode.VERTICAL_SCROLL) {
            verticalListState.scrollToItem(viewport.firstVisibleItemIndex, viewport.firstVisibleItemScrollOffset)
        } else {
            snapshotFlow { pageVerticalScrollState.maxValue >= viewport.verticalScroll && pageHorizontalScrollState.maxValue >= viewport.horizontalScroll }
                .first { it }
            pageVerticalScrollState.scrollTo(viewport.verticalScroll)
        }
        pageHorizontalScrollState.scrollTo(viewport.horizontalScroll)
    }
    // The visible page is rendered for pagination whenever the page or the committed zoom changes.
    LaunchedEffect(document, pageIndex, scale, displayMode) {
        if (displayMode != PdfDisplayMode.PAGINATION) return@LaunchedEffect
        renderJob.value = coroutineContext[Job]
        renderPaginatedPage(
            document, pageIndex, zoomSpec, scale, paginatedRenderCache,
            renderedPage.value != null && renderedPageIndex.value == pageIndex,
            renderedPage, renderedPageIndex, renderedPageScale, stringResolver, renderError, isRendering,
            pdfZoomSettleSequence, pdfZoomPreview, currentPdfPageIndex, currentPdfScale, currentPdfDisplayMode,
            pageHorizontalScrollState, pageVerticalScrollState, paginatedPageRootOffset, pageCanvasSize,
        )
    }
    // In vertical scroll the page shown is the first visible item of the list.
    LaunchedEffect(document, displayMode) {
        if (displayMode != PdfDisplayMode.VERTICAL_SCROLL) return@LaunchedEffect
        verticalListState.scrollToItem(pdfState.value.pageIndex)
        snapshotFlow { verticalListState.firstVisibleItemIndex }.collect(
            PdfVisiblePageCollector(
                document, currentPdfPageIndex, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState,
                isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition,
                selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
                selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState,
                pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
            ),
        )
    }
    // The zoom indicator shows for a moment after each zoom change, but not on opening.
    LaunchedEffect(scale) {
        if (!pdfZoomIndicatorInitialized.value) {
            pdfZoomIndicatorInitialized.value = true
            return@LaunchedEffect
        }
        showPdfZoomIndicator.value = true
        delay(900L)
        showPdfZoomIndicator.value = false
    }
    LaunchedEffect(pdfReaderFocusRestoreRequest.intValue) {
        runCatching { pdfReaderFocusRequester.requestFocus() }
    }

    val showSidebar = remember { mutableStateOf(false) }
    val showInspector = remember { mutableStateOf(false) }
    val isSearchIndexing = remember(document) { mutableStateOf(false) }
    val indexedSearchPageCount = remember(document) { mutableIntStateOf(0) }
    // Search: the book's index is restored or built, and each query is searched over its pages.
    DesktopPdfSearchEffects(
        document, state.searchQuery, onIndexedSearchPageCountChange(indexedSearchPageCount),
        onSearchIndexingChange(isSearchIndexing), onSearchResultsChange(searchResults),
    )
    val onSearchResultSelected: (Int) -> Unit = { index ->
        goToSearchResult(
            document, displayMode, pdfScope, searchResults, jumpHistory, pdfState, activeTextDraft, zoomSpec,
            documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
            selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfReaderSettings,
            verticalListState, index,
        )
    }
    val saveCopy: (SaveMode) -> Unit = { mode ->
        savePdfCopy(
            localPdfFile, document, stringResolver, richTextController, activeTextDraft, zoomSpec,
            documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
            isRichTextMode, pdfScope, isPdfFileActionLoading, pdfFileActionNotice, mode,
        )
    }
    // Reader keys reach the reader wherever the focus is in its window: an AWT dispatcher sees each
    // key press first and consumes the ones the reader handles, while the window has the focus.
    val isWindowFocused = rememberUpdatedState(LocalWindowInfo.current.isWindowFocused)
    val currentAwtKeyHandler = rememberUpdatedState { event: AwtKeyEvent ->
        pdfFullscreenAwtKeyHandler(
            pdfState.value.isSearchActive, isFullscreenState, document, onFullscreenChange, displayMode, pageIndex,
            pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec,
            documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
            selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory,
            pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview,
            pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore,
            verticalListState, rightToLeftPdfPaginationActive, state.selectedTool, selectedAnnotation, event,
        )
    }
    DisposableEffect(document) {
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        val dispatcher = KeyEventDispatcher { event ->
            isWindowFocused.value && event.id == AwtKeyEvent.KEY_PRESSED && currentAwtKeyHandler.value(event)
        }
        focusManager.addKeyEventDispatcher(dispatcher)
        ReaderKeyDispatcherRemoval(focusManager, dispatcher)
    }
    val pdfPageLabel = desktopPdfPageLabel(pageIndex, document.pageCount, displayMode, pdfReaderSettings.value)
    val onZoomGesture: (Float, Offset, Boolean) -> Unit = { targetZoom, anchor, _ ->
        previewAnchoredPdfZoom(
            verticalPageRootOffsets, pdfScope, zoomCommitJob, currentPdfPageIndex, currentPdfScale,
            currentPdfDisplayMode, paginatedRenderCache, renderedPage, renderedPageIndex, renderedPageScale, renderJob,
            isPdfTwoPageSpread, paginatedPageRootOffsets, paginatedVisiblePageIndices, paginatedPageCanvasSizes,
            paginatedVisiblePageIndices, paginatedPageRootOffset, pageCanvasSize, pdfZoomViewportRootOffset,
            verticalListState, pdfZoomPreview, currentShouldRestorePdfReaderFocus, pdfReaderFocusRequester,
            pdfZoomSettleSequence, pageHorizontalScrollState, pageVerticalScrollState, zoomSpec, density, document,
            zoomAnchorJob, pdfZoomViewportSize, pdfReaderSettings, documentHandleId, pdfState, activeStroke,
            eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
            selectionMenuOffset, activeSelectionHandle, pdfZoomPreview.value?.zoom ?: scale, targetZoom, anchor,
        )
    }
    val paginatedPage: @Composable (DesktopPdfPaginatedPageDisplay, Int) -> Unit = { display, displayPageIndex ->
        PaginatedPdfPage(
            display, paginatedRenderCache, document, zoomSpec, scale, density, state.annotations, selectedAnnotation,
            state.activeSearchIndex, state.searchHighlightMode, state.searchQuery, null, paginatedPageRootOffset,
            pdfZoomSettleSequence, pageHorizontalScrollState, pageVerticalScrollState, pageCanvasSize,
            paginatedPageRootOffsets, paginatedPageCanvasSizes, pdfThemeStyle, state.isTextSelectionMode,
            state.selectedTool, isRichTextMode, currentTextSelection, selectionMenuOffset, currentPdfAnnotations,
            pdfState, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection, activeSelectionHandle, displayMode, pdfReaderSettings,
            richTextController, activeTextDraft, pdfScope, jumpHistory, pdfZoomPreview, pageIndex, zoomCommitJob,
            zoomAnchorJob, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
            featurePolicy, externalLinkDialogUrl, selectedEmbeddedAnnotationId, state.selectedColor, state.strokeWidth,
            textStyleConfig, isHighlighterSnapEnabled, currentPdfPageIndex, searchResults, pdfZoomViewportRootOffset,
            pdfZoomViewportSize, state.selectedAnnotationId, pdfHighlighterPalette.colors, pdfHighlighterPalette,
            onPdfHighlighterPaletteChange, aiByokSettings, onReaderAiEntitlementRequired, pdfAiResultRequestId,
            dismissedPdfAiResultRequestId, pdfExtrasState, aiAdapter, pdfHubSummaryResult, summaryCacheStore,
            onPaidFeatureError, ttsAdapter, pdfTtsJob, cloudTtsControlsAvailable, stringResolver,
            onCloudTtsEntitlementRequired, ttsReplacementPreferences, clipboardManager, displayPageIndex,
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .focusRequester(pdfReaderFocusRequester)
            .focusable(),
    ) {
        if (!isFullscreen) {
            DesktopPdfReaderTopBar(
                title = document.title,
                displayMode = displayMode,
                isPdfFileActionLoading = isPdfFileActionLoading.value,
                isPageBookmarked = state.bookmarks.any { it.pageIndex == pageIndex },
                onReturnToLibrary = {
                    persistPdfViewport(
                        pageHorizontalScrollState, pageVerticalScrollState, verticalListState, document, zoomSpec,
                        pdfState, pdfZoomPreview, latestPdfViewport, latestOnPageStateChange, displayMode,
                        pdfReaderSettings,
                    )
                    onReturnToLibrary()
                },
                onDisplayModeChange = { mode ->
                    pdfReaderScreenDisplayModeChanged(
                        activeTextDraft, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
                        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
                        selectionMenuOffset, activeSelectionHandle, pdfReaderSettings, onReaderSettingsChange, mode,
                    )
                },
                onFullscreen = { setPdfFullscreen(onFullscreenChange, isFullscreenState, true) },
                onSaveCopy = localPdfFile?.let { { showPdfSaveDialog.value = true } },
                onPrint = { requestPrintAction(document, stringResolver, pdfScope, isPdfFileActionLoading, pdfFileActionNotice) },
                onReflow = { requestReflowAction(document, stringResolver, pdfScope, isPdfFileActionLoading, pdfFileActionNotice) },
                onSearch = { onDispatch(SharedPdfReaderAction.SearchOpened) },
                onToggleBookmark = {
                    onToggleBookmark(
                        pageIndex, document, zoomSpec, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
                        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
                    )
                },
                onToggleSidebar = { showSidebar.value = !showSidebar.value },
                onToggleInspector = { showInspector.value = !showInspector.value },
                onShowAiHub = { setShowPdfAiHub(showPdfAiHub, true) },
            )
        }
        if (state.isSearchActive) {
            PdfSearchTopBarContent(
                state.searchQuery, state.isSearchResultsPanelVisible, pdfState, zoomSpec, document, documentHandleId,
                activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
            )
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
        if (showSidebar.value && !isFullscreen) {
            PdfReaderSidebar(
                document, pageIndex,
                state.annotations.filter { it.kind == PdfAnnotationKind.HIGHLIGHT }.sortedBy { it.pageIndex },
                state.bookmarks, displayMode, pdfReaderSettings, pdfState, isRichTextMode, richTextController,
                activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
                selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
                activeSelectionHandle, pdfScope, jumpHistory, pdfZoomPreview, pageHorizontalScrollState,
                pageVerticalScrollState, pdfZoomSettleSequence, zoomCommitJob, zoomAnchorJob,
                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                selectedEmbeddedAnnotationId, {},
            )
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            PdfReaderWorkspace(
                richTextController, isRichTextMode.value, state.isSearchActive, state.isSearchResultsPanelVisible,
                state.searchQuery, searchResults.value, state.activeSearchIndex,
                state.searchHighlightMode, isSearchIndexing.value, indexedSearchPageCount.intValue, document, displayMode, pdfThemeStyle,
                pdfReaderSettings.value.pdfVerticalPageGapVisible, isFullscreen, isPdfTwoPageSpread, scale, zoomSpec,
                pageIndex, verticalListState, pageHorizontalScrollState, pageVerticalScrollState, density,
                pdfZoomPreview.value, pdfZoomViewportRootOffset.value, pdfZoomViewportSize.value,
                paginatedVisiblePageIndices, renderedPage.value, renderedPageIndex.value, renderError.value,
                isRendering.value, pageScrubPreview.value?.let { DesktopPdfPageScrubPreview(it) },
                readerString("desktop_pdf_page_number", "Page %1\$d", (pageScrubPreview.value ?: pageIndex) + 1),
                showPdfZoomIndicator.value, showPdfAiHub.value, pdfHubBookKey(document), pdfHubBookTitle(document),
                summaryCacheStore, pdfHubSummaryResult.value, isPdfHubSummaryLoading.value, credits, showPaidCredits,
                selectedAnnotation?.takeIf { it.kind == PdfAnnotationKind.HIGHLIGHT },
                document.embeddedAnnotations.firstOrNull { it.id == selectedEmbeddedAnnotationId.value },
                pdfExtrasState.value.aiResult, isPdfFileActionLoading.value, onDispatch,
                onSearchResultSelected,
                { onSearchResultSelected(pdfState.value.activeSearchIndex - 1) },
                { onSearchResultSelected(pdfState.value.activeSearchIndex + 1) },
                zoomViewportSizeHandler(pdfZoomViewportSize),
                zoomViewportPositionedHandler(pdfZoomViewportRootOffset, scale, pdfZoomSettleSequence, pdfZoomPreview),
                onZoomGesture,
                { page -> paginatedZoomPageRoot(paginatedPageRootOffsets, paginatedPageRootOffset, currentPdfPageIndex, page) },
                {
                    addPageItems(
                        document, scale, zoomSpec, state.annotations, state.activeSearchIndex, state.searchHighlightMode,
                        null, state.searchQuery, state.isTextSelectionMode, state.selectedAnnotationId,
                        state.selectedTool, state.selectedColor, pdfHighlighterPalette.colors, state.strokeWidth,
                        richTextController, aiByokSettings, cloudTtsControlsAvailable, featurePolicy, pdfThemeStyle,
                        (pageIndex - 2).coerceAtLeast(0)..(pageIndex + 2), displayMode, pdfReaderSettings, pdfState,
                        isRichTextMode, activeTextDraft, documentHandleId, activeStroke, eraserPosition,
                        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
                        selectionMenuOffset, activeSelectionHandle, pdfScope, jumpHistory, pdfZoomPreview,
                        pageHorizontalScrollState, pageVerticalScrollState, pdfZoomSettleSequence, pageIndex,
                        zoomCommitJob, zoomAnchorJob, pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore, verticalListState, clipboardManager, pdfHighlighterPalette,
                        onPdfHighlighterPaletteChange, onReaderAiEntitlementRequired, pdfAiResultRequestId,
                        dismissedPdfAiResultRequestId, pdfExtrasState, aiAdapter, pdfHubSummaryResult,
                        summaryCacheStore, onPaidFeatureError, ttsAdapter, pdfTtsJob, stringResolver,
                        onCloudTtsEntitlementRequired, ttsReplacementPreferences, selectedEmbeddedAnnotationId,
                        externalLinkDialogUrl, textStyleConfig, verticalPageRootOffsets, searchResults,
                        isHighlighterSnapEnabled, pdfZoomViewportRootOffset,
                    )
                },
                { spreadPageIndex, _, _, _ ->
                    val display = renderedPage.value?.takeIf { renderedPageIndex.value == spreadPageIndex }
                        ?.let { DesktopPdfPaginatedPageDisplay(spreadPageIndex, it) }
                        ?: paginatedRenderCache[spreadPageIndex]?.let { DesktopPdfPaginatedPageDisplay(spreadPageIndex, it.render) }
                    if (display != null) paginatedPage(display, spreadPageIndex)
                },
                paginatedPage,
                { Text(readerString("desktop_pdf_zoom_percent", "%1\$d%%", (scale * 100).roundToInt())) },
                { force ->
                    generatePdfHubSummary(
                        pageIndex, summaryCacheStore, onReaderAiEntitlementRequired, pdfScope, document, stringResolver,
                        pdfHubSummaryResult, isPdfHubSummaryLoading, aiAdapter, onPaidFeatureError, force,
                    )
                },
                { clearPdfHubSummary(pdfHubSummaryResult, isPdfHubSummaryLoading) },
                { showPdfAiHub.value = it },
                {
                    dismissSelectedTextHighlightSheet(
                        zoomSpec, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
                        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
                        pdfState, pdfReaderFocusRestoreRequest,
                    )
                },
                {
                    selectedAnnotation?.let { highlight ->
                        TextHighlightSheetContent(
                            highlight, pdfState, zoomSpec, document, documentHandleId, activeStroke, eraserPosition,
                            selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
                            selectionMenuOffset, activeSelectionHandle, pdfReaderFocusRestoreRequest, clipboardManager,
                            featurePolicy, pdfHighlighterPalette.colors, pdfHighlighterPalette, state.selectedColor,
                            onPdfHighlighterPaletteChange, state.selectedTool,
                        )
                    }
                },
                { selectedEmbeddedAnnotationId.value = null },
                {
                    document.embeddedAnnotations.firstOrNull { it.id == selectedEmbeddedAnnotationId.value }?.let {
                        EmbeddedAnnotationPanelContent(it, clipboardManager, selectedEmbeddedAnnotationId)
                    }
                },
                { resetPdfAiResult(pdfAiResultRequestId, dismissedPdfAiResultRequestId, pdfExtrasState) },
            )
        }
        // The inspector: layout (display mode, two-page spread), reading settings, highlighter, text style, voice.
        if (showInspector.value && !isFullscreen) {
            PdfReaderInspector(
                document, displayMode, appThemeControls, customReaderThemes, onCustomReaderThemesChange, customTextureIds,
                onImportTexture, pdfReaderSettings, onReaderSettingsChange, state.selectedTool, pdfHighlighterPalette,
                textStyleConfig.value, richTextController, aiByokSettings, cloudTtsControlsAvailable,
                ttsReplacementPreferences, activeTextDraft, pdfState, zoomSpec, documentHandleId, activeStroke,
                eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
                selectionMenuOffset, activeSelectionHandle, isRichTextMode, pdfScope, state.selectedColor,
                onPdfHighlighterPaletteChange, textStyleConfig, pageCanvasSize, ttsAdapter, pdfExtrasState, stringResolver,
                onAiByokSettingsChange, onTtsReplacementPreferencesChange,
            ) { readScope ->
                // A read-aloud scope starts at the current page and turns the pages as its chunks start.
                startPdfCloudTts(
                    aiByokSettings, ttsAdapter, onCloudTtsEntitlementRequired, pdfExtrasState, pdfTtsJob, cloudTtsControlsAvailable,
                    stringResolver, ttsReplacementPreferences, document, displayMode, richTextController, pdfScope, pdfReaderSettings,
                    pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition,
                    selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
                    activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob,
                    zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                    pendingPdfNavigationScrollRestore, verticalListState, pageIndex, readScope, null, onPaidFeatureError,
                )
            }
        }
        }
        DesktopPdfReaderBottomChrome(
            pageIndex, document, pdfPageLabel,
            previousPdfPageTarget(displayMode, pageIndex, document, pdfReaderSettings) in 0 until pageIndex,
            nextPdfPageTarget(displayMode, pageIndex, document, pdfReaderSettings) in pageIndex + 1 until document.pageCount,
            state.isSearchActive, displayMode, pdfReaderSettings, pdfState, isRichTextMode, richTextController,
            activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
            selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
            activeSelectionHandle, pdfScope, jumpHistory, pdfZoomPreview, pageHorizontalScrollState,
            pageVerticalScrollState, pdfZoomSettleSequence, zoomCommitJob, zoomAnchorJob,
            pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, pageScrubStartPage,
            pageScrubPreview, cloudTtsControlsAvailable, aiByokSettings, credits, showPaidCredits,
            isPdfTtsOverlayCollapsed, pdfExtrasState, ttsAdapter, pdfTtsJob, onCloudTtsEntitlementRequired,
            stringResolver, ttsReplacementPreferences, onPaidFeatureError, state.isTextSelectionMode, state.selectedTool,
            state.selectedColor, state.strokeWidth, pdfHighlighterPalette.colors,
            selectedAnnotation?.kind == PdfAnnotationKind.HIGHLIGHT, state.annotations, isHighlighterSnapEnabled,
            onPdfHighlighterPaletteChange, externalLinkDialogUrl,
        )
    }

    externalLinkDialogUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { externalLinkDialogUrl.value = null },
            title = { Text(readerString("desktop_open_link_title", "Open link?")) },
            text = { Text(url) },
            confirmButton = {
                TextButton(onClick = {
                    externalLinkDialogUrl.value = null
                    openExternalUrl(url)
                }) { Text(readerString("desktop_open_link", "Open")) }
            },
            dismissButton = {
                TextButton(onClick = { externalLinkDialogUrl.value = null }) { Text(readerString("cancel", "Cancel")) }
            },
        )
    }
    if (showPdfSaveDialog.value) {
        DesktopPdfExportChoiceDialog(
            readerString("desktop_pdf_save_copy", "Save a copy"),
            readerString("desktop_pdf_save_copy_desc", "Save the original PDF, or a copy with your annotations?"),
            onOriginal = {
                showPdfSaveDialog.value = false
                saveCopy(SaveMode.ORIGINAL)
            },
            onAnnotated = {
                showPdfSaveDialog.value = false
                saveCopy(SaveMode.ANNOTATED)
            },
            onDismiss = { showPdfSaveDialog.value = false },
        )
    }
    pdfFileActionNotice.value?.let { notice ->
        DesktopPdfFileActionNoticeDialog(notice) { pdfFileActionNotice.value = null }
    }
}

// The updated draft goes to persistActiveTextDraftIfReady instead of being written back here.
// With no active draft, nothing happens.
internal fun updateActiveTextDraft(
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    text: String,
    pageSize: IntSize,
) {
    activeTextDraft.value?.withText(text, pageSize)?.let {
        persistActiveTextDraftIfReady(activeTextDraft, textStyleConfig, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, it)
    }
}

internal fun updateActiveTextDraftBounds(activeTextDraft: MutableState<SharedPdfTextDraft?>, bounds: PdfPageBounds) {
    activeTextDraft.value = activeTextDraft.value?.withBounds(bounds)
}

internal fun activeTextDraftContains(activeTextDraft: MutableState<SharedPdfTextDraft?>, pageIndex: Int, offset: Offset, canvasSize: IntSize): Boolean {
    return activeTextDraft.value?.containsOffset(pageIndex, offset, canvasSize) ?: false
}

internal fun updateTextStyleConfig(
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    pdfState: MutableState<SharedPdfReaderState>,
    pageCanvasSize: MutableState<IntSize>,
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
    style: SharedPdfTextStyleConfig,
) {
    textStyleConfig.value = style
    val draft = activeTextDraft.value
    if (draft != null) {
        // Re-layout the draft only when it sits on the current page and that page's canvas has been measured.
        activeTextDraft.value = if (
            draft.pageIndex == pdfState.value.pageIndex &&
            pageCanvasSize.value.width > 0 &&
            pageCanvasSize.value.height > 0
        ) {
            draft.withStyle(style, pageCanvasSize.value)
        } else {
            // If the draft is off the current page or the canvas has no measured size yet,
            // only the style is stored and no re-layout is done.
            draft.copy(style = style)
        }
        // While a draft is open, a style change applies only to that draft and never to a
        // selected annotation.
        return
    }
    // Only a selected annotation of kind TEXT is restyled. If none matches, the style change
    // stays local to textStyleConfig.
    val selectedTextAnnotation = pdfState.value.annotations.firstOrNull {
        it.id == pdfState.value.selectedAnnotationId && it.kind == PdfAnnotationKind.TEXT
    }
    if (selectedTextAnnotation != null) {
        dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.AnnotationUpdated(selectedTextAnnotation.withSharedPdfTextStyle(style)))
    }
}

internal fun selectTextAnnotation(
    pdfScope: CoroutineScope,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    annotation: SharedPdfAnnotation,
) {
    // Annotations that are not text are ignored, so no mode or selection state changes for
    // them.
    if (annotation.kind != PdfAnnotationKind.TEXT) return

    SharedPdfRichTextLog.d(
        "desktop.textBox.select id=${annotation.id} page=${annotation.pageIndex} richMode=${isRichTextMode.value} textLen=${annotation.text.length}",
    )
    // Leaving rich-text mode here saves its content asynchronously, so selecting a box does
    // not wait on the save.
    if (isRichTextMode.value) {
        isRichTextMode.value = false
        pdfScope.launch { richTextController.saveImmediate() }
    }
    // The open draft is committed and interaction state is cleared before textStyleConfig is
    // replaced with the annotation's style.
    commitActiveTextDraft(activeTextDraft, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle)
    clearPdfInteractionState(activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle)
    textStyleConfig.value = annotation.sharedPdfTextStyle()
    dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.AnnotationSelected(annotation.id))
}

internal fun activateRichTextMode(
    richTextController: SharedPdfRichTextController,
    pdfState: MutableState<SharedPdfReaderState>,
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
    isRichTextMode: MutableState<Boolean>,
) {
    SharedPdfRichTextLog.d(
        "desktop.mode.activate page=${pdfState.value.pageIndex} globalLen=${richTextController.globalTextFieldValue.text.length} layouts=${richTextController.pageLayouts.size}",
    )
    // Entering rich-text mode drops any draft, any annotation selection and text-selection
    // mode first, and sets the flag only after that.
    commitActiveTextDraft(activeTextDraft, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle)
    clearPdfInteractionState(activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle)
    dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.AnnotationSelected(null))
    if (pdfState.value.isTextSelectionMode) {
        dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.TextSelectionModeChanged(false))
    }
    isRichTextMode.value = true
}

// save=false discards the controller's selection without saving. If the mode is already
// inactive, the call does nothing.
internal fun deactivateRichTextMode(
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    isRichTextMode: MutableState<Boolean>,
    pdfState: MutableState<SharedPdfReaderState>,
    save: Boolean = true,
) {
    if (!isRichTextMode.value) return

    SharedPdfRichTextLog.d(
        "desktop.mode.deactivate page=${pdfState.value.pageIndex} save=$save activePage=${richTextController.activePageIndex} globalLen=${richTextController.globalTextFieldValue.text.length}",
    )
    isRichTextMode.value = false
    if (save) {
        pdfScope.launch { richTextController.saveImmediate() }
    } else {
        richTextController.clearSelection()
    }
}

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

// Helpers that build debug log lines describing PDF zoom previews and their render state.
private fun formatPreviewAnchoredZoom(
    activeDisplayMode: PdfDisplayMode,
    activePageIndex: Int,
    oldZoom: Float,
    newZoom: Float,
    anchor: Offset?,
    paginatedRenderCache: SnapshotStateMap<Int, *>,
    renderedPageState: MutableState<DesktopPdfPageRender?>,
    renderedPageIndexState: MutableState<Int?>,
    renderedPageScaleState: MutableState<Float?>,
    renderJobState: MutableState<Job?>
): String {
    // Pages are logged one-based, so index 0 prints as page=1.
    val page = activePageIndex + 1
    val old = oldZoom.formatLogFloat()
    val next = newZoom.formatLogFloat()
    val anchorLabel = anchor.formatLogOffset()
    // A render only counts when its stored index matches the active page, so a leftover render of
    // another page logs false.
    val hasRender = renderedPageState.value != null && renderedPageIndexState.value == activePageIndex
    val renderScale = renderedPageScaleState.value?.formatLogFloat() ?: "none"
    // A missing render job logs as inactive.
    val active = renderJobState.value?.isActive ?: false
    // Cache keys are zero-based page indices, sorted and then shifted to one-based page numbers;
    // keys {2, 0} log as [1, 3].
    val cacheKeys = paginatedRenderCache.keys.sorted().map { it + 1 }
    return "preview mode=$activeDisplayMode page=$page old=$old new=$next anchor=$anchorLabel hasRender=$hasRender renderScale=$renderScale renderJobActive=$active cacheKeys=$cacheKeys"
}

private fun formatPreviewZoomUpdate(
    settleSequence: Int,
    activeDisplayMode: PdfDisplayMode,
    activePageIndex: Int,
    previewPageIndex: Int,
    oldZoom: Float,
    activeScale: Float,
    baseZoom: Float,
    newZoom: Float,
    anchor: Offset?,
    existingPreview: DesktopPdfZoomPreview?,
    previewPageRootOffset: Offset?,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    verticalListState: LazyListState,
    pdfZoomViewportRootOffsetState: MutableState<Offset>,
    renderedPageIndexState: MutableState<Int?>,
    renderedPageScaleState: MutableState<Float?>
): String {
    val page = activePageIndex + 1
    val previewPage = previewPageIndex + 1
    // renderPage is shifted to one-based the same way, and a null index or scale logs "none". list
    // is logged as firstVisibleItemIndex:firstVisibleItemScrollOffset.
    return "preview_update seq=$settleSequence mode=$activeDisplayMode page=$page previewPage=$previewPage oldEvent=${oldZoom.formatLogFloat()} activeScale=${activeScale.formatLogFloat()} base=${baseZoom.formatLogFloat()} new=${newZoom.formatLogFloat()} anchor=${anchor.formatLogOffset()} existing=${existingPreview != null} viewport=${pdfZoomViewportRootOffsetState.value.formatLogOffset()} pageRoot=${previewPageRootOffset.formatLogOffset()} h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} list=${verticalListState.firstVisibleItemIndex}:${verticalListState.firstVisibleItemScrollOffset} renderPage=${renderedPageIndexState.value?.plus(1) ?: "none"} renderScale=${renderedPageScaleState.value?.formatLogFloat() ?: "none"}"
}

private fun cancelPendingPdfZoomPreview(
    zoomCommitJob: AtomicReference<Job?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
) {
    logPdfZoomSettle {
        "preview_cancel seq=${pdfZoomSettleSequenceValue(pdfZoomSettleSequence)} reason=explicit pending=${pdfZoomPreviewValue(pdfZoomPreview) != null}"
    }
    setPdfZoomPreview(pdfZoomPreview, null)
    // Clear the preview before cancelling the commit job. getAndSet(null) lets only one caller
    // take and cancel the job, even if another path reaches it at the same moment.
    zoomCommitJob.getAndSet(null)?.cancel()
}

private fun commitPendingPdfZoomPreviewForNavigation(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomSpec: PdfZoomSpec,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    displayMode: PdfDisplayMode,
    document: DesktopPdfDocument,
    pdfScope: CoroutineScope,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    targetPageIndex: Int,
) {
    // With no pending preview there is nothing to commit, so navigation goes ahead with the zoom
    // already in state.
    val pendingPreview = desktopPdfNavigationZoomSnapshot(
        pdfZoomPreviewValue(pdfZoomPreview),
        pageHorizontalScrollState.value,
        pageVerticalScrollState.value,
    ) ?: return
    // The preview zoom can be outside the spec range during a gesture. It is clamped before it
    // becomes the committed zoom.
    val committedZoom = zoomSpec.clamp(pendingPreview.zoom)
    logPdfZoomSettle {
        "preview_navigation_commit seq=${pdfZoomSettleSequenceValue(pdfZoomSettleSequence)} page=${pageIndex + 1} target=${targetPageIndex + 1} zoom=${formatLogFloat(committedZoom)} h=${pendingPreview.horizontalScroll} v=${pendingPreview.verticalScroll}"
    }
    // Both jobs are cancelled before the preview is cleared and the zoom is dispatched. Otherwise
    // a queued commit or anchor could still run against the old page after navigation.
    zoomCommitJob.getAndSet(null)?.cancel()
    zoomAnchorJob.getAndSet(null)?.cancel()
    setPdfZoomPreview(pdfZoomPreview, null)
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
        SharedPdfReaderAction.ZoomChanged(committedZoom),
    )
    // The restore sequence is bumped before the pending restore is stored. The new restore then
    // carries a fresh number, which sets it apart from any earlier one still pending.
    if (displayMode == PdfDisplayMode.PAGINATION) {
        // Paginated pages restore their scroll once the target page has been laid out.
        setPdfNavigationScrollRestoreSequence(
            pdfNavigationScrollRestoreSequence,
            pdfNavigationScrollRestoreSequenceValue(pdfNavigationScrollRestoreSequence) + 1,
        )
        // The target page is clamped to 0..pageCount-1, for example target 12 with 10 pages
        // becomes 9. An empty document gives the range 0..0.
        setPendingPdfNavigationScrollRestore(
            pendingPdfNavigationScrollRestore,
            DesktopPdfPendingPaginatedScrollRestore(
                pdfNavigationScrollRestoreSequenceValue(pdfNavigationScrollRestoreSequence),
                targetPageIndex.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0)),
                committedZoom,
                pendingPreview.horizontalScroll,
                pendingPreview.verticalScroll,
            ),
        )
    } else {
        // Outside pagination only the horizontal offset is restored here.
        pdfScope.launch {
            pageHorizontalScrollState.scrollTo(pendingPreview.horizontalScroll)
        }
    }
}

internal fun cachePaginatedRender(
    paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    currentPdfPageIndex: State<Int>,
    pdfZoomSettleSequence: MutableIntState,
    page: Int,
    renderScale: Float,
    render: DesktopPdfPageRender,
) {
    // The render is stored before eviction runs. A page more than two away from the current page
    // is dropped again at once.
    paginatedRenderCache[page] = DesktopPdfCachedPageRender(
        render,
        renderScale,
    )

    // Keep only renders for pages near the current page.
    val currentPage = readCurrentPdfPageIndex(currentPdfPageIndex)
    val pageRadius = 2
    // With current page 5 the window keeps keys 3..7, so at most five renders are cached. The keys
    // are copied into a list first, so the map is never changed while its keys are iterated.
    val recycledPages = paginatedRenderCache.keys.filter { it !in (currentPage - pageRadius)..(currentPage + pageRadius) }
    recycledPages.forEach { paginatedRenderCache.remove(it) }

    logPdfZoomPerf {
        "cache_put page=${page + 1} scale=${formatLogFloat(renderScale)} bitmap=${render.width}x${render.height} current=${currentPage + 1} keys=${paginatedRenderCache.keys.sorted().map { it + 1 }} evicted=${recycledPages.map { it + 1 }}"
    }
    logPdfZoomSettle {
        "cache_put seq=${pdfZoomSettleSequenceValue(pdfZoomSettleSequence)} page=${page + 1} scale=${formatLogFloat(renderScale)} bitmap=${render.width}x${render.height} current=${currentPage + 1} keys=${paginatedRenderCache.keys.sorted().map { it + 1 }} evicted=${recycledPages.map { it + 1 }}"
    }
}

/**
 * The State is read on each call, so the most recent callback is used rather than the one captured
 * when this was set up.
 */
private fun latestOnPageStateChangeValue(
    latestOnPageStateChange: State<(Int, Float, SharedPdfReaderViewport) -> Unit>,
): (Int, Float, SharedPdfReaderViewport) -> Unit = latestOnPageStateChange.value

/**
 * A pending preview zoom wins over the committed zoom, so a viewport saved mid-gesture keeps what
 * the user sees. The result is sanitized against the page count and the zoom spec.
 */
private fun pdfViewportSnapshot(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    verticalListState: LazyListState,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
): SharedPdfReaderViewport =
    SharedPdfReaderViewport(
        pdfStateValue(pdfState).pageIndex,
        pdfStateValue(pdfState).displayMode,
        pdfZoomPreviewValue(pdfZoomPreview)?.zoom ?: pdfStateValue(pdfState).zoom,
        pageHorizontalScrollState.value,
        pageVerticalScrollState.value,
        verticalListState.firstVisibleItemIndex,
        verticalListState.firstVisibleItemScrollOffset,
    ).sanitized(document.pageCount, zoomSpec)

/**
 * In continuous mode progress counts the current page as read: index 4 of 10 pages gives 50%.
 * coerceAtLeast(1) avoids dividing by zero when there are no pages.
 */
private fun pdfProgressPercentFor(
    displayMode: PdfDisplayMode,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pageIndex: Int,
): Float =
    if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.progressPercent(
            pageIndex,
            document.pageCount,
            pdfReaderSettingsValue(pdfReaderSettings),
        )
    } else {
        (pageIndex + 1).toFloat() / document.pageCount.coerceAtLeast(1) * 100f
    }

private fun latestPdfViewportValue(
    latestPdfViewport: MutableState<SharedPdfReaderViewport>,
): SharedPdfReaderViewport = latestPdfViewport.value

private fun setLatestPdfViewport(
    latestPdfViewport: MutableState<SharedPdfReaderViewport>,
    viewport: SharedPdfReaderViewport,
) {
    latestPdfViewport.value = viewport
}

internal fun persistPdfViewport(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    verticalListState: LazyListState,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    latestPdfViewport: MutableState<SharedPdfReaderViewport>,
    latestOnPageStateChange: State<(Int, Float, SharedPdfReaderViewport) -> Unit>,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<ReaderSettings>,
    viewport: SharedPdfReaderViewport = pdfViewportSnapshot(
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        verticalListState = verticalListState,
        document = document,
        zoomSpec = zoomSpec,
        pdfState = pdfState,
        pdfZoomPreview = pdfZoomPreview,
    ),
) {
    // The latest viewport is stored before the callback runs. Anything that reads it during the
    // callback then sees the same viewport.
    setLatestPdfViewport(latestPdfViewport, viewport)
    // Progress uses the sanitized viewport page index, not the raw state index.
    latestOnPageStateChangeValue(latestOnPageStateChange).invoke(
        viewport.pageIndex,
        pdfProgressPercentFor(
            displayMode = displayMode,
            document = document,
            pdfReaderSettings = pdfReaderSettings,
            pageIndex = viewport.pageIndex,
        ),
        viewport,
    )
}

private fun arePdfAnnotationsLoadedValue(
    arePdfAnnotationsLoaded: MutableState<Boolean>,
): Boolean = arePdfAnnotationsLoaded.value

private fun setArePdfAnnotationsLoaded(
    arePdfAnnotationsLoaded: MutableState<Boolean>,
    loaded: Boolean,
) {
    arePdfAnnotationsLoaded.value = loaded
}

private fun arePdfBookmarksLoadedValue(
    arePdfBookmarksLoaded: MutableState<Boolean>,
): Boolean = arePdfBookmarksLoaded.value

/**
 * Lets the user pick a target file, then writes a copy of the document there, with annotations
 * when mode is ANNOTATED. The write runs through runPdfFileAction on pdfScope.
 */
internal fun savePdfCopy(
    localPdfFile: File?,
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    isRichTextMode: MutableState<Boolean>,
    pdfScope: CoroutineScope,
    isPdfFileActionLoading: MutableState<Boolean>,
    pdfFileActionNotice: MutableState<DesktopPdfFileActionNotice?>,
    mode: SaveMode,
) {
    // A local file's name is preferred over the document title for the suggested filename.
    val sourceName = localPdfFile?.name ?: document.title
    // When no target file is chosen, nothing is started and no loading state or notice is set.
    val target = chooseDesktopSaveFile(
        desktopSuggestedPdfFilename(sourceName, mode == SaveMode.ANNOTATED),
        pdfString(stringResolver, "desktop_pdf_save_copy", "Save a copy"),
    ) ?: return
    runPdfFileAction(
        pdfScope,
        isPdfFileActionLoading,
        pdfFileActionNotice,
        stringResolver,
        pdfString(stringResolver, "desktop_pdf_saved", "PDF saved"),
    ) {
        // Runs before annotations and layouts are read below, so the export sees the state this
        // step leaves behind. Plain copies skip it entirely.
        if (mode == SaveMode.ANNOTATED) {
            preparePdfAnnotationExport(
                richTextController = richTextController,
                activeDraft = activeTextDraft,
                zoomSpec = zoomSpec,
                pdfDocument = document,
                documentHandleId = documentHandleId,
                state = pdfState,
                currentPageStroke = activeStroke,
                eraserPreview = eraserPosition,
                selectionStartIndex = selectionStartIndex,
                selectionEndIndex = selectionEndIndex,
                selectionStartHit = selectionStartHit,
                selectionEndHit = selectionEndHit,
                textSelection = textSelection,
                selectionMenuPosition = selectionMenuOffset,
                activeSelectionHandle = activeSelectionHandle,
                richTextMode = isRichTextMode,
            )
        }
        // Both values are read here, before switching to Dispatchers.IO, so savePdfCopy gets them
        // as they are at this point and never reads the MutableState from the IO thread.
        val annotations = pdfState.value.annotations
        val layouts = richTextController.pageLayouts
        withContext(Dispatchers.IO) {
            savePdfCopy(
                document = document,
                target = target,
                mode = mode,
                annotationSnapshot = annotations,
                richTextSnapshot = layouts,
            )
        }
        // The block ends with this message, which names the absolute path of the written file.
        pdfString(stringResolver, "desktop_saved_to_path_format", "Saved to %1\$s", target.absolutePath)
    }
}

/**
 * Starts a print job for the document through runPdfFileAction, labelled with the "Print" string.
 */
internal fun requestPrintAction(
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    pdfScope: CoroutineScope,
    isPdfFileActionLoading: MutableState<Boolean>,
    pdfFileActionNotice: MutableState<DesktopPdfFileActionNotice?>,
) {
    runPdfFileAction(
        pdfScope,
        isPdfFileActionLoading,
        pdfFileActionNotice,
        stringResolver,
        pdfString(stringResolver, "action_print", "Print"),
    ) {
        printDialogFinished(document, stringResolver)
    }
}

/**
 * Writes the document's text and images, reflowed as an HTML file, to a file the user chooses,
 * through runPdfFileAction.
 */
internal fun requestReflowAction(
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    pdfScope: CoroutineScope,
    isPdfFileActionLoading: MutableState<Boolean>,
    pdfFileActionNotice: MutableState<DesktopPdfFileActionNotice?>,
) {
    val title = pdfString(stringResolver, "desktop_pdf_reflow", "Reflowed HTML")
    val target = chooseDesktopSaveFile(desktopSuggestedPdfFilename(document.title, annotated = false).removeSuffix(".pdf") + ".html", title) ?: return
    runPdfFileAction(pdfScope, isPdfFileActionLoading, pdfFileActionNotice, stringResolver, title) {
        val written = withContext(Dispatchers.IO) { generatePdfReflowHtml(document, target) }
        if (!written) error(pdfString(stringResolver, "desktop_pdf_action_failed_desc", "The PDF action could not be completed."))
        pdfString(stringResolver, "desktop_saved_to_path_format", "Saved to %1\$s", target.absolutePath)
    }
}

// Compares two ARGB colors while ignoring their alpha channel.
private fun sameRgb(left: Int, right: Int): Boolean =
    (left and 0xFFFFFF) == (right and 0xFFFFFF)

internal fun updatePdfHighlighterPalette(
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    nextPalette: SharedPdfHighlighterPalette,
) {
    // The slot index comes from the old palette, before the change is published. It is -1 when the
    // selected color was not in that palette, so getOrNull below yields null.
    val selectedSlot = pdfHighlighterPalette.sanitized().colors.indexOfFirst { sameRgb(it, selectedColor) }
    val sanitizedPalette = nextPalette.sanitized()
    // The new palette is published before the color check, and the check compares against the same
    // sanitized palette that was published.
    onPdfHighlighterPaletteChange(sanitizedPalette)
    // If the active highlighter color left the palette, switch to the color now in its slot.
    if (isDesktopHighlighter(selectedTool) && sanitizedPalette.colors.none { sameRgb(it, selectedColor) }) {
        // Keep the same slot position when it still exists, otherwise fall back to the first
        // color. Example: the selected color was in slot 2 and the new palette has 2 colors, so
        // the first color is used.
        val slotColor = sanitizedPalette.colors.getOrNull(selectedSlot)
            ?: sanitizedPalette.colors.firstOrNull()
        // With an empty palette no color is dispatched and the old selection stays.
        if (slotColor != null) {
            dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.ColorSelected(slotColor))
        }
    }
}

/**
 * The speaker id is read from the sanitized settings, so the summary uses the same cleaned value
 * as the rest of the reader.
 */
internal fun currentPdfTtsCacheSummary(
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    document: DesktopPdfDocument,
    aiByokSettings: ReaderAiByokSettings,
): ReaderTtsCacheSummary =
    ttsAdapter.cacheSummary(
        bookTitle = document.title,
        speakerId = aiByokSettings.sanitized().ttsSpeakerId,
    )

/**
 * These small factories turn a MutableState into a setter callback that can be passed to loaders.
 */
private fun onAnnotationsLoadedChange(
    arePdfAnnotationsLoaded: MutableState<Boolean>,
): (Boolean) -> Unit = { arePdfAnnotationsLoaded.value = it }

/**
 * Wraps loaded annotations in an AnnotationsLoaded action so they reach pdfState through
 * dispatchPdf, not by direct assignment.
 */
private fun annotationsLoadedAction(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
): (List<SharedPdfAnnotation>) -> Unit = { loadedAnnotations ->
    dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.AnnotationsLoaded(loadedAnnotations))
}

private fun onRichTextLoadedChange(
    isRichTextLoaded: MutableState<Boolean>,
): (Boolean) -> Unit = { isRichTextLoaded.value = it }

private fun onBookmarksLoadedChange(
    arePdfBookmarksLoaded: MutableState<Boolean>,
): (Boolean) -> Unit = { arePdfBookmarksLoaded.value = it }

/**
 * Wraps loaded bookmarks in a BookmarksLoaded action so they reach pdfState through dispatchPdf.
 */
private fun bookmarksLoadedAction(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
): (List<SharedPdfBookmark>) -> Unit = { loadedBookmarks ->
    dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.BookmarksLoaded(loadedBookmarks))
}

internal fun onIndexedSearchPageCountChange(
    indexedSearchPageCount: MutableState<Int>,
): (Int) -> Unit = { indexedSearchPageCount.value = it }

private fun onSearchIndexingChange(
    isSearchIndexing: MutableState<Boolean>,
): (Boolean) -> Unit = { isSearchIndexing.value = it }

private fun onSearchResultsChange(
    searchResults: MutableState<List<SharedPdfSearchResult>>,
): (List<SharedPdfSearchResult>) -> Unit = { searchResults.value = it }

internal fun goToPage(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    target: Int,
    scrollVertical: Boolean = true,
    recordJump: Boolean = false,
    saveRichTextBeforePageChange: Boolean = true,
    commitPendingZoomPreview: Boolean = true
) {
    // coerceIn throws when the upper bound is below the lower one, so an empty document falls back
    // to 0 as the bound. With 10 pages, a target of 12 becomes 9 and a target of -3 becomes 0.
    val boundedTarget = target.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0))
    // In pagination the target is normalized by PdfSpreadLayout against the current reader
    // settings.
    val clampedTarget = if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.normalizePageIndex(boundedTarget, document.pageCount, pdfReaderSettings.value)
    } else {
        boundedTarget
    }
    // Read before dispatchPdf changes the state, so the change check and the jump record both see
    // the page being left.
    val currentPage = pdfState.value.pageIndex
    // In pagination, picking the other page of the current spread still counts as a page change.
    val selectingDifferentPageInSpread = displayMode == PdfDisplayMode.PAGINATION &&
        boundedTarget != currentPage
    SharedPdfRichTextLog.d(
        "desktop.goToPage target=$target clamped=$clampedTarget current=$currentPage" +
            " richMode=${isRichTextMode.value} scrollVertical=$scrollVertical recordJump=$recordJump" +
            " saveRich=$saveRichTextBeforePageChange activePage=${richTextController.activePageIndex}"
    )
    if (clampedTarget != currentPage || selectingDifferentPageInSpread) {
        // The open text draft is committed while pdfState still points at the old page, before
        // anything else moves.
        commitActiveTextDraft(
            activeTextDraft, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
            selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
            selectionMenuOffset, activeSelectionHandle
        )
        if (isRichTextMode.value && saveRichTextBeforePageChange) {
            SharedPdfRichTextLog.d(
                "desktop.goToPage savingRichTextBeforePageChange from=$currentPage to=$clampedTarget"
            )
            // The save is launched and not awaited, so navigation goes ahead while it runs. It
            // only happens in rich-text mode when the caller allows it.
            pdfScope.launch {
                richTextController.saveImmediate()
            }
        }
    }
    if (recordJump) {
        jumpHistory.value = jumpHistory.value.record(currentPage, clampedTarget, document.pageCount)
    }
    if (commitPendingZoomPreview) {
        // Any pending zoom preview is committed toward the new target before the page change is
        // dispatched.
        commitPendingPdfZoomPreviewForNavigation(
            pageHorizontalScrollState, pageVerticalScrollState, zoomSpec, zoomCommitJob, zoomAnchorJob,
            displayMode, document, pdfScope, pdfZoomPreview, pageIndex, pdfZoomSettleSequence,
            documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
            pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, clampedTarget
        )
    }
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, SharedPdfReaderAction.GoToPage(clampedTarget)
    )
    // Only vertical-scroll mode has a list to move. scrollToItem suspends, so it is launched on
    // pdfScope.
    if (scrollVertical && displayMode == PdfDisplayMode.VERTICAL_SCROLL) {
        pdfScope.launch {
            verticalListState.scrollToItem(clampedTarget)
        }
    }
}

internal fun updatePdfPageScrub(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pageScrubStartPage: MutableState<Int?>,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pageScrubPreview: MutableState<Int?>,
    value: Float
) {
    // Remember where the scrub started so the jump can be recorded when it finishes.
    if (pageScrubStartPage.value == null) {
        pageScrubStartPage.value = pdfState.value.pageIndex
    }
    // This only sets the preview. The page does not change until finishPdfPageScrub.
    val targetPage = desktopPdfPageScrubTarget(value, document.pageCount, displayMode, pdfReaderSettings.value)
    pageScrubPreview.value = targetPage
}

internal fun finishPdfPageScrub(
    document: DesktopPdfDocument,
    pageScrubStartPage: MutableState<Int?>,
    pageScrubPreview: MutableState<Int?>,
    pdfState: MutableState<SharedPdfReaderState>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState
) {
    // Captured before the scrub state is cleared below.
    val startPage = pageScrubStartPage.value
    // The commit target is worked out from the preview, the current page and the page count. The
    // preview may be null if no update happened.
    val targetPage = desktopPdfPageScrubCommitTarget(
        pageScrubPreview.value,
        pdfState.value.pageIndex,
        document.pageCount
    )
    // Cleared before navigating, so the next update begins a new scrub with a fresh start page.
    pageScrubStartPage.value = null
    pageScrubPreview.value = null
    if (startPage != null) {
        // The scrub's jump is recorded here, from the page where the scrub began. goToPage below
        // keeps recordJump false, so the move is not recorded a second time from the
        // already-updated current page.
        jumpHistory.value = jumpHistory.value.record(startPage, targetPage, document.pageCount)
    }
    goToPage(
        document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode,
        activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob,
        zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore, verticalListState, targetPage
    )
}

private fun previousPdfPageTarget(
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>
): Int =
    if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.previousPageIndex(pageIndex, document.pageCount, pdfReaderSettings.value)
    } else {
        // In non-paginated mode this can be -1 on the first page. It is not clamped here.
        pageIndex - 1
    }

private fun nextPdfPageTarget(
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>
): Int =
    if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.nextPageIndex(pageIndex, document.pageCount, pdfReaderSettings.value)
    } else {
        // This can equal pageCount on the last page. It is not clamped here.
        pageIndex + 1
    }

internal fun goBackInJumpHistory(
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState
) {
    // With no back entry, nothing changes.
    val backPage = jumpHistory.value.backPage ?: return
    // History is stepped back before navigating. goToPage runs with recordJump left false, so
    // going back does not push a fresh entry that would undo the step.
    jumpHistory.value = jumpHistory.value.stepBack()
    goToPage(
        document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode,
        activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob,
        zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore, verticalListState, backPage
    )
}

internal fun goForwardInJumpHistory(
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState
) {
    // Returns without changing history when there is no forward page. History is stepped before
    // goToPage runs. Unlike link activation, no recordJump argument is passed here.
    val targetPage = jumpHistory.value.forwardPage ?: return
    jumpHistory.value = jumpHistory.value.stepForward()
    goToPage(
        document, displayMode, richTextController, pdfScope,
        pdfReaderSettings, pdfState, isRichTextMode, activeTextDraft,
        zoomSpec, documentHandleId, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit,
        selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, jumpHistory, pageHorizontalScrollState,
        pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex,
        pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore, verticalListState, targetPage
    )
}

internal fun activatePdfLink(
    pageIndex: Int,
    document: DesktopPdfDocument,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    featurePolicy: SharedFeaturePolicy,
    externalLinkDialogUrl: MutableState<String?>,
    target: DesktopPdfLinkTarget
) {
    // Only a destination inside 0 until pageCount is treated as internal. A missing or
    // out-of-range destination falls through to the URI branch, so an internal target always wins
    // over a URI on the same link.
    target.destPageIndex?.takeIf { it in 0 until document.pageCount }?.let { targetPage ->
        logPdfLink("activate_internal fromPage=${pageIndex + 1} targetPage=${targetPage + 1}")
        clearPdfInteractionState(
            activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
            activeSelectionHandle
        )
        // Internal link jumps are recorded so they can be undone with jump back.
        goToPage(
            document, displayMode, richTextController, pdfScope,
            pdfReaderSettings, pdfState, isRichTextMode,
            activeTextDraft, zoomSpec, documentHandleId, activeStroke,
            eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection,
            selectionMenuOffset, activeSelectionHandle, jumpHistory,
            pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob,
            pdfZoomPreview, pageIndex, pdfZoomSettleSequence,
            pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore,
            verticalListState, targetPage, recordJump = true
        )
        return
    }
    // A null or blank URI skips this branch and reaches the ignored-link log below.
    target.uri?.takeIf { it.isNotBlank() }?.let { rawUrl ->
        val url = normalizedExternalUrl(rawUrl)
        logPdfLink("activate_external fromPage=${pageIndex + 1} url=\"${logPreview(url)}\"")
        // Interaction state is cleared even when the policy blocks external lookup, so clicking a
        // blocked link still drops any selection or stroke in progress.
        clearPdfInteractionState(
            activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
            selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
            activeSelectionHandle
        )
        // The URL is only handed to the dialog state here; nothing opens it at this point.
        if (featurePolicy.externalLookup) {
            externalLinkDialogUrl.value = url
        }
        return
    }
    logPdfLink(
        "activate_ignored fromPage=${pageIndex + 1} dest=${target.destPageIndex} uri=\"${logPreview(target.uri.orEmpty())}\""
    )
}

private fun toggleBookmark(
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    targetPage: Int
) {
    // Clamps to a valid page. With pageCount 10, a targetPage of 12 becomes 9. With pageCount 0,
    // the upper bound is coerced to 0, so the page is 0.
    val page = targetPage.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0))
    // The bookmark label is one-based, so page 9 is stored as "Page 10".
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke,
        eraserPosition, selectionStartIndex, selectionEndIndex,
        selectionStartHit, selectionEndHit, textSelection,
        selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.BookmarkToggled(page, "Page ${page + 1}", System.currentTimeMillis())
    )
}

internal fun copySelection(clipboardManager: ClipboardManager, selection: DesktopPdfTextSelection) {
    // Blank selected text leaves the clipboard unchanged.
    selection.text.takeIf { it.isNotBlank() }?.let {
        clipboardManager.setText(AnnotatedString(it))
    }
}

internal fun highlightSelection(
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pageIndex: Int,
    selection: DesktopPdfTextSelection,
    canvasSize: IntSize,
    colorArgb: Int = SharedPdfAnnotationDefaults.configFor(PdfInkTool.HIGHLIGHTER).colorArgb
) {
    // The same timestamp is used as the annotation id suffix and as createdAt.
    val now = System.currentTimeMillis()
    // Prefer freshly measured text rects merged per line; fall back to the selection's own line bounds.
    val highlightBounds = mergePdfBoundsByLine(
        DesktopPdfium.textRectsForRange(
            document,
            pageIndex,
            selection.startIndex,
            selection.endIndex,
            canvasSize.width,
            canvasSize.height
        )
            .map { it.toPdfPageBounds() }
            .filter { it.right > it.left && it.bottom > it.top }
    ).ifEmpty { selection.lineBounds }
    logPdfSelection(
        "highlight_create page=${pageIndex + 1} range=${selection.startIndex}..${selection.endIndex} " +
            "chars=${selection.text.length} lines=${highlightBounds.size} text=\"${logPreview(selection.text)}\""
    )
    logPdfSelection(
        "highlight_store page=${pageIndex + 1} range=${selection.startIndex}..${selection.endIndex} mode=dynamic_range"
    )
    highlightBounds.forEachIndexed { index, bounds ->
        logPdfSelection(
            "highlight_bound page=${pageIndex + 1} index=$index left=${formatLogFloat(bounds.left)} " +
                "top=${formatLogFloat(bounds.top)} right=${formatLogFloat(bounds.right)} " +
                "bottom=${formatLogFloat(bounds.bottom)}"
        )
    }
    // rect is the first merged line, or null when both the measured and the fallback bounds are
    // empty.
    val annotation = SharedPdfAnnotation(
        id = "highlight_$now",
        pageIndex = pageIndex,
        kind = PdfAnnotationKind.HIGHLIGHT,
        tool = PdfInkTool.HIGHLIGHTER,
        rect = highlightBounds.firstOrNull(),
        bounds = highlightBounds,
        text = selection.text,
        colorArgb = SharedPdfHighlighterPalette(listOf(colorArgb)).sanitized().colors.first(),
        sourceStartIndex = selection.startIndex,
        sourceEndIndex = selection.endIndex,
        createdAt = now
    )
    // The highlight is added to the state before the selection is cleared, because the selection's
    // range and text are read above.
    pdfState.value = withDesktopPdfTextSelectionHighlightAdded(pdfState.value, annotation, zoomSpec)
    clearPdfInteractionState(
        activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle
    )
}

internal fun clearSelection(
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>
) {
    // Resets only selection state; active stroke and eraser position are left as they are.
    textSelection.value = null
    selectionStartIndex.value = null
    selectionEndIndex.value = null
    selectionStartHit.value = null
    selectionEndHit.value = null
    selectionMenuOffset.value = null
    activeSelectionHandle.value = null
}

internal fun openPdfExternalLookup(
    featurePolicy: SharedFeaturePolicy,
    action: ReaderExternalLookupAction,
    text: String
) {
    // Does nothing when the policy disables external lookup.
    if (!featurePolicy.externalLookup) return
    val normalizedText = text.trim()
    // Text is trimmed before the blank check, so whitespace-only input opens nothing.
    if (normalizedText.isBlank()) return
    // The lookup text is capped at 1800 characters before the URL is built. A 2000-character
    // selection sends only its first 1800 characters.
    openExternalUrl(externalLookupUrl(action, normalizedText.take(1800)))
}

private fun currentPdfPageText(
    document: DesktopPdfDocument,
    pageIndex: Int,
    maxChars: Int = 8000
): String {
    // Any failure while reading page text yields an empty string. The text is trimmed before
    // truncation, so leading whitespace does not count against maxChars.
    return runCatching {
        document.textPageData(pageIndex).text.trim().take(maxChars)
    }.getOrDefault("")
}

private fun pdfTtsChunksForPages(
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    pageIndices: Iterable<Int>,
): List<ReaderTtsChunk> =
    buildList {
        pageIndices.forEach { targetPage ->
            if (targetPage !in 0 until document.pageCount) return@forEach
            // If a page's text cannot be read, it counts as empty instead of failing the whole
            // list.
            val pageText = runCatching { document.textPageData(targetPage).text }.getOrDefault("")
            ReaderTtsPlanner.chunksForText(
                text = pageText,
                pageIndex = targetPage,
                segmentIndex = 0,
                title = pdfString(stringResolver, "pdf_page_short", "Page %1\$d", targetPage + 1),
            ).forEach { chunk ->
                // Re-number so chunk indices run on across all pages.
                add(chunk.copy(index = size))
            }
        }
    }

internal fun pdfTtsChunksForScope(
    pageIndex: Int,
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    readScope: ReaderTtsReadScope,
    startPageIndex: Int = pageIndex,
): List<ReaderTtsChunk> =
    when (readScope) {
        ReaderTtsReadScope.PAGE -> pdfTtsChunksForPages(document, stringResolver, listOf(startPageIndex))
        // CHAPTER is read the same as BOOK, from the start page to the end of the document. For
        // example, with 10 pages and start page 3, pages 3 to 9 are read.
        ReaderTtsReadScope.CHAPTER,
        ReaderTtsReadScope.BOOK -> pdfTtsChunksForPages(document, stringResolver, startPageIndex until document.pageCount)
    }

internal fun pdfCloudTtsStoppedState(
    cloudTtsControlsAvailable: Boolean,
    aiByokSettings: ReaderAiByokSettings,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    document: DesktopPdfDocument,
    statusMessage: String? = null,
    errorMessage: String? = null,
): ReaderCloudTtsState =
    ReaderCloudTtsState(
        isAvailable = cloudTtsControlsAvailable && aiByokSettings.sanitized().isCloudTtsAvailable(),
        statusMessage = statusMessage,
        errorMessage = errorMessage,
        cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings),
    )

/**
 * Cached summaries are keyed by this value, which falls back from path to title to handle id.
 * Changing it means earlier cached summaries are no longer found.
 */
private fun pdfHubBookKey(document: DesktopPdfDocument): String =
    document.path.trim().ifBlank { document.title.trim().ifBlank { document.handleId.toString() } }

private fun pdfHubBookTitle(document: DesktopPdfDocument): String =
    document.title.trim().ifBlank { document.path.substringAfterLast('\\').substringAfterLast('/').trim().ifBlank { "PDF" } }

internal fun clearPdfHubSummary(
    pdfHubSummaryResult: MutableState<SummarizationResult?>,
    isPdfHubSummaryLoading: MutableState<Boolean>,
) {
    // A summary job that is already running still writes its result when it finishes.
    pdfHubSummaryResult.value = null
    isPdfHubSummaryLoading.value = false
}

internal fun generatePdfHubSummary(
    pageIndex: Int,
    summaryCacheStore: DesktopSummaryCacheStore,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    pdfScope: CoroutineScope,
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    pdfHubSummaryResult: MutableState<SummarizationResult?>,
    isPdfHubSummaryLoading: MutableState<Boolean>,
    aiAdapter: AiAdapter,
    onPaidFeatureError: (String?) -> Unit,
    force: Boolean,
) {
    val pageText = currentPdfPageText(document, pageIndex, 16_000)
    val summaryBookKey = pdfHubBookKey(document)
    val summaryPageTitle = pdfString(stringResolver, "pdf_page_short", "Page %1\$d", pageIndex + 1)
    if (pageText.isBlank()) {
        pdfHubSummaryResult.value =
            SummarizationResult(
                summary = null,
                error = pdfString(stringResolver, "desktop_no_text_to_summarize", "There is no text to summarize."),
            )
        return
    }
    // With force set, the cache is not read, but the new summary still overwrites the cached one.
    if (!force) {
        summaryCacheStore.getSummary(summaryBookKey, pageIndex)?.let { cachedSummary ->
            pdfHubSummaryResult.value = SummarizationResult(summary = cachedSummary, fromCache = true)
            return
        }
    }
    // When the entitlement callback handles the request, the loading state and the earlier result
    // are left unchanged.
    if (onReaderAiEntitlementRequired(ReaderAiFeature.SUMMARIZE, pageText)) {
        return
    }
    isPdfHubSummaryLoading.value = true
    pdfHubSummaryResult.value = null
    pdfScope.launch {
        var streamedSummary = ""
        var streamedCost: Double? = null
        var streamedFreeRemaining: Int? = null
        fun updateStreamingSummary(error: String? = null) {
            pdfHubSummaryResult.value =
                SummarizationResult(
                    summary = streamedSummary.takeIf { it.isNotBlank() },
                    error = error,
                    cost = streamedCost,
                    freeRequestsRemaining = streamedFreeRemaining,
                )
        }
        val result =
            aiAdapter.summarizeStreaming(
                text = pageText,
                onMetadata = { cost, freeRemaining ->
                    cost?.let { streamedCost = it }
                    freeRemaining?.let { streamedFreeRemaining = it }
                    updateStreamingSummary()
                },
                onChunk = { text ->
                    streamedSummary += text
                    updateStreamingSummary()
                },
            )
        // Prefer the final summary; fall back to what was streamed.
        val finalSummary = result.summary?.takeIf { it.isNotBlank() } ?: streamedSummary.takeIf { it.isNotBlank() }
        // Only a non-blank summary is cached, so errors are never stored.
        finalSummary?.let { summary ->
            summaryCacheStore.saveSummary(
                bookKey = summaryBookKey,
                pageIndex = pageIndex,
                chapterTitle = summaryPageTitle,
                summary = summary,
            )
        }
        // The final state keeps the error, cost and free count from result and replaces only the
        // summary.
        pdfHubSummaryResult.value = result.copy(summary = finalSummary)
        isPdfHubSummaryLoading.value = false
        onPaidFeatureError(result.error)
    }
}

/**
 * A result shows only while requestId is still the latest request and has not been dismissed, so
 * late replies to older requests are dropped.
 */
private fun MutableState<Long>.isPdfAiResultVisible(
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    requestId: Long,
): Boolean =
    value == requestId && dismissedPdfAiResultRequestId.value != requestId

private fun MutableState<ReaderExtrasState>.updatePdfAiResult(
    pdfAiResultRequestId: MutableState<Long>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    requestId: Long,
    aiResult: ReaderAiResultState,
) {
    if (pdfAiResultRequestId.isPdfAiResultVisible(dismissedPdfAiResultRequestId, requestId)) {
        value = value.copy(aiResult = aiResult)
    }
}

private fun pdfCloudTtsUnavailableMessage(stringResolver: SharedStringResolver): String =
    pdfString(stringResolver, "desktop_cloud_tts_signed_in_credits_required_desc", "Cloud TTS needs a signed-in account with credits. Pro and credits can only be purchased from the Android app.")

internal fun pdfReadScopeLabel(stringResolver: SharedStringResolver, readScope: ReaderTtsReadScope): String =
    when (readScope) {
        ReaderTtsReadScope.PAGE -> pdfString(stringResolver, "desktop_page", "Page")
        ReaderTtsReadScope.CHAPTER -> pdfString(stringResolver, "chapter", "Chapter")
        ReaderTtsReadScope.BOOK -> pdfString(stringResolver, "desktop_from_here", "From here")
    }

// Applies the transform only while the given session is still the current one.
internal fun updatePdfTtsSession(
    ttsSessionId: Long,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    transform: (ReaderExtrasState) -> ReaderExtrasState,
) {
    // A late update from an older session would otherwise overwrite the state of a newer one.
    if (pdfExtrasState.value.cloudTts.progress.sessionId == ttsSessionId) {
        pdfExtrasState.value = transform(pdfExtrasState.value)
    }
}

internal fun stopPdfCloudTts(
    pdfScope: CoroutineScope,
    pdfTtsJob: MutableState<Job?>,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    cloudTtsControlsAvailable: Boolean,
    aiByokSettings: ReaderAiByokSettings,
    document: DesktopPdfDocument,
) {
    logDesktopTts("pdf_stop_requested")
    // Cancel the running job before the stop coroutine starts, so it cannot keep reading or write
    // progress after the stop. Clearing the reference means a second stop finds no job to cancel.
    pdfTtsJob.value?.cancel()
    pdfTtsJob.value = null
    pdfScope.launch {
        ttsAdapter.stop()
        // The stopped state is written only after adapter.stop() returns, so "Stopped" appears
        // once playback has halted.
        pdfExtrasState.value =
            pdfExtrasState.value.copy(
                cloudTts =
                    pdfCloudTtsStoppedState(
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        aiByokSettings = aiByokSettings,
                        ttsAdapter = ttsAdapter,
                        document = document,
                        statusMessage = "Stopped",
                    ),
            )
    }
}

internal fun pauseResumePdfCloudTts(
    pdfScope: CoroutineScope,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
) {
    val current = pdfExtrasState.value.cloudTts
    // Paused is checked before playing. When neither flag is set, the toggle does nothing.
    if (current.isPaused) {
        pdfScope.launch {
            ttsAdapter.resume()
            // State is read again inside the coroutine rather than taken from current, so changes
            // made while resume ran are kept. With no position label, the status falls back to
            // "Reading".
            pdfExtrasState.value =
                pdfExtrasState.value.copy(
                    cloudTts =
                        pdfExtrasState.value.cloudTts.copy(
                            isPlaying = true,
                            isPaused = false,
                            statusLabel = pdfExtrasState.value.cloudTts.progress.currentPositionLabel ?: "Reading",
                        ),
                )
        }
    } else if (current.isPlaying) {
        pdfScope.launch {
            ttsAdapter.pause()
            pdfExtrasState.value =
                pdfExtrasState.value.copy(
                    cloudTts =
                        pdfExtrasState.value.cloudTts.copy(
                            isPlaying = false,
                            isPaused = true,
                            statusLabel = "Paused",
                        ),
                )
        }
    }
}

internal fun clearPdfCloudTtsCache(
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    document: DesktopPdfDocument,
    aiByokSettings: ReaderAiByokSettings,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    stringResolver: SharedStringResolver,
) {
    // The cache is keyed by document title and sanitized speaker id, so only the current speaker's
    // audio is cleared.
    ttsAdapter.clearBookCacheForSpeaker(
        bookId = document.title,
        preferredSpeakerId = aiByokSettings.sanitized().ttsSpeakerId,
    )
    pdfExtrasState.value =
        pdfExtrasState.value.copy(
            cloudTts =
                pdfExtrasState.value.cloudTts.copy(
                    statusLabel = pdfString(stringResolver, "desktop_voice_cache_cleared", "Voice cache cleared"),
                    cacheSummary =
                        currentPdfTtsCacheSummary(
                            ttsAdapter = ttsAdapter,
                            document = document,
                            aiByokSettings = aiByokSettings,
                        ),
                ),
        )
}

// Cloud text-to-speech toggle and the annotation update, delete, open and select actions of the PDF reader.
internal fun togglePdfCloudTts(
    aiByokSettings: ReaderAiByokSettings,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    onCloudTtsEntitlementRequired: () -> Boolean,
    pageIndex: Int,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    document: DesktopPdfDocument,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    pdfScope: kotlinx.coroutines.CoroutineScope,
    pdfTtsJob: MutableState<kotlinx.coroutines.Job?>,
    cloudTtsControlsAvailable: Boolean,
    stringResolver: SharedStringResolver,
    pdfState: MutableState<SharedPdfReaderState>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    pageVerticalScrollState: androidx.compose.foundation.ScrollState,
    zoomCommitJob: AtomicReference<kotlinx.coroutines.Job?>,
    zoomAnchorJob: AtomicReference<kotlinx.coroutines.Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: androidx.compose.runtime.MutableIntState,
    pdfNavigationScrollRestoreSequence: androidx.compose.runtime.MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: androidx.compose.foundation.lazy.LazyListState,
    onPaidFeatureError: (String?) -> Unit,
    text: String
) {
    // The trimmed text is used for the blank check, the logged length and chunking. Surrounding
    // whitespace never reaches the planner.
    val normalizedToggleText = text.trim()
    // The sanitized settings feed only the log line. Stop, start and the cache summary all receive
    // the raw aiByokSettings.
    val settings = aiByokSettings.sanitized()
    // The log records only whether a Gemini key is present and a preview of the model name, never
    // the key string.
    logDesktopTts(
        "pdf_toggle textChars=${normalizedToggleText.length} isPlaying=${getPdfExtrasState(pdfExtrasState).cloudTts.isPlaying} isLoading=${getPdfExtrasState(pdfExtrasState).cloudTts.isLoading} keyPresent=${settings.geminiKey.isNotBlank()} ttsModel=\"${settings.ttsModel.desktopTtsPreview()}\" available=${ttsAdapter.isAvailable()}"
    )
    // Any active session (playing, loading or paused) makes this call a stop and nothing else,
    // even if the text passed in differs from what is being read. Starting new text needs a second
    // toggle. This check comes before the blank-text check, so stopping still works on a page with
    // no text.
    if (getPdfExtrasState(pdfExtrasState).cloudTts.isPlaying || getPdfExtrasState(pdfExtrasState).cloudTts.isLoading || getPdfExtrasState(pdfExtrasState).cloudTts.isPaused) {
        stopPdfCloudTts(pdfScope, pdfTtsJob, ttsAdapter, pdfExtrasState, cloudTtsControlsAvailable, aiByokSettings, document)
        return
    }
    if (normalizedToggleText.isBlank()) {
        logDesktopTts("pdf_toggle_ignored reason=blank_text")
        // This copies the current cloud TTS state, so play flags and other fields are kept and
        // only the error and cache summary change.
        setPdfExtrasState(
            pdfExtrasState,
            getPdfExtrasState(pdfExtrasState).copy(
                cloudTts = getPdfExtrasState(pdfExtrasState).cloudTts.copy(
                    errorMessage = pdfString(stringResolver, "desktop_no_text_on_page_to_read", "There is no text on this page to read."),
                    cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings)
                )
            )
        )
        return
    }
    if (!ttsAdapter.isAvailable()) {
        logDesktopTts("pdf_toggle_blocked reason=adapter_unavailable")
        onCloudTtsEntitlementRequired()
        // This swaps in a fresh ReaderCloudTtsState instead of copying, so every earlier cloud TTS
        // field except the error and cache summary is reset. The Boolean returned by
        // onCloudTtsEntitlementRequired is not used.
        setPdfExtrasState(
            pdfExtrasState,
            getPdfExtrasState(pdfExtrasState).copy(
                cloudTts = ReaderCloudTtsState(
                    false,
                    errorMessage = pdfCloudTtsUnavailableMessage(stringResolver),
                    cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings)
                )
            )
        )
        return
    }
    // The whole page text is planned from offset 0. The label is 1-based, so pageIndex 0 is
    // labelled "Page 1". Replacements are looked up with the document path, so per-document rules
    // apply here.
    val selectionChunks = ReaderTtsPlanner.chunksForText(
        text = normalizedToggleText,
        pageIndex = pageIndex,
        startOffset = 0,
        sourceLabel = pdfString(stringResolver, "pdf_page_short", "Page %1\$d", pageIndex + 1)
    ).withTtsReplacements(ttsReplacementPreferences, document.path)
    // The text was not blank, but planning plus replacements can still yield no chunks, for
    // example when replacements remove everything. The same no-text message is shown.
    if (selectionChunks.isEmpty()) {
        setPdfExtrasState(
            pdfExtrasState,
            getPdfExtrasState(pdfExtrasState).copy(
                cloudTts = getPdfExtrasState(pdfExtrasState).cloudTts.copy(
                    errorMessage = pdfString(stringResolver, "desktop_no_text_on_page_to_read", "There is no text on this page to read."),
                    cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings)
                )
            )
        )
        return
    }
    // Read scope is PAGE because the chunks come from this page's text alone, not from a
    // selection.
    startPdfCloudTts(
        aiByokSettings = aiByokSettings,
        ttsAdapter = ttsAdapter,
        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
        pdfScope = pdfScope,
        pdfExtrasState = pdfExtrasState,
        pdfTtsJob = pdfTtsJob,
        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
        document = document,
        stringResolver = stringResolver,
        ttsReplacementPreferences = ttsReplacementPreferences,
        pdfState = pdfState,
        displayMode = displayMode,
        richTextController = richTextController,
        pdfReaderSettings = pdfReaderSettings,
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
        pdfZoomSettleSequence = pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
        verticalListState = verticalListState,
        pageIndex = pageIndex,
        readScope = ReaderTtsReadScope.PAGE,
        chunks = selectionChunks,
        onPaidFeatureError = onPaidFeatureError
    )
}

/**
 * The update goes through dispatchPdf rather than writing pdfState directly, so the shared reducer
 * and the stroke, eraser and text-selection states passed alongside are handled together.
 */
internal fun updateAnnotation(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    annotation: SharedPdfAnnotation
) {
    // All selection and stroke states are passed through so the dispatcher can reset or adjust
    // them along with the annotation change.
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
        SharedPdfReaderAction.AnnotationUpdated(annotation)
    )
}

/**
 * Deletion is by id only. The dispatcher decides what to do when no annotation has that id.
 */
private fun deleteAnnotation(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    annotationId: String
) {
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
        SharedPdfReaderAction.AnnotationDeleted(annotationId)
    )
}

/**
 * Jumps to an annotation without keeping it selected. Both the shared annotation selection and the
 * embedded annotation selection are cleared before navigating.
 */
internal fun goToAnnotation(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    selectedEmbeddedAnnotationId: MutableState<String?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: kotlinx.coroutines.CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    pageVerticalScrollState: androidx.compose.foundation.ScrollState,
    zoomCommitJob: AtomicReference<kotlinx.coroutines.Job?>,
    zoomAnchorJob: AtomicReference<kotlinx.coroutines.Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: androidx.compose.runtime.MutableIntState,
    pdfNavigationScrollRestoreSequence: androidx.compose.runtime.MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: androidx.compose.foundation.lazy.LazyListState,
    annotation: SharedPdfAnnotation
) {
    // Deselection is dispatched before goToPage, so the target page is not shown with a stale
    // selected annotation.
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
        SharedPdfReaderAction.AnnotationSelected(annotationId = null)
    )
    // The embedded annotation selection is held apart from pdfState, so clearing it needs this
    // separate step.
    setSelectedEmbeddedAnnotationId(selectedEmbeddedAnnotationId, null)
    // recordJump = true records the jump in jumpHistory, so back navigation returns to the
    // page the user came from.
    goToPage(
        target = annotation.pageIndex,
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
        recordJump = true
    )
}

/**
 * A null annotation only clears the selection and leaves the page as it is. A non-null one is
 * selected and then navigated to. Unlike goToAnnotation, this never touches the embedded
 * annotation selection.
 */
internal fun selectAnnotation(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: kotlinx.coroutines.CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    pageVerticalScrollState: androidx.compose.foundation.ScrollState,
    zoomCommitJob: AtomicReference<kotlinx.coroutines.Job?>,
    zoomAnchorJob: AtomicReference<kotlinx.coroutines.Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: androidx.compose.runtime.MutableIntState,
    pdfNavigationScrollRestoreSequence: androidx.compose.runtime.MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: androidx.compose.foundation.lazy.LazyListState,
    annotation: SharedPdfAnnotation?
) {
    // annotation?.id turns a null annotation into a deselect action, so one path handles both
    // select and clear.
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
        SharedPdfReaderAction.AnnotationSelected(annotationId = annotation?.id)
    )
    // Navigation happens only for a real annotation. The selection is dispatched first, so it is
    // already in pdfState when goToPage runs.
    annotation?.let {
        goToPage(
            target = it.pageIndex,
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
            recordJump = true
        )
    }
}

private fun goToEmbeddedAnnotation(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    selectedEmbeddedAnnotationId: MutableState<String?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    annotation: SharedPdfEmbeddedAnnotation,
) {
    // The shared annotation selection is cleared before navigating, so no annotation stays
    // selected after the jump.
    dispatchPdf(
        zoomSpec = zoomSpec,
        document = document,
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
        action = SharedPdfReaderAction.AnnotationSelected(null),
    )
    // The embedded selection id is also cleared, so the reader moves to the annotation's page
    // without leaving it selected.
    setSelectedEmbeddedAnnotationId(selectedEmbeddedAnnotationId, null)
    // Navigation goes through goToPage, the same path used for other jumps.
    // saveRichTextBeforePageChange is true here.
    goToPage(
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
        target = annotation.pageIndex,
        saveRichTextBeforePageChange = true,
    )
}

internal fun selectEmbeddedAnnotation(
    selectedEmbeddedAnnotationId: MutableState<String?>,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    annotation: SharedPdfEmbeddedAnnotation?,
) {
    // The id is set before navigating. Passing null clears the selection and skips the goToPage
    // call below.
    setSelectedEmbeddedAnnotationId(selectedEmbeddedAnnotationId, annotation?.id)
    annotation?.let {
        // Only a non-null annotation causes navigation, to its own page index rather than to
        // pageIndex.
        goToPage(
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
            target = it.pageIndex,
            saveRichTextBeforePageChange = true,
        )
    }
}

internal fun dismissSelectedTextHighlightSheet(
    zoomSpec: PdfZoomSpec,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfReaderFocusRestoreRequest: MutableIntState,
) {
    // Any in-progress stroke, eraser position or text selection is dropped before the sheet
    // closes.
    clearPdfInteractionState(
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
    )
    // The sheet is dismissed through the current state value combined with zoomSpec, not through a
    // dispatched action.
    setPdfState(pdfState, withDesktopPdfTextHighlightSheetDismissed(pdfStateValue(pdfState), zoomSpec))
    // Focus is requested back for the reader only after the sheet state has been updated.
    requestPdfReaderFocusRestore(pdfReaderFocusRestoreRequest)
}

internal fun deleteSelectedTextHighlight(
    zoomSpec: PdfZoomSpec,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfState: MutableState<SharedPdfReaderState>,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfReaderFocusRestoreRequest: MutableIntState,
    annotation: SharedPdfAnnotation,
) {
    // Interaction state is cleared first, the same as when the sheet is simply dismissed.
    clearPdfInteractionState(
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
    )
    // The sheet is dismissed before the deletion is dispatched. The sheet therefore never shows an
    // annotation that has already been removed.
    setPdfState(pdfState, withDesktopPdfTextHighlightSheetDismissed(pdfStateValue(pdfState), zoomSpec))
    // The deletion is addressed by annotation.id, so only that id is passed in the action.
    dispatchPdf(
        zoomSpec = zoomSpec,
        document = document,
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
        action = SharedPdfReaderAction.AnnotationDeleted(annotation.id),
    )
    // As with a plain dismissal, reader focus is requested last.
    requestPdfReaderFocusRestore(pdfReaderFocusRestoreRequest)
}

private fun goToSearchResult(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode?,
    pdfScope: CoroutineScope,
    searchResults: MutableState<List<SharedPdfSearchResult>>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfState: MutableState<SharedPdfReaderState>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    pdfReaderSettings: MutableState<ReaderSettings>,
    verticalListState: LazyListState,
    targetIndex: Int,
) {
    // With no results there is nothing to normalize or jump to. Returning here also keeps the
    // wrap-around below from indexing into an empty list, where lastIndex would be -1.
    if (getSearchResults(searchResults).isEmpty()) return
    // Wrap around: before the first result goes to the last, past the last goes to the first.
    val normalizedIndex = when {
        targetIndex < 0 -> getSearchResults(searchResults).lastIndex
        targetIndex > getSearchResults(searchResults).lastIndex -> 0
        else -> targetIndex
    }
    // The page comes from the wrapped index. With 5 results, targetIndex -1 reads result 4 and
    // targetIndex 5 reads result 0.
    val targetPage = getSearchResults(searchResults)[normalizedIndex].pageIndex
    // The jump is recorded from the current page to the result's page before any state changes, so
    // the entry holds the page the reader was on at the time.
    setJumpHistory(
        jumpHistory,
        getJumpHistory(jumpHistory).record(pdfStateValue(pdfState).pageIndex, targetPage, document.pageCount),
    )
    // The active text draft is committed only when the result is on another page. A result on the
    // current page leaves the draft open for further editing.
    if (targetPage != pdfStateValue(pdfState).pageIndex) {
        commitActiveTextDraft(
            activeTextDraft = activeTextDraft,
            zoomSpec = zoomSpec,
            document = document,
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
        )
    }
    // The shared state is told about the result first. The page change or scroll for the current
    // display mode is applied after it.
    dispatchPdf(
        zoomSpec = zoomSpec,
        document = document,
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
        action = SharedPdfReaderAction.GoToSearchResult(targetIndex, getSearchResults(searchResults)),
    )
    when (displayMode) {
        PdfDisplayMode.PAGINATION -> {
            // In pagination the target is normalized with the reader settings, so the requested
            // page may map to a different page index under the spread layout. That normalized
            // index is what gets compared with the current page.
            val normalizedTarget = PdfSpreadLayout.normalizePageIndex(targetPage, document.pageCount, pdfReaderSettingsValue(pdfReaderSettings))
            // GoToPage is sent only when the normalized page differs from the current one. This
            // avoids a second dispatch when the result is already on screen.
            if (normalizedTarget != pdfStateValue(pdfState).pageIndex) {
                dispatchPdf(
                    zoomSpec = zoomSpec,
                    document = document,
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
                    action = SharedPdfReaderAction.GoToPage(normalizedTarget),
                )
            }
        }

        PdfDisplayMode.VERTICAL_SCROLL -> {
            // scrollToItem suspends, so it runs in pdfScope. The lazy list is indexed by page
            // here, so the result's page is used directly as the item index.
            pdfScope.launch {
                verticalListState.scrollToItem(targetPage)
            }
        }

        // With no display mode, only the GoToSearchResult dispatch above takes effect.
        null -> Unit
    }
}

/**
 * Of the parameters, only pdfState and latestOnPageStateChange are read when the effect is
 * disposed.
 */
private fun DisposableEffectScope.onDisposePdfReader(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    verticalListState: LazyListState,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    latestPdfViewport: MutableState<SharedPdfReaderViewport?>,
    latestOnPageStateChange: State<((SharedPdfReaderState) -> Unit)?>,
    displayMode: PdfDisplayMode?,
    pdfReaderSettings: MutableState<ReaderSettings>,
): DisposableEffectResult = onDispose {
    // The final reader state is reported on dispose. The callback is read through State, so the
    // newest callback is used without restarting the effect. A null callback means nothing is
    // reported.
    latestOnPageStateChange.value?.invoke(pdfStateValue(pdfState))
}

/**
 * This returns the viewport currently stored in the pending-restore state, or null if none is set.
 */
private fun readPendingInitialViewport(
    pendingInitialViewportRestore: MutableState<SharedPdfReaderViewport?>,
): SharedPdfReaderViewport? = pendingInitialViewportRestore.value

private fun setPendingInitialViewport(
    pendingInitialViewportRestore: MutableState<SharedPdfReaderViewport?>,
    viewport: SharedPdfReaderViewport?,
) {
    // Writing null here clears any stored pending initial viewport.
    pendingInitialViewportRestore.value = viewport
}

/**
 * Pan mode is the inert baseline: any active editor is committed and all
 * interaction state is cleared before the mode changes.
 */
private fun selectPdfPanMode(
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
) {
    // Logged before any state changes, so richMode and page show the values in effect when pan was
    // chosen.
    SharedPdfRichTextLog.d(
        "desktop.tool.select tool=${PdfInkTool.NONE} richMode=${readIsRichTextMode(isRichTextMode)} " +
            "page=${pdfStateValue(pdfState).pageIndex}",
    )
    // Rich-text mode is left first, before the draft commit and the tool change, so nothing later
    // in this sequence runs with it still on.
    deactivateRichTextMode(richTextController, pdfScope, isRichTextMode, pdfState)
    // The open text draft is committed rather than discarded, so switching to pan keeps typed
    // text.
    commitActiveTextDraft(
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        document = document,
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
    )
    // Stroke, eraser and selection state are reset before any action is dispatched, so the
    // following dispatches never see leftover interaction from the previous tool.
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
    // Turned off only when currently on, so an already-off mode gets no redundant action.
    if (pdfStateValue(pdfState).isTextSelectionMode) {
        dispatchPdf(
            zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
            selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
            textSelection, selectionMenuOffset, activeSelectionHandle,
            SharedPdfReaderAction.TextSelectionModeChanged(false),
        )
    }
    // Dispatched last, after every other mode has been left and all state cleared, so the tool
    // change to NONE lands on a settled state.
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.ToolSelected(PdfInkTool.NONE),
    )
}

/**
 * Flips text selection mode relative to the caller's isTextSelectionMode, not a value read from
 * pdfState. Entering it closes rich-text mode and commits any draft first; leaving it clears
 * interaction state afterwards.
 */
private fun togglePdfTextSelectionMode(
    isTextSelectionMode: Boolean,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    isRichTextMode: MutableState<Boolean>,
    pdfState: MutableState<SharedPdfReaderState>,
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
) {
    val nextIsTextSelectionMode = !isTextSelectionMode
    // Only entering closes the editor and commits the draft; leaving skips this and leaves
    // rich-text mode as it is.
    if (nextIsTextSelectionMode) {
        deactivateRichTextMode(richTextController, pdfScope, isRichTextMode, pdfState)
        commitActiveTextDraft(
            activeTextDraft = activeTextDraft,
            zoomSpec = zoomSpec,
            document = document,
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
        )
    }
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.TextSelectionModeChanged(nextIsTextSelectionMode),
    )
    // Cleared after the dispatch and only on leaving, so selection indices, hits, handle and menu
    // offset are dropped once the mode is off; when entering they are kept.
    if (!nextIsTextSelectionMode) {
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
}

/**
 * Forwards the picked color unchanged as a ColorSelected action; no mode or tool is switched here.
 */
private fun onMarkupDockColorSelected(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    color: Int,
) {
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.ColorSelected(color),
    )
}

private fun onMarkupDockStrokeWidthChanged(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    width: Float,
) {
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.StrokeWidthChanged(width),
    )
}

/**
 * Clears annotations on the caller's pageIndex, which need not be the current page in pdfState.
 */
private fun onMarkupDockClearPage(
    pageIndex: Int,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) {
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.ClearPageAnnotations(pageIndex),
    )
}

/**
 * Updates only the local snap flag; unlike the other dock handlers, no reader action is
 * dispatched.
 */
private fun onMarkupDockHighlighterSnapChanged(
    isHighlighterSnapEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    setHighlighterSnapEnabled(isHighlighterSnapEnabled, enabled)
}

internal fun onMarkupDockHighlighterPaletteChanged(
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    colors: List<Int>,
) {
    // The palette is sanitized before the callback, so the callback never receives the raw colors
    // list.
    onPdfHighlighterPaletteChange(SharedPdfHighlighterPalette(colors).sanitized())
}

/**
 * The pen palette goes through the reader as a PenPaletteChanged action, while the highlighter
 * palette is handed to a callback instead.
 */
internal fun onMarkupDockPenPaletteChanged(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    colors: List<Int>,
) {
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
        SharedPdfReaderAction.PenPaletteChanged(colors),
    )
}

// Keyboard routing helpers: they decide which PDF key command, if any, an AWT key event maps to
// and hand it to the command runner, plus a few small forwarding callbacks.
private fun handlePdfReaderAwtKeyEvent(
    rightToLeftPdfPaginationActive: Boolean,
    isFullscreen: MutableState<Boolean>,
    selectedTool: PdfInkTool,
    selectedAnnotation: SharedPdfAnnotation?,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    isRichTextMode: MutableState<Boolean>,
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfState: MutableState<SharedPdfReaderState>,
    zoomSpec: PdfZoomSpec,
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
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    event: AwtKeyEvent,
): Boolean {
    // A null mapping returns false so the event is left unconsumed. The mapping receives the
    // fullscreen, text-editing and right-to-left flags, so the same key can yield a different
    // command, or none, depending on them.
    val command =
        event.desktopPdfKeyCommandOrNull(
            isFullscreen.value,
            isPdfTextEditingActive(selectedTool, selectedAnnotation, activeTextDraft, isRichTextMode),
            rightToLeftPdfPaginationActive,
        ) ?: return false

    // The runner's Boolean is returned as is, so whether a mapped key counts as handled is decided
    // by runPdfKeyCommand, not by the mapping alone.
    return runPdfKeyCommand(document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, command)
}

/**
 * Fullscreen entry point. With search active it handles only the fullscreen exit. Otherwise the
 * event takes the same path as handlePdfReaderAwtKeyEvent.
 */
private fun handlePdfReaderFullscreenAwtKeyEvent(
    isPdfSearchActive: Boolean,
    isFullscreen: MutableState<Boolean>,
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    rightToLeftPdfPaginationActive: Boolean,
    selectedTool: PdfInkTool,
    selectedAnnotation: SharedPdfAnnotation?,
    event: AwtKeyEvent,
): Boolean {
    if (isPdfSearchActive) {
        // Only a key press of Escape while fullscreen gets through here. Every other event returns
        // false, so no reader command runs while search is active and those keys stay unconsumed.
        // Typed and released events of the same Escape keystroke also return false, so fullscreen
        // is left once per press.
        if (event.id != AwtKeyEvent.KEY_PRESSED || !isFullscreen.value || event.keyCode != AwtKeyEvent.VK_ESCAPE) {
            return false
        }
        // The command is fixed to EXIT_FULLSCREEN rather than taken from
        // desktopPdfKeyCommandOrNull, since that mapping is skipped entirely while search is
        // active.
        return runPdfKeyCommand(document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, DesktopPdfKeyCommand.EXIT_FULLSCREEN)
    }

    // Without an active search, nothing here differs from the general reader mapping.
    return handlePdfReaderAwtKeyEvent(rightToLeftPdfPaginationActive, isFullscreen, selectedTool, selectedAnnotation, activeTextDraft, isRichTextMode, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event)
}

/**
 * Handles only Ctrl+F. Neither fullscreen nor text-editing state is checked here, so the shortcut
 * applies in every mode.
 */
private fun handlePdfReaderGlobalShortcutAwtKeyEvent(
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    isFullscreen: MutableState<Boolean>,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    event: AwtKeyEvent,
): Boolean {
    // Only KEY_PRESSED events with Ctrl held pass. The KEY_TYPED and KEY_RELEASED events of the
    // same keystroke return false, so SEARCH runs once per press, not once per event.
    // isControlDown does not exclude other modifiers, so Ctrl+Shift+F also matches.
    if (event.id != AwtKeyEvent.KEY_PRESSED || !event.isControlDown) return false
    // Any other Ctrl combination returns false and is left unconsumed.
    return when (event.keyCode) {
        AwtKeyEvent.VK_F -> runPdfKeyCommand(document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, DesktopPdfKeyCommand.SEARCH)
        else -> false
    }
}

/**
 * This lambda forwards its arguments unchanged, in the order of
 * handlePdfReaderGlobalShortcutAwtKeyEvent. Several types repeat: two MutableState<Boolean>, two
 * MutableState<Int?>, two MutableState<Offset?>, two MutableState<DesktopPdfCharHit?>, two
 * ScrollState, two AtomicReference<Job?> and two MutableIntState. Swapping same-typed entries
 * still compiles but hands, for example, the horizontal scroll state to the place expecting the
 * vertical one.
 */
private val pdfGlobalShortcutKeyHandler: (
    DesktopPdfDocument,
    (Boolean) -> Unit,
    MutableState<Boolean>,
    PdfDisplayMode,
    Int,
    MutableState<ReaderSettings>,
    SharedPdfRichTextController,
    CoroutineScope,
    MutableState<SharedPdfReaderState>,
    MutableState<Boolean>,
    MutableState<SharedPdfTextDraft?>,
    PdfZoomSpec,
    Long,
    MutableState<List<PdfPagePoint>>,
    MutableState<Offset?>,
    MutableState<Int?>,
    MutableState<Int?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfTextSelection?>,
    MutableState<Offset?>,
    MutableState<DesktopPdfSelectionHandle?>,
    MutableState<SharedPdfJumpHistory>,
    ScrollState,
    ScrollState,
    AtomicReference<Job?>,
    AtomicReference<Job?>,
    MutableState<DesktopPdfZoomPreview?>,
    MutableIntState,
    MutableIntState,
    MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    LazyListState,
    AwtKeyEvent,
) -> Boolean =
    { document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event ->
        handlePdfReaderGlobalShortcutAwtKeyEvent(document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event)
    }

/**
 * This order differs from the global shortcut handler's. The leading Boolean is
 * rightToLeftPdfPaginationActive, and activeTextDraft comes before isRichTextMode. Callers must
 * follow this list, not the other handlers'. The two MutableState<Boolean> entries, isFullscreen
 * second and isRichTextMode sixth, can be swapped without a compile error.
 */
private val pdfAwtKeyHandler: (
    Boolean,
    MutableState<Boolean>,
    PdfInkTool,
    SharedPdfAnnotation?,
    MutableState<SharedPdfTextDraft?>,
    MutableState<Boolean>,
    DesktopPdfDocument,
    (Boolean) -> Unit,
    PdfDisplayMode,
    Int,
    MutableState<ReaderSettings>,
    SharedPdfRichTextController,
    CoroutineScope,
    MutableState<SharedPdfReaderState>,
    PdfZoomSpec,
    Long,
    MutableState<List<PdfPagePoint>>,
    MutableState<Offset?>,
    MutableState<Int?>,
    MutableState<Int?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfTextSelection?>,
    MutableState<Offset?>,
    MutableState<DesktopPdfSelectionHandle?>,
    MutableState<SharedPdfJumpHistory>,
    ScrollState,
    ScrollState,
    AtomicReference<Job?>,
    AtomicReference<Job?>,
    MutableState<DesktopPdfZoomPreview?>,
    MutableIntState,
    MutableIntState,
    MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    LazyListState,
    AwtKeyEvent,
) -> Boolean =
    { rightToLeftPdfPaginationActive, isFullscreen, selectedTool, selectedAnnotation, activeTextDraft, isRichTextMode, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event ->
        handlePdfReaderAwtKeyEvent(rightToLeftPdfPaginationActive, isFullscreen, selectedTool, selectedAnnotation, activeTextDraft, isRichTextMode, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event)
    }

/**
 * There are two plain Booleans here. The first is isPdfSearchActive, and the one after
 * LazyListState is rightToLeftPdfPaginationActive. Swapping them compiles, but it changes which
 * keys are let through while searching.
 */
private val pdfFullscreenAwtKeyHandler: (
    Boolean,
    MutableState<Boolean>,
    DesktopPdfDocument,
    (Boolean) -> Unit,
    PdfDisplayMode,
    Int,
    MutableState<ReaderSettings>,
    SharedPdfRichTextController,
    CoroutineScope,
    MutableState<SharedPdfReaderState>,
    MutableState<Boolean>,
    MutableState<SharedPdfTextDraft?>,
    PdfZoomSpec,
    Long,
    MutableState<List<PdfPagePoint>>,
    MutableState<Offset?>,
    MutableState<Int?>,
    MutableState<Int?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfTextSelection?>,
    MutableState<Offset?>,
    MutableState<DesktopPdfSelectionHandle?>,
    MutableState<SharedPdfJumpHistory>,
    ScrollState,
    ScrollState,
    AtomicReference<Job?>,
    AtomicReference<Job?>,
    MutableState<DesktopPdfZoomPreview?>,
    MutableIntState,
    MutableIntState,
    MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    LazyListState,
    Boolean,
    PdfInkTool,
    SharedPdfAnnotation?,
    AwtKeyEvent,
) -> Boolean =
    { isPdfSearchActive, isFullscreen, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, rightToLeftPdfPaginationActive, selectedTool, selectedAnnotation, event ->
        handlePdfReaderFullscreenAwtKeyEvent(isPdfSearchActive, isFullscreen, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, rightToLeftPdfPaginationActive, selectedTool, selectedAnnotation, event)
    }

/**
 * The viewport is persisted before the returnToLibrary callback runs, so the save reads the
 * scroll, list and zoom state as the user left them. latestOnPageStateChange is passed as a State
 * rather than its value, and that callback may be null.
 */
private val pdfReturnToLibraryAction: (
    () -> Unit,
    ScrollState,
    ScrollState,
    LazyListState,
    DesktopPdfDocument,
    PdfZoomSpec,
    MutableState<SharedPdfReaderState>,
    MutableState<DesktopPdfZoomPreview?>,
    MutableState<SharedPdfReaderViewport>,
    State<(Int, Float, SharedPdfReaderViewport) -> Unit>,
    PdfDisplayMode,
    MutableState<ReaderSettings>,
) -> Unit =
    {
        returnToLibrary,
        pageHorizontalScrollState,
        pageVerticalScrollState,
        verticalListState,
        document,
        zoomSpec,
        pdfState,
        pdfZoomPreview,
        latestPdfViewport,
        latestOnPageStateChange,
        displayMode,
        pdfReaderSettings,
        ->
        persistPdfViewport(pageHorizontalScrollState, pageVerticalScrollState, verticalListState, document, zoomSpec, pdfState, pdfZoomPreview, latestPdfViewport, latestOnPageStateChange, displayMode, pdfReaderSettings)
        returnToLibrary()
    }

/**
 * All nine selection and stroke holders are MutableState<*>, so the compiler accepts them in any
 * order. The order here must match dispatchPdf's parameters exactly.
 */
private fun onPdfSearchChanged(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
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
    pdfState: MutableState<SharedPdfReaderState>,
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
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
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
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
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
        recordJump = true,
    )
}

/**
 * Only annotation.id reaches deleteAnnotation; no other field of the annotation is used.
 */
private fun onDeleteAnnotation(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    annotation: SharedPdfAnnotation,
) {
    deleteAnnotation(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle, annotation.id,
    )
}

// Navigation sidebar content: each callback forwards to the reader's page, highlight, bookmark and annotation handlers.
@Composable
private fun PdfReaderSidebar(document: DesktopPdfDocument, pageIndex: Int, sortedSidebarHighlights: List<SharedPdfAnnotation>, bookmarks: List<SharedPdfBookmark>, displayMode: PdfDisplayMode, pdfReaderSettings: MutableState<ReaderSettings>, pdfState: MutableState<SharedPdfReaderState>, isRichTextMode: MutableState<Boolean>, richTextController: SharedPdfRichTextController, activeTextDraft: MutableState<SharedPdfTextDraft?>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<List<PdfPagePoint>>, eraserPosition: MutableState<Offset?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<DesktopPdfCharHit?>, selectionEndHit: MutableState<DesktopPdfCharHit?>, textSelection: MutableState<DesktopPdfTextSelection?>, selectionMenuOffset: MutableState<Offset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pdfScope: CoroutineScope, jumpHistory: MutableState<SharedPdfJumpHistory>, pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, pdfZoomSettleSequence: MutableIntState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>, verticalListState: LazyListState, selectedEmbeddedAnnotationId: MutableState<String?>, @Suppress("UNUSED_PARAMETER") unused: () -> Unit) {
    // The page, highlight and bookmark callbacks also receive the current pageIndex, jump history
    // and scroll state. The annotation callback gets only the dispatch state, so it cannot touch
    // jump history or scrolling.
    DesktopPdfNavigationSidebar(
        document,
        pageIndex,
        sortedSidebarHighlights,
        bookmarks,
        { targetPageIndex: Int -> onNavigateToPage(document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, targetPageIndex) },
        { highlight -> goToAnnotation(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, selectedEmbeddedAnnotationId, displayMode, richTextController, pdfScope, pdfReaderSettings, isRichTextMode, activeTextDraft, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, highlight) },
        { highlight -> selectAnnotation(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, displayMode, richTextController, pdfScope, pdfReaderSettings, isRichTextMode, activeTextDraft, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, highlight) },
        { bookmark -> openSidebarBookmark(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, displayMode, richTextController, pdfScope, pdfReaderSettings, isRichTextMode, activeTextDraft, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, bookmark) },
        { annotation: SharedPdfAnnotation -> onDeleteAnnotation(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, annotation) },
    )
}

/** Opens a bookmark from the sidebar: a recorded jump to its page. */
private fun openSidebarBookmark(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    bookmark: SharedPdfBookmark,
) {
    goToPage(
        document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode,
        activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob,
        zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore, verticalListState, bookmark.pageIndex, recordJump = true,
    )
}

/**
 * Switches the PDF display mode in three steps: commit the text draft, persist the reading mode,
 * then dispatch the action.
 */
private fun pdfReaderScreenDisplayModeChanged(activeTextDraft: MutableState<SharedPdfTextDraft?>, zoomSpec: PdfZoomSpec, document: DesktopPdfDocument, documentHandleId: Long, pdfState: MutableState<SharedPdfReaderState>, activeStroke: MutableState<List<PdfPagePoint>>, eraserPosition: MutableState<Offset?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<DesktopPdfCharHit?>, selectionEndHit: MutableState<DesktopPdfCharHit?>, textSelection: MutableState<DesktopPdfTextSelection?>, selectionMenuOffset: MutableState<Offset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pdfReaderSettings: MutableState<ReaderSettings>, onReaderSettingsChange: (ReaderSettings) -> Unit, mode: PdfDisplayMode) {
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
private fun updatePdfAiVoice(onAiByokSettingsChange: (ReaderAiByokSettings) -> Unit, aiByokSettings: ReaderAiByokSettings, voiceId: String) {
    // The voiceId is copied in after sanitized(), so the value passed here always replaces
    // whatever voiceId sanitizing produced, and this voiceId is not sanitized itself.
    onAiByokSettingsChange(aiByokSettings.sanitized().copy(voiceId = voiceId))
}

// Content of the bottom chrome: the cloud text-to-speech overlay (only when cloud TTS is
// available and its controls are visible), followed by the markup dock.
@Composable
private fun ColumnScope.PdfReaderBottomChrome(
    cloudTtsControlsAvailable: Boolean,
    aiByokSettings: ReaderAiByokSettings,
    credits: Int,
    showPaidCredits: Boolean,
    isPdfTtsOverlayCollapsed: MutableState<Boolean>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    pdfScope: CoroutineScope,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pageIndex: Int,
    pdfTtsJob: MutableState<Job?>,
    document: DesktopPdfDocument,
    onCloudTtsEntitlementRequired: () -> Boolean,
    stringResolver: SharedStringResolver,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    pdfState: MutableState<SharedPdfReaderState>,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    pdfZoomSettleSequence: MutableIntState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    onPaidFeatureError: (String?) -> Unit,
    isTextSelectionMode: Boolean,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    strokeWidth: Float,
    pdfHighlighterColors: List<Int>,
    isPdfSearchActive: Boolean,
    pdfSelectionSheetActive: Boolean,
    annotations: List<SharedPdfAnnotation>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    externalLinkDialogUrl: MutableState<String?>,
) {
    // When cloud TTS is unavailable, nothing about the overlay is composed and
    // readerCloudTtsControlsModel is not called. The handlers below exist only inside this branch,
    // so the cloudTtsControlsAvailable they forward is always true whenever they can be invoked.
    if (cloudTtsControlsAvailable) {
        // Reading pdfExtrasState.value here, during composition, subscribes this composable to
        // that state. The controls model is therefore rebuilt on every cloud TTS change, and the
        // overlay appears or disappears without any other trigger. The same value is read again
        // for ttsState below, so the visibility check and the overlay's state come from one
        // snapshot within a composition.
        val ttsControls = readerCloudTtsControlsModel(pdfExtrasState.value.cloudTts)
        // Availability alone does not show the overlay; the model's isVisible must also be true.
        // If either check fails, only the dock is left in the column.
        if (ttsControls.isVisible) {
            // Skip back and skip forward pass the same state holders and differ only in direction:
            // -1 for back and 1 for forward. Keep the two argument lists in step whenever a
            // parameter is added. The MutableState and AtomicReference arguments are holders, so a
            // handler reads their current values when the button is pressed. Plain values such as
            // pageIndex, displayMode, zoomSpec and documentHandleId are frozen at the last
            // composition, and a recomposition builds new lambdas with fresh ones. The overlay
            // does not own the collapsed flag: isCollapsed reads the caller's holder and
            // onCollapsedChange writes back to it, so the flag outlives the overlay being hidden
            // and shown again.
            SharedReaderTtsOverlayControls(
                aiByokSettings = aiByokSettings,
                cloudTts = pdfExtrasState.value.cloudTts,
                credits = credits,
                showPaidCredits = showPaidCredits,
                isCollapsed = isPdfTtsOverlayCollapsed.value,
                onCollapsedChange = { collapsed -> isPdfTtsOverlayCollapsed.value = collapsed },
                onPlayPause = { pauseResumePdfCloudTts(pdfScope, pdfExtrasState, ttsAdapter) },
                onSkipBackward = {
                    skipPdfCloudTtsChunk(
                        pdfExtrasState = pdfExtrasState,
                        aiByokSettings = aiByokSettings,
                        pageIndex = pageIndex,
                        ttsAdapter = ttsAdapter,
                        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
                        pdfScope = pdfScope,
                        pdfTtsJob = pdfTtsJob,
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        document = document,
                        stringResolver = stringResolver,
                        ttsReplacementPreferences = ttsReplacementPreferences,
                        pdfState = pdfState,
                        displayMode = displayMode,
                        richTextController = richTextController,
                        pdfReaderSettings = pdfReaderSettings,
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
                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                        verticalListState = verticalListState,
                        onPaidFeatureError = onPaidFeatureError,
                        direction = -1,
                    )
                },
                onSkipForward = {
                    skipPdfCloudTtsChunk(
                        pdfExtrasState = pdfExtrasState,
                        aiByokSettings = aiByokSettings,
                        pageIndex = pageIndex,
                        ttsAdapter = ttsAdapter,
                        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
                        pdfScope = pdfScope,
                        pdfTtsJob = pdfTtsJob,
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        document = document,
                        stringResolver = stringResolver,
                        ttsReplacementPreferences = ttsReplacementPreferences,
                        pdfState = pdfState,
                        displayMode = displayMode,
                        richTextController = richTextController,
                        pdfReaderSettings = pdfReaderSettings,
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
                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                        verticalListState = verticalListState,
                        onPaidFeatureError = onPaidFeatureError,
                        direction = 1,
                    )
                },
                onLocate = {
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
                    )
                },
                onStop = {
                    stopPdfCloudTts(
                        pdfScope = pdfScope,
                        pdfTtsJob = pdfTtsJob,
                        ttsAdapter = ttsAdapter,
                        pdfExtrasState = pdfExtrasState,
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        aiByokSettings = aiByokSettings,
                        document = document,
                    )
                },
                onRetry = { stopPdfCloudTts(pdfScope, pdfTtsJob, ttsAdapter, pdfExtrasState, cloudTtsControlsAvailable, aiByokSettings, document) },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp, bottom = 4.dp),
            )
        }
    }
    // The dock is always composed, after the overlay. Inside the column it sits below the overlay
    // when the overlay is present, and takes the top spot otherwise. Alignment.CenterHorizontally
    // comes from the ColumnScope receiver, which is why this function can only be called inside a
    // Column. The dock's 16 dp of horizontal padding differs from the overlay, which has vertical
    // padding only. It receives the same extras state holder as the overlay, so both react to the
    // same changes.
    DesktopPdfBottomMarkupDock(
        isTextSelectionMode = isTextSelectionMode,
        selectedTool = selectedTool,
        selectedColor = selectedColor,
        strokeWidth = strokeWidth,
        pdfHighlighterColors = pdfHighlighterColors,
        isRichTextMode = isRichTextMode,
        pdfState = pdfState,
        richTextController = richTextController,
        pdfScope = pdfScope,
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        document = document,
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
        pageIndex = pageIndex,
        isPdfSearchActive = isPdfSearchActive,
        pdfSelectionSheetActive = pdfSelectionSheetActive,
        annotations = annotations,
        isHighlighterSnapEnabled = isHighlighterSnapEnabled,
        onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
        externalLinkDialogUrl = externalLinkDialogUrl,
        pdfExtrasState = pdfExtrasState,
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 4.dp),
    )
}

// Bottom chrome of the PDF reader screen: builds the remembered callbacks for the page,
// scrub and jump-history controls and passes them, with the bottom chrome content, to
// DesktopPdfBottomChrome.
// The jump history is read and written through getJumpHistory and setJumpHistory.
@Composable
private fun DesktopPdfReaderProgressBottomChrome(pageIndex: Int, document: DesktopPdfDocument, pdfPageLabel: String, progressPercent: Float, canGoPrevious: Boolean, canGoNext: Boolean, isPdfSearchActive: Boolean, displayMode: PdfDisplayMode, pdfReaderSettings: MutableState<ReaderSettings>, pdfState: MutableState<SharedPdfReaderState>, isRichTextMode: MutableState<Boolean>, richTextController: SharedPdfRichTextController, activeTextDraft: MutableState<SharedPdfTextDraft?>, zoomSpec: com.zenrivia.reader.shared.pdf.PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<List<PdfPagePoint>>, eraserPosition: MutableState<Offset?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<DesktopPdfCharHit?>, selectionEndHit: MutableState<DesktopPdfCharHit?>, textSelection: MutableState<DesktopPdfTextSelection?>, selectionMenuOffset: MutableState<Offset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pdfScope: CoroutineScope, jumpHistory: MutableState<SharedPdfJumpHistory>, pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, pdfZoomSettleSequence: MutableIntState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>, verticalListState: LazyListState, pageScrubStartPage: MutableState<Int?>, pageScrubPreview: MutableState<Int?>, cloudTtsControlsAvailable: Boolean, aiByokSettings: ReaderAiByokSettings, credits: Int, showPaidCredits: Boolean, isPdfTtsOverlayCollapsed: MutableState<Boolean>, pdfExtrasState: MutableState<ReaderExtrasState>, ttsAdapter: DesktopGeminiCloudTtsAdapter, pdfTtsJob: MutableState<Job?>, onCloudTtsEntitlementRequired: () -> Boolean, stringResolver: SharedStringResolver, ttsReplacementPreferences: ReaderTtsReplacementPreferences, onPaidFeatureError: (String?) -> Unit, isTextSelectionMode: Boolean, selectedTool: PdfInkTool, selectedColor: Int, strokeWidth: Float, pdfHighlighterColors: List<Int>, pdfSelectionSheetActive: Boolean, annotations: List<SharedPdfAnnotation>, isHighlighterSnapEnabled: MutableState<Boolean>, onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit, externalLinkDialogUrl: MutableState<String?>) {
    // The page count is read once per composition and handed to the chrome. The back and forward
    // handlers read document.pageCount again when they run.
    val totalPages = document.pageCount
                        // The chrome gets the back and forward targets straight from the current
                        // jump history, so the buttons always match the latest history value.
                        val backPage = getJumpHistory(jumpHistory).backPage
                        val forwardPage = getJumpHistory(jumpHistory).forwardPage
                        // Each callback is remembered and keyed on every state holder and value it
                        // captures. A change to any key builds a new lambda instead of keeping one
                        // that closes over stale values. pageIndex is one of the keys, so these
                        // callbacks are rebuilt on every page change and always capture the page
                        // being shown. The seventh argument is the negation of isPdfSearchActive.
                        DesktopPdfBottomChrome(
                            pageIndex,
                            totalPages,
                            pdfPageLabel,
                            progressPercent,
                            canGoPrevious,
                            canGoNext,
                            !isPdfSearchActive,
                            backPage,
                            forwardPage,
                            remember(
                                document, displayMode, pdfReaderSettings, pdfState, isRichTextMode,
                                richTextController, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfScope,
                                jumpHistory, pdfZoomPreview, pageHorizontalScrollState, pageVerticalScrollState,
                                pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                {
                                    // This is a double lambda. remember stores the outer function,
                                    // and the helper runs only when the chrome invokes it, not
                                    // when the callback is remembered.
                                    pdfReaderScreenGoToPreviousPage(
                                        displayMode, pageIndex, document, pdfReaderSettings, richTextController, pdfScope,
                                        pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId,
                                        activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
                                        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
                                        activeSelectionHandle, jumpHistory, pageHorizontalScrollState,
                                        pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview,
                                        pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore, verticalListState,
                                    )
                                }
                            },
                            remember(
                                document, displayMode, pdfReaderSettings, pdfState, isRichTextMode,
                                richTextController, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfScope,
                                jumpHistory, pdfZoomPreview, pageHorizontalScrollState, pageVerticalScrollState,
                                pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                {
                                    // Same shape as the previous callback: the helper runs at
                                    // click time with the state holders captured here.
                                    pdfReaderScreenGoToNextPage(
                                        displayMode, pageIndex, document, pdfReaderSettings, richTextController, pdfScope,
                                        pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId,
                                        activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
                                        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
                                        activeSelectionHandle, jumpHistory, pageHorizontalScrollState,
                                        pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview,
                                        pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore, verticalListState,
                                    )
                                }
                            },
                            remember(
                                pageScrubStartPage, pdfState, document, displayMode, pdfReaderSettings, pageScrubPreview,
                            ) {
                                // remember keeps this callback until a key changes; the chrome
                                // calls it with the page, and it runs the helper.
                                { page: Int -> updatePdfPageScrub(
                                    document, displayMode, pageScrubStartPage, pdfState, pdfReaderSettings,
                                    pageScrubPreview, page.toFloat(),
                                ) }
                            },
                            remember(
                                pageScrubStartPage, pageScrubPreview, pdfState, document, jumpHistory, displayMode,
                                pdfReaderSettings, isRichTextMode, richTextController, activeTextDraft, zoomSpec,
                                documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
                                selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
                                activeSelectionHandle, pdfScope, pdfZoomPreview, pageHorizontalScrollState,
                                pageVerticalScrollState, pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                // The scrub commit is built the same way as the scrub move.
                                { finishPdfPageScrub(
                                    document, pageScrubStartPage, pageScrubPreview, pdfState, jumpHistory, displayMode,
                                    richTextController, pdfScope, pdfReaderSettings, isRichTextMode, activeTextDraft,
                                    zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
                                    selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
                                    selectionMenuOffset, activeSelectionHandle, pageHorizontalScrollState,
                                    pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex,
                                    pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                    pendingPdfNavigationScrollRestore, verticalListState,
                                ) }
                            },
                            remember(
                                jumpHistory, document, displayMode, pdfReaderSettings, pdfState, isRichTextMode,
                                richTextController, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfScope,
                                pdfZoomPreview, pageHorizontalScrollState, pageVerticalScrollState,
                                pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                // The jump-back handler is built here. It returns without doing
                                // anything when the history has no back page.
                                { goBackInJumpHistory(
                                    jumpHistory, document, displayMode, richTextController, pdfScope, pdfReaderSettings,
                                    pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                    eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                    selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
                                    pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob,
                                    pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                    pendingPdfNavigationScrollRestore, verticalListState,
                                ) }
                            },
                            remember(
                                jumpHistory, document, displayMode, pdfReaderSettings, pdfState, isRichTextMode,
                                richTextController, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfScope,
                                pdfZoomPreview, pageHorizontalScrollState, pageVerticalScrollState,
                                pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                // The jump-forward handler is built here. It mirrors the back
                                // handler with the two directions swapped.
                                { goForwardInJumpHistory(
                                    jumpHistory, document, displayMode, richTextController, pdfScope, pdfReaderSettings,
                                    pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                    eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                    selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
                                    pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob,
                                    pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                    pendingPdfNavigationScrollRestore, verticalListState,
                                ) }
                            },
                            // Clears the jump history.
                            remember(jumpHistory) {
                                {
                                    // The history is read when the click happens, not captured
                                    // during composition, so the clear starts from the latest
                                    // entries.
                                    setJumpHistory(jumpHistory, getJumpHistory(jumpHistory).clear())
                                }
                            },
                        ) {
                            // Runs with the chrome's content lambda as its ColumnScope receiver,
                            // so the extras content is laid out inside the chrome's content scope.
                            pdfReaderScreenBottomChromeContent(
                                cloudTtsControlsAvailable, aiByokSettings, credits, showPaidCredits,
                                isPdfTtsOverlayCollapsed, pdfExtrasState, pdfScope, ttsAdapter, pageIndex, pdfTtsJob,
                                document, onCloudTtsEntitlementRequired, stringResolver, ttsReplacementPreferences,
                                pdfState, displayMode, pdfReaderSettings, isRichTextMode, richTextController,
                                activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition,
                                selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
                                textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pdfZoomPreview,
                                pageHorizontalScrollState, pageVerticalScrollState, pdfZoomSettleSequence,
                                zoomCommitJob, zoomAnchorJob, pdfNavigationScrollRestoreSequence,
                                pendingPdfNavigationScrollRestore, verticalListState, onPaidFeatureError,
                                isTextSelectionMode, selectedTool, selectedColor, strokeWidth, pdfHighlighterColors,
                                isPdfSearchActive, pdfSelectionSheetActive, annotations, isHighlighterSnapEnabled,
                                onPdfHighlighterPaletteChange, externalLinkDialogUrl,
                            )
                        }
}

/* The page scrub and jump-history handlers pdfReaderScreen56Lambda3..6 are kept
 * for reference only: they are written against a page-state model with currentPage, fractionalPage,
 * highestPageRead and pages, which SharedPdfReaderState does not have. The screen calls the fuller
 * scrub and jump-history functions (updatePdfPageScrub, finishPdfPageScrub, goBackInJumpHistory,
 * goForwardInJumpHistory).
/**
 * Scrub move. It only updates the in-memory page state and the preview. It never saves, never
 * touches jump history, and launches no work; all of that waits for the commit. selectedPage is
 * used as given, with no clamping to the page count.
 */
internal fun pdfReaderScreen56Lambda3(document: DesktopPdfDocument, displayMode: PdfDisplayMode, pageScrubStartPage: MutableState<Int?>, pdfState: MutableState<SharedPdfReaderState>, pdfReaderSettings: MutableState<ReaderSettings>, pageScrubPreview: MutableState<Int?>): (Int) -> Unit = {
      selectedPage ->
                            if (pageScrubStartPage.value == null) {
                                // The page is recorded only on the first move of a scrub. Later
                                // moves leave it alone until the commit resets it to null.
                                pageScrubStartPage.value = pdfState.value.currentPage
                            }
                            val nextState = pdfState.value.copy(
                                currentPage = selectedPage,
                                fractionalPage = selectedPage.toDouble(),
                                highestPageRead = max(pdfState.value.highestPageRead, selectedPage + 1),
                            )
                            pdfState.value = nextState
    pageScrubPreview.value = selectedPage
    }

/**
 * Scrub commit. The target page is the one recorded when the scrub began. The current page is used
 * only when no start was recorded.
 */
internal fun pdfReaderScreen56Lambda4(document: DesktopPdfDocument, pageScrubStartPage: MutableState<Int?>, pageScrubPreview: MutableState<Int?>, pdfState: MutableState<SharedPdfReaderState>, jumpHistory: MutableState<SharedPdfJumpHistory>, displayMode: PdfDisplayMode, richTextController: SharedPdfRichTextController, pdfScope: CoroutineScope, pdfReaderSettings: MutableState<ReaderSettings>, isRichTextMode: MutableState<Boolean>, activeTextDraft: MutableState<SharedPdfTextDraft?>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<List<PdfPagePoint>>, eraserPosition: MutableState<Offset?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<DesktopPdfCharHit?>, selectionEndHit: MutableState<DesktopPdfCharHit?>, textSelection: MutableState<DesktopPdfTextSelection?>, selectionMenuOffset: MutableState<Offset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, pageIndex: Int, pdfZoomSettleSequence: MutableIntState, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>, verticalListState: LazyListState): () -> Unit = {
      val targetPage = pageScrubStartPage.value ?: pdfState.value.currentPage
                                pdfState.value = pdfState.value.copy(
                                    currentPage = targetPage,
                                    fractionalPage = targetPage.toDouble(),
                                )
                                saveDesktopPdfState(
                                    document = document,
                                    jumpHistory = jumpHistory,
                                    currentPage = targetPage,
                                    zoomLevel = pdfState.value.zoom,
                                    displayMode = displayMode,
                                    highestPageRead = pdfState.value.highestPageRead,
                                )
                                pdfScope.launch {
                                    // The draft is committed before isRichTextMode is turned off
                                    // below. Pages are passed only while rich text mode is on, so
                                    // flipping the flag first would always pass null.
                                    commitDesktopPdfRichTextActiveDraft(
                                        activeTextDraft = activeTextDraft,
                                        document = document,
                                        pages = if (isRichTextMode.value) pdfState.value.pages else null,
                                        zoomSpec = zoomSpec,
                                        documentHandleId = documentHandleId,
                                    )
                                    // Any stroke or eraser point still in progress is dropped, not
                                    // saved, before the viewport moves to another page.
                                    activeStroke.value = null
                                    // The eraser position is cleared along with the stroke so no
                                    // eraser marker is left drawn over the new page.
                                    eraserPosition.value = null
                                    // This flag is turned off only after the draft commit above
                                    // has read it.
                                    isRichTextMode.value = false
                                    // Any text selection is cleared so that no handles or menu
                                    // offset from the old page remain after navigation.
                                    resetDesktopPdfSelectionState(
                                        selectionStartIndex = selectionStartIndex,
                                        selectionEndIndex = selectionEndIndex,
                                        selectionStartHit = selectionStartHit,
                                        selectionEndHit = selectionEndHit,
                                        textSelection = textSelection,
                                        selectionMenuOffset = selectionMenuOffset,
                                        activeSelectionHandle = activeSelectionHandle,
                                    )
                                    // The anchor uses pageIndex as captured during composition,
                                    // and scroll positions as read when this coroutine runs.
                                    // viewportFraction is vertical scroll divided by its maximum;
                                    // for example, 300 of 1200 gives 0.25. When the page has no
                                    // vertical scroll range (maxValue 0), the fraction is null,
                                    // which avoids a division by zero.
                                    restoreDesktopPdfViewportAfterRender(
                                        targetPage = targetPage,
                                        displayMode = displayMode,
                                        fallbackZoom = pdfState.value.zoom,
                                        rememberedAnchor = DesktopPdfNavigationAnchor(
                                            pageIndex = pageIndex,
                                            viewportFraction = pageVerticalScrollState.maxValue
                                                .takeIf { it > 0 }
                                                ?.let { maxScroll -> pageVerticalScrollState.value / maxScroll.toFloat() },
                                            horizontalScroll = pageHorizontalScrollState.value,
                                        ),
                                        pageHorizontalScrollState = pageHorizontalScrollState,
                                        pageVerticalScrollState = pageVerticalScrollState,
                                        jumpHistory = jumpHistory,
                                        document = document,
                                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                                        pdfState = pdfState,
                                        pdfReaderSettings = pdfReaderSettings,
                                        zoomCommitJob = zoomCommitJob,
                                        zoomAnchorJob = zoomAnchorJob,
                                        pdfZoomPreview = pdfZoomPreview,
                                        pdfScope = pdfScope,
                                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                                        verticalListState = verticalListState,
                                        reason = "desktop PDF page scrub commit",
                                    )
                                }
                                pageScrubPreview.value = null
                                pageScrubStartPage.value = null
    }

/**
 * Jump back. The history holds a single step in each direction. Going back clears the back entry
 * and turns the page being left into the forward entry.
 */
internal fun pdfReaderScreen56Lambda5(jumpHistory: MutableState<SharedPdfJumpHistory>, document: DesktopPdfDocument, displayMode: PdfDisplayMode, richTextController: SharedPdfRichTextController, pdfScope: CoroutineScope, pdfReaderSettings: MutableState<ReaderSettings>, pdfState: MutableState<SharedPdfReaderState>, isRichTextMode: MutableState<Boolean>, activeTextDraft: MutableState<SharedPdfTextDraft?>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<List<PdfPagePoint>>, eraserPosition: MutableState<Offset?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<DesktopPdfCharHit?>, selectionEndHit: MutableState<DesktopPdfCharHit?>, textSelection: MutableState<DesktopPdfTextSelection?>, selectionMenuOffset: MutableState<Offset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, pageIndex: Int, pdfZoomSettleSequence: MutableIntState, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>, verticalListState: LazyListState): () -> Unit = back@{
      // The history is read once. Every field used below comes from this one snapshot.
      val currentHistory = getJumpHistory(jumpHistory)
                                // With no back page, the handler returns before the history, the
                                // save or any launched work is touched.
                                val backPage = currentHistory.backPage ?: return@back
                                // Only the page being left is range-checked before it becomes the
                                // forward entry. With 10 pages the valid range is 0..9. With 0
                                // pages the range 0..-1 is empty, so the entry is null. backPage
                                // itself is used unchecked.
                                val forwardPage = if (currentHistory.pageIndex in 0..document.pageCount - 1) {
                                    currentHistory.pageIndex
                                } else {
                                    null
                                }
                                // The history is updated before the save call that receives
                                // jumpHistory. Keep this order so the save is handed the history
                                // as it stands after the jump. isTrackingEligible is set to true
                                // on every jump back.
                                setJumpHistory(
                                    state = jumpHistory,
                                    value = currentHistory.copy(
                                        pageIndex = backPage,
                                        backPage = null,
                                        forwardPage = forwardPage,
                                        isTrackingEligible = true,
                                    ),
                                )
                                // Unlike the scrub commit, no highestPageRead is passed here.
                                // pdfState is also not set to the back page before the save; the
                                // page change is left to the viewport restore.
                                saveDesktopPdfState(
                                    document = document,
                                    jumpHistory = jumpHistory,
                                    currentPage = backPage,
                                    zoomLevel = pdfState.value.zoom,
                                    displayMode = displayMode,
                                )
                                // The launch returns at once. The draft commit, the cleanup and
                                // the viewport restore all run later in pdfScope, after the
                                // history and save above.
                                pdfScope.launch {
                                    // The draft is committed while isRichTextMode still holds its
                                    // current value, since that value decides whether pages are
                                    // passed.
                                    commitDesktopPdfRichTextActiveDraft(
                                        activeTextDraft = activeTextDraft,
                                        document = document,
                                        pages = if (isRichTextMode.value) pdfState.value.pages else null,
                                        zoomSpec = zoomSpec,
                                        documentHandleId = documentHandleId,
                                    )
                                    // In-progress ink is discarded rather than committed when
                                    // jumping.
                                    activeStroke.value = null
                                    eraserPosition.value = null
                                    // Rich text mode is turned off only after the draft commit has
                                    // read the flag.
                                    isRichTextMode.value = false
                                    // The selection state is cleared before the viewport restore,
                                    // so no selection carries over to the target page.
                                    resetDesktopPdfSelectionState(
                                        selectionStartIndex = selectionStartIndex,
                                        selectionEndIndex = selectionEndIndex,
                                        selectionStartHit = selectionStartHit,
                                        selectionEndHit = selectionEndHit,
                                        textSelection = textSelection,
                                        selectionMenuOffset = selectionMenuOffset,
                                        activeSelectionHandle = activeSelectionHandle,
                                    )
                                    // The anchor is taken from the page and scroll position being
                                    // left. The reason string identifies this caller to the
                                    // restore logic.
                                    restoreDesktopPdfViewportAfterRender(
                                        targetPage = backPage,
                                        displayMode = displayMode,
                                        fallbackZoom = pdfState.value.zoom,
                                        rememberedAnchor = DesktopPdfNavigationAnchor(
                                            pageIndex = pageIndex,
                                            viewportFraction = pageVerticalScrollState.maxValue
                                                .takeIf { it > 0 }
                                                ?.let { maxScroll -> pageVerticalScrollState.value / maxScroll.toFloat() },
                                            horizontalScroll = pageHorizontalScrollState.value,
                                        ),
                                        pageHorizontalScrollState = pageHorizontalScrollState,
                                        pageVerticalScrollState = pageVerticalScrollState,
                                        jumpHistory = jumpHistory,
                                        document = document,
                                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                                        pdfState = pdfState,
                                        pdfReaderSettings = pdfReaderSettings,
                                        zoomCommitJob = zoomCommitJob,
                                        zoomAnchorJob = zoomAnchorJob,
                                        pdfZoomPreview = pdfZoomPreview,
                                        pdfScope = pdfScope,
                                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                                        verticalListState = verticalListState,
                                        reason = "desktop PDF jump history back",
                                    )
                                }
    }

/**
 * Jump forward. It mirrors the back handler: going forward clears the forward entry and turns the
 * page being left into the back entry.
 */
internal fun pdfReaderScreen56Lambda6(jumpHistory: MutableState<SharedPdfJumpHistory>, document: DesktopPdfDocument, displayMode: PdfDisplayMode, richTextController: SharedPdfRichTextController, pdfScope: CoroutineScope, pdfReaderSettings: MutableState<ReaderSettings>, pdfState: MutableState<SharedPdfReaderState>, isRichTextMode: MutableState<Boolean>, activeTextDraft: MutableState<SharedPdfTextDraft?>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<List<PdfPagePoint>>, eraserPosition: MutableState<Offset?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<DesktopPdfCharHit?>, selectionEndHit: MutableState<DesktopPdfCharHit?>, textSelection: MutableState<DesktopPdfTextSelection?>, selectionMenuOffset: MutableState<Offset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, pageIndex: Int, pdfZoomSettleSequence: MutableIntState, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>, verticalListState: LazyListState): () -> Unit = forward@{
      // The history is read once, and all fields below come from this snapshot.
      val currentHistory = getJumpHistory(jumpHistory)
                                // With no forward page, nothing is changed, saved or launched.
                                val forwardPage = currentHistory.forwardPage ?: return@forward
                                // The page being left becomes the back entry only if it lies in
                                // 0..pageCount-1. An empty document gives an empty range and a
                                // null back entry. forwardPage itself is not range-checked.
                                val backPage = if (currentHistory.pageIndex in 0..document.pageCount - 1) {
                                    currentHistory.pageIndex
                                } else {
                                    null
                                }
                                // The history must be written before the save that receives
                                // jumpHistory. isTrackingEligible is set to true here as it is for
                                // back.
                                setJumpHistory(
                                    state = jumpHistory,
                                    value = currentHistory.copy(
                                        pageIndex = forwardPage,
                                        backPage = backPage,
                                        forwardPage = null,
                                        isTrackingEligible = true,
                                    ),
                                )
                                // As with back, highestPageRead is not passed, and pdfState's page
                                // is not set before the save.
                                saveDesktopPdfState(
                                    document = document,
                                    jumpHistory = jumpHistory,
                                    currentPage = forwardPage,
                                    zoomLevel = pdfState.value.zoom,
                                    displayMode = displayMode,
                                )
                                // Everything inside this block runs asynchronously in pdfScope
                                // after the handler has returned.
                                pdfScope.launch {
                                    // The draft commit has to run before rich text mode is
                                    // cleared, because the flag selects whether pages are passed.
                                    commitDesktopPdfRichTextActiveDraft(
                                        activeTextDraft = activeTextDraft,
                                        document = document,
                                        pages = if (isRichTextMode.value) pdfState.value.pages else null,
                                        zoomSpec = zoomSpec,
                                        documentHandleId = documentHandleId,
                                    )
                                    // The stroke being drawn is dropped before the viewport moves.
                                    activeStroke.value = null
                                    eraserPosition.value = null
                                    // The flag is cleared only after the draft commit above has
                                    // read it.
                                    isRichTextMode.value = false
                                    // Selection handles, hits and the menu offset are reset so
                                    // none of them refer to the page being left.
                                    resetDesktopPdfSelectionState(
                                        selectionStartIndex = selectionStartIndex,
                                        selectionEndIndex = selectionEndIndex,
                                        selectionStartHit = selectionStartHit,
                                        selectionEndHit = selectionEndHit,
                                        textSelection = textSelection,
                                        selectionMenuOffset = selectionMenuOffset,
                                        activeSelectionHandle = activeSelectionHandle,
                                    )
                                    // The remembered anchor records the page and scroll fraction
                                    // being left; the fraction is null when there is no vertical
                                    // scroll range. The reason string marks this as the forward
                                    // jump.
                                    restoreDesktopPdfViewportAfterRender(
                                        targetPage = forwardPage,
                                        displayMode = displayMode,
                                        fallbackZoom = pdfState.value.zoom,
                                        rememberedAnchor = DesktopPdfNavigationAnchor(
                                            pageIndex = pageIndex,
                                            viewportFraction = pageVerticalScrollState.maxValue
                                                .takeIf { it > 0 }
                                                ?.let { maxScroll -> pageVerticalScrollState.value / maxScroll.toFloat() },
                                            horizontalScroll = pageHorizontalScrollState.value,
                                        ),
                                        pageHorizontalScrollState = pageHorizontalScrollState,
                                        pageVerticalScrollState = pageVerticalScrollState,
                                        jumpHistory = jumpHistory,
                                        document = document,
                                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                                        pdfState = pdfState,
                                        pdfReaderSettings = pdfReaderSettings,
                                        zoomCommitJob = zoomCommitJob,
                                        zoomAnchorJob = zoomAnchorJob,
                                        pdfZoomPreview = pdfZoomPreview,
                                        pdfScope = pdfScope,
                                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                                        verticalListState = verticalListState,
                                        reason = "desktop PDF jump history forward",
                                    )
                                }
    }
*/

// Bottom chrome content of the fullscreen PDF view: the cloud text-to-speech
// overlay controls (when visible) and the bottom markup dock.
@Composable
private fun ColumnScope.pdfReaderScreenBottomChromeContent(
    cloudTtsControlsAvailable: Boolean,
    aiByokSettings: ReaderAiByokSettings,
    credits: Int,
    showPaidCredits: Boolean,
    isPdfTtsOverlayCollapsed: MutableState<Boolean>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    pdfScope: CoroutineScope,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pageIndex: Int,
    pdfTtsJob: MutableState<Job?>,
    document: DesktopPdfDocument,
    onCloudTtsEntitlementRequired: () -> Boolean,
    stringResolver: SharedStringResolver,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    pdfState: MutableState<SharedPdfReaderState>,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    pdfZoomSettleSequence: MutableIntState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    onPaidFeatureError: (String?) -> Unit,
    isTextSelectionMode: Boolean,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    strokeWidth: Float,
    pdfHighlighterColors: List<Int>,
    isPdfSearchActive: Boolean,
    pdfSelectionSheetActive: Boolean,
    annotations: List<SharedPdfAnnotation>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    externalLinkDialogUrl: MutableState<String?>,
) {
    // The TTS overlay depends on this flag, but the markup dock below does not. When cloud TTS is
    // unavailable, the column holds only the dock.
    if (cloudTtsControlsAvailable) {
        // Reading pdfExtrasState.value here, during composition, subscribes this function to the
        // extras state. Any change to the cloud TTS state recomposes the bottom chrome and
        // recomputes the controls model.
        val ttsControls = readerCloudTtsControlsModel(
            state = pdfExtrasState.value.cloudTts
        )
        // Availability alone does not show the overlay. The model derived from the current
        // cloudTts state must also report it visible, so an available but idle session renders
        // nothing here.
        if (ttsControls.isVisible) {
            // The skip lambdas below are not wrapped in remember. They are rebuilt on every
            // recomposition, so they always capture the current pageIndex and settings. They
            // differ only in direction: -1 steps back one chunk and 1 steps forward. Both take the
            // same long argument list, so a parameter added to one should be added to the other.
            SharedReaderTtsOverlayControls(
                aiByokSettings = aiByokSettings,
                cloudTts = pdfExtrasState.value.cloudTts,
                credits = credits,
                showPaidCredits = showPaidCredits,
                isCollapsed = isPdfTtsOverlayCollapsed.value,
                onCollapsedChange = { collapsed ->
                    isPdfTtsOverlayCollapsed.value = collapsed
                },
                onPlayPause = remember(pdfExtrasState, pdfScope, ttsAdapter) {
                    // The keys are the state holders and the scope, not their values. A new
                    // cloudTts value therefore does not rebuild this play/pause handler; it only
                    // changes if a different holder, scope or adapter instance is passed in.
                    { pauseResumePdfCloudTts(pdfScope, pdfExtrasState, ttsAdapter) }
                },
                onSkipBackward = {
                    skipPdfCloudTtsChunk(
                        direction = -1,
                        pdfExtrasState = pdfExtrasState,
                        aiByokSettings = aiByokSettings,
                        pageIndex = pageIndex,
                        ttsAdapter = ttsAdapter,
                        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
                        pdfScope = pdfScope,
                        pdfTtsJob = pdfTtsJob,
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        document = document,
                        stringResolver = stringResolver,
                        ttsReplacementPreferences = ttsReplacementPreferences,
                        pdfState = pdfState,
                        displayMode = displayMode,
                        richTextController = richTextController,
                        pdfReaderSettings = pdfReaderSettings,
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
                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                        verticalListState = verticalListState,
                        onPaidFeatureError = onPaidFeatureError
                    )
                },
                onSkipForward = {
                    skipPdfCloudTtsChunk(
                        direction = 1,
                        pdfExtrasState = pdfExtrasState,
                        aiByokSettings = aiByokSettings,
                        pageIndex = pageIndex,
                        ttsAdapter = ttsAdapter,
                        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
                        pdfScope = pdfScope,
                        pdfTtsJob = pdfTtsJob,
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        document = document,
                        stringResolver = stringResolver,
                        ttsReplacementPreferences = ttsReplacementPreferences,
                        pdfState = pdfState,
                        displayMode = displayMode,
                        richTextController = richTextController,
                        pdfReaderSettings = pdfReaderSettings,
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
                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                        verticalListState = verticalListState,
                        onPaidFeatureError = onPaidFeatureError
                    )
                },
                onStop = { stopPdfCloudTts(pdfScope, pdfTtsJob, ttsAdapter, pdfExtrasState, cloudTtsControlsAvailable, aiByokSettings, document) },
                onClearCache = { clearPdfCloudTtsCache(ttsAdapter, document, aiByokSettings, pdfExtrasState, stringResolver) },
                onLocate = remember(pdfExtrasState, document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState) {
                    // The key list mirrors the arguments one for one. Plain values such as
                    // pageIndex, documentHandleId and displayMode are keyed, so a page change
                    // rebuilds this locate handler. Any argument added here must also be added to
                    // the keys, or the remembered lambda keeps whatever value it captured first.
                    { locatePdfCloudTtsChunk(
                        pdfExtrasState, document, displayMode, richTextController,
                        pdfScope, pdfReaderSettings, pdfState, isRichTextMode,
                        activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                        eraserPosition, selectionStartIndex, selectionEndIndex,
                        selectionStartHit, selectionEndHit, textSelection,
                        selectionMenuOffset, activeSelectionHandle, jumpHistory,
                        pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob,
                        zoomAnchorJob, pdfZoomPreview, pageIndex,
                        pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore, verticalListState
                    ) }
                },
                onRetry = remember(pdfTtsJob, pdfScope, ttsAdapter, pdfExtrasState, cloudTtsControlsAvailable, aiByokSettings, document) {
                    // Every argument is also a key.
                    // cloudTtsControlsAvailable and aiByokSettings are plain values, so toggling
                    // either one rebuilds the retry handler instead of leaving the old settings in
                    // the closure.
                    { stopPdfCloudTts(
                        pdfScope, pdfTtsJob, ttsAdapter,
                        pdfExtrasState, cloudTtsControlsAvailable, aiByokSettings, document
                    ) }
                },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp, bottom = 4.dp)
            )
        }
    }
    // This is composed after the overlay, so in the column it always sits beneath the TTS controls
    // when they are shown. It is centered like the overlay, with 16dp side padding and a slightly
    // smaller top gap (6dp vs 8dp above the overlay, 4dp below each).
    DesktopPdfBottomMarkupDock(
        isTextSelectionMode = isTextSelectionMode,
        selectedTool = selectedTool,
        selectedColor = selectedColor,
        strokeWidth = strokeWidth,
        pdfHighlighterColors = pdfHighlighterColors,
        isRichTextMode = isRichTextMode,
        pdfState = pdfState,
        richTextController = richTextController,
        pdfScope = pdfScope,
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        document = document,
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
        pageIndex = pageIndex,
        isPdfSearchActive = isPdfSearchActive,
        pdfSelectionSheetActive = pdfSelectionSheetActive,
        annotations = annotations,
        isHighlighterSnapEnabled = isHighlighterSnapEnabled,
        onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
        externalLinkDialogUrl = externalLinkDialogUrl,
        pdfExtrasState = pdfExtrasState,
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 4.dp)
    )
}

// Bottom chrome wiring of the PDF reader: builds the navigation, page-scrub and jump-history
// callbacks and hands them to the chrome.

@Composable
private fun DesktopPdfReaderBottomChrome(
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfPageLabel: String,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    isPdfSearchActive: Boolean,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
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
    pdfScope: CoroutineScope,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    pdfZoomSettleSequence: MutableIntState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    pageScrubStartPage: MutableState<Int?>,
    pageScrubPreview: MutableState<Int?>,
    cloudTtsControlsAvailable: Boolean,
    aiByokSettings: ReaderAiByokSettings,
    credits: Int,
    showPaidCredits: Boolean,
    isPdfTtsOverlayCollapsed: MutableState<Boolean>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pdfTtsJob: MutableState<Job?>,
    onCloudTtsEntitlementRequired: () -> Boolean,
    stringResolver: SharedStringResolver,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    onPaidFeatureError: (String?) -> Unit,
    isTextSelectionMode: Boolean,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    strokeWidth: Float,
    pdfHighlighterColors: List<Int>,
    pdfSelectionSheetActive: Boolean,
    annotations: List<SharedPdfAnnotation>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    externalLinkDialogUrl: MutableState<String?>,
) {
    // The chrome takes its arguments by position, so their order is the contract. The seven
    // callbacks before the content lambda are, in order: first navigation, second navigation,
    // scrub value change, scrub finished, jump back, jump forward and clear history. Six of them
    // take no parameters, so swapping two still compiles but rewires the buttons without any
    // error. The sixth argument is the negation of isPdfSearchActive, so the chrome receives false
    // whenever search is active. backPage and forwardPage are read from jumpHistory during
    // composition, which subscribes this composable to that state. The clear callback assigns the
    // result of clear() back to jumpHistory.value, and that assignment notifies the readers of
    // backPage and forwardPage.
    DesktopPdfFullscreenBottomChrome(
        pageIndex,
        document.pageCount,
        pdfPageLabel,
        canGoPrevious,
        canGoNext,
        !isPdfSearchActive,
        jumpHistory.value.backPage,
        jumpHistory.value.forwardPage,
        {
            // pageIndex, displayMode and zoomSpec are plain values captured when this lambda is
            // created, so a click uses the values from the latest composition. The MutableState,
            // scroll, list and AtomicReference arguments are holders, so the callee reads and
            // writes their contents at the moment of the click. The same capture rule applies to
            // every callback in this call.
            goToPage(
                target = previousPdfPageTarget(displayMode, pageIndex, document, pdfReaderSettings),
                displayMode = displayMode,
                pageIndex = pageIndex,
                document = document,
                pdfReaderSettings = pdfReaderSettings,
                richTextController = richTextController,
                pdfScope = pdfScope,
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
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                verticalListState = verticalListState,
            )
        },
        {
            // Takes exactly the same arguments as the first navigation callback. When adding
            // state, keep the two lists in step.
            goToPage(
                target = nextPdfPageTarget(displayMode, pageIndex, document, pdfReaderSettings),
                displayMode = displayMode,
                pageIndex = pageIndex,
                document = document,
                pdfReaderSettings = pdfReaderSettings,
                richTextController = richTextController,
                pdfScope = pdfScope,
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
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                verticalListState = verticalListState,
            )
        },
        { page ->
            updatePdfPageScrub(
                value = page.toFloat(),
                document = document,
                displayMode = displayMode,
                pageScrubStartPage = pageScrubStartPage,
                pdfState = pdfState,
                pdfReaderSettings = pdfReaderSettings,
                pageScrubPreview = pageScrubPreview,
            )
        },
        {
            // Scrubbing is split across two callbacks. The value-change callback gets only the
            // page, document, display mode, settings, annotation state and the two scrub holders.
            // This finished callback also gets jumpHistory and every zoom, scroll, selection and
            // ink holder. Anything that records a jump or moves the view for a scrub has to live
            // in this path, because the value-change path cannot reach those holders through its
            // arguments. Both callbacks share pageScrubStartPage and pageScrubPreview, and these
            // carry the scrub from the drag to its end.
            finishPdfPageScrub(
                document = document,
                pageScrubStartPage = pageScrubStartPage,
                pageScrubPreview = pageScrubPreview,
                pdfState = pdfState,
                jumpHistory = jumpHistory,
                displayMode = displayMode,
                richTextController = richTextController,
                pdfScope = pdfScope,
                pdfReaderSettings = pdfReaderSettings,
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
            )
        },
        {
            // Jump back and jump forward take identical argument lists and differ only in the
            // function called. jumpHistory is passed as the state holder rather than its value, so
            // the callee can write the updated history back and the chrome's back and forward
            // pages follow.
            goBackInJumpHistory(
                jumpHistory = jumpHistory,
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
            )
        },
        {
            goForwardInJumpHistory(
                jumpHistory = jumpHistory,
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
            )
        },
        { jumpHistory.value = jumpHistory.value.clear() },
    ) {
        // The content lambda receives isPdfSearchActive as it is, unlike the chrome's negated
        // sixth argument. It also gets the TTS, AI credit and ink-tool inputs that the navigation
        // callbacks never see. pdfScope is the scope handed to both the navigation callbacks and
        // this content.
        pdfReaderScreenBottomChromeContent(
            cloudTtsControlsAvailable = cloudTtsControlsAvailable,
            aiByokSettings = aiByokSettings,
            credits = credits,
            showPaidCredits = showPaidCredits,
            isPdfTtsOverlayCollapsed = isPdfTtsOverlayCollapsed,
            pdfExtrasState = pdfExtrasState,
            pdfScope = pdfScope,
            ttsAdapter = ttsAdapter,
            pageIndex = pageIndex,
            pdfTtsJob = pdfTtsJob,
            document = document,
            onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
            stringResolver = stringResolver,
            ttsReplacementPreferences = ttsReplacementPreferences,
            pdfState = pdfState,
            displayMode = displayMode,
            pdfReaderSettings = pdfReaderSettings,
            isRichTextMode = isRichTextMode,
            richTextController = richTextController,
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
            pdfZoomPreview = pdfZoomPreview,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            pdfZoomSettleSequence = pdfZoomSettleSequence,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
            pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
            verticalListState = verticalListState,
            onPaidFeatureError = onPaidFeatureError,
            isTextSelectionMode = isTextSelectionMode,
            selectedTool = selectedTool,
            selectedColor = selectedColor,
            strokeWidth = strokeWidth,
            pdfHighlighterColors = pdfHighlighterColors,
            isPdfSearchActive = isPdfSearchActive,
            pdfSelectionSheetActive = pdfSelectionSheetActive,
            annotations = annotations,
            isHighlighterSnapEnabled = isHighlighterSnapEnabled,
            onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
            externalLinkDialogUrl = externalLinkDialogUrl,
        )
    }
}

// Scrolls both page axes by the drag delta.
private fun pagePanHandler(pdfScope: CoroutineScope, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState): (Offset) -> Unit {
    // Each pan event launches its own coroutine, so back-to-back drags can have several scrolls in
    // flight at once.
    return { pan ->
        pdfScope.launch {
            // The delta is negated so the page follows the pointer: a drag of pan.x = +10 lowers
            // the horizontal scroll value by 10, and ScrollState.scrollBy stops at 0 and maxValue.
            pageHorizontalScrollState.scrollBy(-pan.x)
            // Runs after the horizontal scroll within the same coroutine, so the two axes move one
            // after the other, not as one step.
            pageVerticalScrollState.scrollBy(-pan.y)
        }
    }
}

/**
 * Runs the DEFINE AI action on the selected text. Only selection.text is passed on. pageIndex is
 * captured when the handler is built, so a handler kept past a page change reports the old page.
 */
private fun defineSelectedTextHandler(
    aiByokSettings: ReaderAiByokSettings,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    pdfScope: CoroutineScope,
    pdfAiResultRequestIdDelegate: MutableState<Long>,
    dismissedPdfAiResultRequestIdDelegate: MutableState<Long?>,
    pdfExtrasStateDelegate: MutableState<ReaderExtrasState>,
    aiAdapter: AiAdapter,
    onPaidFeatureError: (String?) -> Unit,
    document: DesktopPdfDocument,
    pageIndex: Int,
    pdfHubSummaryResultDelegate: MutableState<SummarizationResult?>,
    summaryCacheStore: DesktopSummaryCacheStore,
): (DesktopPdfTextSelection) -> Unit = { selection ->
    runPdfAiAction(
        aiByokSettings = aiByokSettings,
        onReaderAiEntitlementRequired = onReaderAiEntitlementRequired,
        scope = pdfScope,
        pdfAiResultRequestId = pdfAiResultRequestIdDelegate,
        dismissedPdfAiResultRequestId = dismissedPdfAiResultRequestIdDelegate,
        pdfExtrasState = pdfExtrasStateDelegate,
        aiAdapter = aiAdapter,
        onPaidFeatureError = onPaidFeatureError,
        document = document,
        pageIndex = pageIndex,
        pdfHubSummaryResult = pdfHubSummaryResultDelegate,
        summaryCacheStore = summaryCacheStore,
        feature = ReaderAiFeature.DEFINE,
        text = selection.text,
    )
}
/**
 * Passes the selected text to the cloud TTS toggle together with all reader, selection, zoom and
 * scroll state that the toggle receives. pageIndex and displayMode are fixed when the handler is
 * built.
 */
private fun cloudTtsSelectedTextHandler(
    aiByokSettings: ReaderAiByokSettings,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    onCloudTtsEntitlementRequired: () -> Boolean,
    pageIndex: Int,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    document: DesktopPdfDocument,
    pdfExtrasStateDelegate: MutableState<ReaderExtrasState>,
    pdfScope: CoroutineScope,
    pdfTtsJobDelegate: MutableState<Job?>,
    cloudTtsControlsAvailable: Boolean,
    stringResolver: SharedStringResolver,
    pdfStateDelegate: MutableState<SharedPdfReaderState>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    isRichTextModeDelegate: MutableState<Boolean>,
    activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    eraserPositionDelegate: MutableState<Offset?>,
    selectionStartIndexDelegate: MutableState<Int?>,
    selectionEndIndexDelegate: MutableState<Int?>,
    selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetDelegate: MutableState<Offset?>,
    activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistoryDelegate: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreviewDelegate: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequenceDelegate: MutableIntState,
    pdfNavigationScrollRestoreSequenceDelegate: MutableIntState,
    pendingPdfNavigationScrollRestoreDelegate: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    onPaidFeatureError: (String?) -> Unit,
): (DesktopPdfTextSelection) -> Unit = { selection ->
    togglePdfCloudTts(
        aiByokSettings = aiByokSettings,
        ttsAdapter = ttsAdapter,
        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
        pageIndex = pageIndex,
        ttsReplacementPreferences = ttsReplacementPreferences,
        document = document,
        pdfExtrasState = pdfExtrasStateDelegate,
        pdfScope = pdfScope,
        pdfTtsJob = pdfTtsJobDelegate,
        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
        stringResolver = stringResolver,
        pdfState = pdfStateDelegate,
        displayMode = displayMode,
        richTextController = richTextController,
        pdfReaderSettings = pdfReaderSettingsDelegate,
        isRichTextMode = isRichTextModeDelegate,
        activeTextDraft = activeTextDraftDelegate,
        zoomSpec = zoomSpec,
        documentHandleId = documentHandleId,
        activeStroke = activeStrokeDelegate,
        eraserPosition = eraserPositionDelegate,
        selectionStartIndex = selectionStartIndexDelegate,
        selectionEndIndex = selectionEndIndexDelegate,
        selectionStartHit = selectionStartHitDelegate,
        selectionEndHit = selectionEndHitDelegate,
        textSelection = textSelectionDelegate,
        selectionMenuOffset = selectionMenuOffsetDelegate,
        activeSelectionHandle = activeSelectionHandleDelegate,
        jumpHistory = jumpHistoryDelegate,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreview = pdfZoomPreviewDelegate,
        pdfZoomSettleSequence = pdfZoomSettleSequenceDelegate,
        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequenceDelegate,
        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestoreDelegate,
        verticalListState = verticalListState,
        onPaidFeatureError = onPaidFeatureError,
        text = selection.text,
    )
}

/**
 * Wraps a single new annotation in an AnnotationAdded action. It is dispatched with the same
 * stroke, eraser and selection state that other PDF actions get.
 */
private fun annotationAddedHandler(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfStateDelegate: MutableState<SharedPdfReaderState>,
    activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    eraserPositionDelegate: MutableState<Offset?>,
    selectionStartIndexDelegate: MutableState<Int?>,
    selectionEndIndexDelegate: MutableState<Int?>,
    selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetDelegate: MutableState<Offset?>,
    activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>,
): (SharedPdfAnnotation) -> Unit = { annotation ->
    dispatchPdf(
        zoomSpec = zoomSpec,
        document = document,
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
        action = SharedPdfReaderAction.AnnotationAdded(annotation),
    )
}
/**
 * Sends the whole annotation list as one AnnotationsChanged action rather than one action per
 * item. An empty list is passed through unchanged.
 */
private fun annotationsChangedHandler(zoomSpec: PdfZoomSpec, document: DesktopPdfDocument, documentHandleId: Long, pdfStateDelegate: MutableState<SharedPdfReaderState>, activeStrokeDelegate: MutableState<List<PdfPagePoint>>, eraserPositionDelegate: MutableState<Offset?>, selectionStartIndexDelegate: MutableState<Int?>, selectionEndIndexDelegate: MutableState<Int?>, selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>, selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>, textSelectionDelegate: MutableState<DesktopPdfTextSelection?>, selectionMenuOffsetDelegate: MutableState<Offset?>, activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>): (List<SharedPdfAnnotation>) -> Unit {
    return { annotations ->
        dispatchPdf(zoomSpec = zoomSpec, document = document, documentHandleId = documentHandleId, pdfState = pdfStateDelegate, activeStroke = activeStrokeDelegate, eraserPosition = eraserPositionDelegate, selectionStartIndex = selectionStartIndexDelegate, selectionEndIndex = selectionEndIndexDelegate, selectionStartHit = selectionStartHitDelegate, selectionEndHit = selectionEndHitDelegate, textSelection = textSelectionDelegate, selectionMenuOffset = selectionMenuOffsetDelegate, activeSelectionHandle = activeSelectionHandleDelegate, action = SharedPdfReaderAction.AnnotationsChanged(annotations))
    }
}
/**
 * Page-change reports sent to this callback are discarded.
 */
private fun ignoredPageChangeHandler(): (Int) -> Unit {
    return { }
}
/**
 * Stores the canvas size for any page index it is given. It does not touch the single current-page
 * canvas size.
 */
private fun spreadPageCanvasSizeHandler(paginatedPageCanvasSizes: SnapshotStateMap<Int, IntSize>): (Int, IntSize) -> Unit {
    return { page, size ->
        paginatedPageCanvasSizes[page] = size
    }
}
private fun paginatedPageSizeHandler(pageIndex: Int, currentPageRender: DesktopPdfPageRender, scale: Float, pageDisplayScale: Float, pageRenderScale: Float, paginatedPageCanvasSizes: SnapshotStateMap<Int, IntSize>, pageCanvasSizeDelegate: MutableState<IntSize>, pageZoomPreview: DesktopPdfZoomPreview?, pdfZoomSettleSequenceDelegate: MutableIntState): (IntSize) -> Unit {
    return { size ->
        if (pageCanvasSizeDelegate.value != size) {
            logPdfZoomSettle {
                "page_size seq=${pdfZoomSettleSequenceDelegate.value} mode=pagination page=${pageIndex + 1} " +
                    "prev=${pageCanvasSizeDelegate.value.formatLogSize()} next=${size.formatLogSize()} " +
                    "scale=${scale.formatLogFloat()} preview=${pageZoomPreview != null} " +
                    "bitmap=${currentPageRender.width}x${currentPageRender.height}"
            }
            // Page numbers in the logs are 1-based (pageIndex 0 is logged as page=1), while the
            // map keys stay 0-based.
            logPdfSelection(
                "layout page=${pageIndex + 1} canvas=${size.formatLogSize()} " +
                    "bitmap=${currentPageRender.width}x${currentPageRender.height} requestedScale=${scale.formatLogFloat()} " +
                    "displayScale=${pageDisplayScale.formatLogFloat()} renderScale=${pageRenderScale.formatLogFloat()}",
            )
        }
        // Writes the current-page canvas size and the per-page map entry together, so the two
        // agree for this pageIndex.
        pageCanvasSizeDelegate.value = size
        paginatedPageCanvasSizes[pageIndex] = size
    }
}
private fun spreadPageRootOffsetHandler(paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>, paginatedSpreadPageIndices: List<Int>, paginatedPageRootOffsetDelegate: MutableState<Offset>, scale: Float, spreadZoomPreview: DesktopPdfZoomPreview?, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, pdfZoomSettleSequenceDelegate: MutableIntState): (Int, Offset) -> Unit {
    // Every spread page stores its own root offset, keyed by page index, before the anchor check.
    // A later report for the same page overwrites its entry, and nothing here removes entries.
    return { page, offset ->
        paginatedPageRootOffsets[page] = offset
        // Only the first index in paginatedSpreadPageIndices is the anchor that drives the shared
        // root offset; other spread pages go only into the per-page map. If the list is empty,
        // firstOrNull gives null, so no page is the anchor and the shared offset keeps its old
        // value.
        val isAnchorPage = paginatedSpreadPageIndices.firstOrNull() == page
        if (isAnchorPage) {
            // This compares against the stored value before the assignment below, so the log shows
            // the old and new root. Moving the assignment above the check would make the two
            // always equal and silence the log.
            if (offset != paginatedPageRootOffsetDelegate.value) {
                logPdfZoomSettle {
                    "page_layout seq=${pdfZoomSettleSequenceDelegate.value} mode=spread page=${page + 1} " +
                        "prevRoot=${paginatedPageRootOffsetDelegate.value.formatLogOffset()} nextRoot=${offset.formatLogOffset()} " +
                        "scale=${scale.formatLogFloat()} preview=${spreadZoomPreview != null} " +
                        "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value}"
                }
            }
            paginatedPageRootOffsetDelegate.value = offset
        }
    }
}

private fun paginatedPagePositionedHandler(paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>, pageIndex: Int, paginatedPageRootOffsetDelegate: MutableState<Offset>, scale: Float, pageZoomPreview: DesktopPdfZoomPreview?, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, pdfZoomSettleSequenceDelegate: MutableIntState, pageCanvasSizeDelegate: MutableState<IntSize>): (LayoutCoordinates) -> Unit {
    return { coordinates ->
        val rootOffset = coordinates.positionInRoot()
        // The check must come before the two writes below; otherwise prevRoot would already equal
        // nextRoot and the change would never be logged.
        if (rootOffset != paginatedPageRootOffsetDelegate.value) {
            logPdfZoomSettle {
                "page_layout seq=${pdfZoomSettleSequenceDelegate.value} mode=pagination page=${pageIndex + 1} " +
                    "prevRoot=${paginatedPageRootOffsetDelegate.value.formatLogOffset()} nextRoot=${rootOffset.formatLogOffset()} " +
                    "scale=${scale.formatLogFloat()} preview=${pageZoomPreview != null} " +
                    "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} " +
                    "canvas=${pageCanvasSizeDelegate.value.formatLogSize()}"
            }
        }
        // Like the size handler, the stored offset and the map entry for pageIndex are written on
        // every layout pass, whether or not the position moved.
        paginatedPageRootOffsetDelegate.value = rootOffset
        paginatedPageRootOffsets[pageIndex] = rootOffset
    }
}
/**
 * Stores the viewport size on every call, with no change check or logging.
 */
private fun zoomViewportSizeHandler(pdfZoomViewportSizeDelegate: MutableState<IntSize>): (IntSize) -> Unit {
    return { size ->
        pdfZoomViewportSizeDelegate.value = size
    }
}
private fun zoomViewportPositionedHandler(pdfZoomViewportRootOffsetDelegate: MutableState<Offset>, scale: Float, pdfZoomSettleSequenceDelegate: MutableIntState, pdfZoomPreviewDelegate: MutableState<DesktopPdfZoomPreview?>): (LayoutCoordinates) -> Unit {
    return { coordinates ->
        val rootOffset = coordinates.positionInRoot()
        // Logs only when the viewport moves in the root. The stored offset is still written on
        // every pass.
        if (rootOffset != pdfZoomViewportRootOffsetDelegate.value) {
            logPdfZoomSettle {
                "viewport_layout seq=${pdfZoomSettleSequenceDelegate.value} mode=pagination " +
                    "prev=${pdfZoomViewportRootOffsetDelegate.value.formatLogOffset()} " +
                    "next=${rootOffset.formatLogOffset()} scale=${scale.formatLogFloat()} preview=${pdfZoomPreviewDelegate.value != null}"
            }
        }
        pdfZoomViewportRootOffsetDelegate.value = rootOffset
    }
}

// Callbacks of the PDF reader screen that pass text draft, annotation and selection
// changes on to the shared state and the document.

private fun onActiveTextDraftChanged(
    pageCanvasSize: MutableState<IntSize>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    text: String,
) {
    // The canvas size is read at call time and passed as a plain value. The draft update uses the
    // size current when the text changes, not a later one.
    updateActiveTextDraft(
        activeTextDraft = activeTextDraft,
        textStyleConfig = textStyleConfig,
        zoomSpec = zoomSpec,
        document = document,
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
        text = text,
        pageSize = pageCanvasSize.value,
    )
}

/**
 * Applies edited text to an existing annotation. All changes go through updateAnnotation with the
 * same shared state as a bounds change.
 */
private fun onAnnotationTextChanged(
    annotation: SharedPdfAnnotation,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    text: String,
) {
    // Only the text is replaced. The caller's annotation object stays unchanged, and its copy
    // keeps all other fields, including the bounds.
    updateAnnotation(
        zoomSpec = zoomSpec,
        document = document,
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
        annotation = annotation.copy(text = text),
    )
}

/**
 * Applies new page bounds to an existing annotation, as when it is moved or resized.
 */
private fun onAnnotationBoundsChanged(
    annotation: SharedPdfAnnotation,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    nextBounds: PdfPageBounds,
) {
    // Only the bounds are replaced. The copy keeps the annotation's text and other fields, so a
    // move or resize does not touch its content.
    updateAnnotation(
        zoomSpec = zoomSpec,
        document = document,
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
        annotation = annotation.copy(rect = nextBounds),
    )
}

/**
 * Highlights the current text selection with the picked ARGB color, then clears the selection.
 */
private fun onHighlightColorPicked(
    textSelection: MutableState<DesktopPdfTextSelection?>,
    pageIndex: Int,
    pageCanvasSize: MutableState<IntSize>,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    colorArgb: Int,
) {
    // Nothing is highlighted when no text is selected. The selection is read here, before it is
    // cleared below, because clearing first would always leave it null.
    textSelection.value?.let { selection ->
        highlightSelection(
            selection = selection,
            pageIndex = pageIndex,
            canvasSize = pageCanvasSize.value,
            document = document,
            zoomSpec = zoomSpec,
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
            colorArgb = colorArgb,
        )
    }
    // Runs whether or not a highlight was made, so picking a color always ends with the selection
    // state reset, even with no selection.
    clearSelection(
        textSelection = textSelection,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
    )
}

/**
 * Bottom-sheet content for the selected text highlight. It wires the editor's edit, done, dismiss,
 * copy, color and look-up actions to the shared PDF selection and ink state.
 */
@Composable
private fun TextHighlightSheetContent(
    selectedTextHighlight: SharedPdfAnnotation,
    pdfState: MutableState<SharedPdfReaderState>,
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
    pdfReaderFocusRestoreRequest: MutableIntState,
    clipboardManager: ClipboardManager,
    featurePolicy: SharedFeaturePolicy,
    pdfHighlighterColors: List<Int>,
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    selectedColor: Int,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    selectedTool: PdfInkTool,
) {
    // Rebuilt only when one of these keys changes, so the editor receives the same callback
    // instance across recompositions otherwise. Adding a new captured value without adding it as a
    // key would leave the callback using the old one.
    val onSelectedTextHighlightChange = remember(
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
    ) {
        { updatedAnnotation: SharedPdfAnnotation ->
            updateAnnotation(
                annotation = updatedAnnotation,
                zoomSpec = zoomSpec,
                document = document,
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
            )
        }
    }
    // Not remembered, so a new lambda is created on every recomposition and always captures the
    // selectedTextHighlight passed to this call.
    val onUpdateSelectedTextHighlight = {
        updateSelectedTextHighlight(
            selectedTextHighlight = selectedTextHighlight,
            zoomSpec = zoomSpec,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            pdfState = pdfState,
            document = document,
            documentHandleId = documentHandleId,
            pdfReaderFocusRestoreRequest = pdfReaderFocusRestoreRequest,
        )
    }
    // Unlike the change callback, dismissal does not depend on the highlight, document or handle
    // id. It also carries pdfReaderFocusRestoreRequest, which the change callback does not pass.
    val onDismiss = remember(
        zoomSpec,
        activeStroke,
        eraserPosition,
        selectionStartIndex,
        selectionEndIndex,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        pdfState,
        pdfReaderFocusRestoreRequest,
    ) {
        {
            dismissSelectedTextHighlightSheet(
                zoomSpec = zoomSpec,
                activeStroke = activeStroke,
                eraserPosition = eraserPosition,
                selectionStartIndex = selectionStartIndex,
                selectionEndIndex = selectionEndIndex,
                selectionStartHit = selectionStartHit,
                selectionEndHit = selectionEndHit,
                textSelection = textSelection,
                selectionMenuOffset = selectionMenuOffset,
                activeSelectionHandle = activeSelectionHandle,
                pdfState = pdfState,
                pdfReaderFocusRestoreRequest = pdfReaderFocusRestoreRequest,
            )
        }
    }
    // The text goes to the clipboard before the sheet is dismissed, and the dismissal uses the
    // same reset arguments as onDismiss.
    val onCopy = {
        clipboardManager.setText(AnnotatedString(selectedTextHighlight.text))
        dismissSelectedTextHighlightSheet(
            zoomSpec = zoomSpec,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            pdfState = pdfState,
            pdfReaderFocusRestoreRequest = pdfReaderFocusRestoreRequest,
        )
    }
    // This flag only decides whether the look-up action is shown; onLookUp is built either way.
    val externalLookup = featurePolicy.externalLookup
    // The keys include the palette, selected color, tool and change callback along with the
    // selection state, so a palette edit or tool switch yields a new action. Without them a color
    // tap would act on the palette as it was when first remembered.
    val onPdfHighlighterPaletteAction = remember(
        pdfHighlighterPalette,
        selectedColor,
        onPdfHighlighterPaletteChange,
        selectedTool,
        pdfState,
        zoomSpec,
        document,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStartIndex,
        selectionEndIndex,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
    ) {
        { color: Int ->
            pdfHighlighterPaletteAction(
                color = color,
                pdfHighlighterPalette = pdfHighlighterPalette,
                onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
                selectedTool = selectedTool,
                selectedColor = selectedColor,
                zoomSpec = zoomSpec,
                document = document,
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
            )
        }
    }
    // Also not remembered, so it reads the current highlight and featurePolicy each time this
    // function runs.
    val onLookUp = {
        lookUpSelectedTextHighlight(
            selectedTextHighlight = selectedTextHighlight,
            featurePolicy = featurePolicy,
            zoomSpec = zoomSpec,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            pdfState = pdfState,
            pdfReaderFocusRestoreRequest = pdfReaderFocusRestoreRequest,
        )
    }
    DesktopPdfAnnotationEditor(
        annotation = selectedTextHighlight,
        onAnnotationChange = onSelectedTextHighlightChange,
        onDone = onUpdateSelectedTextHighlight,
        onDismiss = onDismiss,
        onCopy = onCopy,
        showLookUp = externalLookup,
        highlighterColors = pdfHighlighterColors,
        onHighlighterAction = onPdfHighlighterPaletteAction,
        onLookUp = onLookUp,
        onDelete = {
            deleteSelectedTextHighlight(
                zoomSpec, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
                textSelection, selectionMenuOffset, activeSelectionHandle, pdfState, document, documentHandleId,
                pdfReaderFocusRestoreRequest, selectedTextHighlight,
            )
        },
    )
}

/**
 * Panel for an annotation embedded in the PDF file. It offers only copy and dismiss.
 */
@Composable
private fun EmbeddedAnnotationPanelContent(
    selectedEmbeddedAnnotation: SharedPdfEmbeddedAnnotation,
    clipboardManager: ClipboardManager,
    selectedEmbeddedAnnotationId: MutableState<String?>,
) {
    // Copies the string built by threadText, not a single field of the annotation.
    val onCopy = {
        clipboardManager.setText(AnnotatedString(threadText(selectedEmbeddedAnnotation)))
    }
    // Clearing the selected id is the whole dismissal here. There is no focus-restore request,
    // unlike the highlight sheet.
    val onDismiss = {
        selectedEmbeddedAnnotationId.value = null
    }
    DesktopPdfEmbeddedAnnotationPanel(
        annotation = selectedEmbeddedAnnotation,
        onCopy = onCopy,
        onDismiss = onDismiss,
    )
}

// Marks the current AI request as dismissed and clears the shown AI result.
private fun resetPdfAiResult(
    pdfAiResultRequestId: MutableState<Long>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
) {
    // Copies the current request id into the dismissed slot. The two ids then compare equal until
    // pdfAiResultRequestId changes.
    dismissedPdfAiResultRequestId.value = pdfAiResultRequestId.value
    // copy keeps every other extras field and resets only aiResultState to its default.
    pdfExtrasState.value = pdfExtrasState.value.copy(
        aiResult = ReaderAiResultState(),
    )
}

// Workspace content of the PDF reader screen: the hidden rich-text input,
// the search overlay, the vertical, two-page spread or single-page viewer
// with zoom gestures, the zoom indicator, the AI hub and bottom sheets, and
// the file-action loading overlay.
@Composable
internal fun BoxScope.PdfReaderWorkspace(
    richTextController: SharedPdfRichTextController,
    isRichTextMode: Boolean,
    isPdfSearchActive: Boolean,
    showPdfSearchResultsPanel: Boolean,
    searchQuery: String,
    searchResults: List<DesktopPdfSearchResult>,
    activeSearchIndex: Int,
    searchHighlightMode: SearchHighlightMode,
    isSearchIndexing: Boolean,
    indexedSearchPageCount: Int,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pdfThemeStyle: DesktopPdfThemeStyle,
    pdfVerticalPageGapVisible: Boolean,
    isFullscreen: Boolean,
    isPdfTwoPageSpread: Boolean,
    scale: Float,
    zoomSpec: PdfZoomSpec,
    pageIndex: Int,
    verticalListState: LazyListState,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    density: Density,
    pdfZoomPreview: DesktopPdfZoomPreview?,
    pdfZoomViewportRootOffset: Offset,
    pdfZoomViewportSize: IntSize,
    paginatedVisiblePageIndices: List<Int>,
    renderedPage: DesktopPdfPageRender?,
    renderedPageIndex: Int?,
    renderError: String?,
    isRendering: Boolean,
    pageScrubPreview: DesktopPdfPageScrubPreview?,
    pdfPageScrubPreviewLabel: String,
    showPdfZoomIndicator: Boolean,
    showPdfAiHub: Boolean,
    pdfHubBookKey: String,
    pdfHubBookTitle: String,
    summaryCacheStore: DesktopSummaryCacheStore,
    pdfHubSummaryResult: SummarizationResult?,
    isPdfHubSummaryLoading: Boolean,
    credits: Int,
    showPaidCredits: Boolean,
    selectedTextHighlight: SharedPdfAnnotation?,
    selectedEmbeddedAnnotation: SharedPdfEmbeddedAnnotation?,
    aiResult: ReaderAiResultState,
    isPdfFileActionLoading: Boolean,
    dispatchPdf: (SharedPdfReaderAction) -> Unit,
    onSearchResultSelected: (Int) -> Unit,
    onPreviousSearchResult: () -> Unit,
    onNextSearchResult: () -> Unit,
    onPdfZoomViewportSizeChanged: (IntSize) -> Unit,
    onPdfZoomViewportPositioned: (LayoutCoordinates) -> Unit,
    onZoomGesture: (Float, Offset, Boolean) -> Unit,
    paginatedZoomPageRoot: (Int) -> Offset?,
    verticalPages: LazyListScope.() -> Unit,
    spreadPage: @Composable (Int, DesktopPdfZoomPreview?, Offset?, DesktopPdfZoomScrollBounds?) -> Unit,
    paginatedPage: @Composable (DesktopPdfPaginatedPageDisplay, Int) -> Unit,
    zoomIndicatorContent: @Composable AnimatedVisibilityScope.() -> Unit,
    onGeneratePdfHubSummary: (Boolean) -> Unit,
    onClearPdfHubSummary: () -> Unit,
    onShowPdfAiHubChange: (Boolean) -> Unit,
    onDismissTextHighlight: () -> Unit,
    textHighlightSheetContent: @Composable () -> Unit,
    onDismissEmbeddedAnnotation: () -> Unit,
    embeddedAnnotationSheetContent: @Composable () -> Unit,
    onDismissAiResult: () -> Unit,
) {
    // The hidden input sits at zIndex 10 so it stays above the page viewport drawn after it.
    SharedPdfRichTextHiddenInput(
        richTextController,
        isRichTextMode,
        Modifier
            .align(Alignment.BottomStart)
            .padding(start = 16.dp, bottom = 24.dp)
            .zIndex(10f),
    )
    DesktopPdfSearchOverlay(
        isPdfSearchActive,
        showPdfSearchResultsPanel,
        searchQuery,
        searchResults,
        activeSearchIndex,
        searchHighlightMode,
        isSearchIndexing,
        indexedSearchPageCount,
        document.pageCount,
        onSearchResultSelected,
        { dispatchPdf(SharedPdfReaderAction.SearchResultsPanelToggled) },
        onPreviousSearchResult,
        onNextSearchResult,
        { dispatchPdf(SharedPdfReaderAction.SearchHighlightModeToggled) },
    )
    // One background color serves the viewport, the scrollbar's dark check and the rounded
    // corners. The corners drop to 0 dp in fullscreen.
    val pdfViewportBackground =
        desktopPdfViewportBackgroundColor(
            displayMode,
            pdfThemeStyle.pageBackgroundColor,
            MaterialTheme.colorScheme.surfaceVariant,
            pdfVerticalPageGapVisible,
        )
    // Vertical scroll uses a lazy list of every page. Otherwise the two-page spread or the single
    // rendered page is used, each in a two-axis scroll.
    if (displayMode == PdfDisplayMode.VERTICAL_SCROLL) {
        val verticalPageGap =
            pdfVerticalPageGapDp(
                pdfVerticalPageGapVisible,
                desktopDefaultPdfVerticalPageGap,
            )
        // Here the Box itself does not scroll; the LazyColumn scrolls vertically, and the
        // horizontal scroll inside it handles pages wider than the viewport.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(pdfViewportBackground, RoundedCornerShape(if (isFullscreen) 0.dp else 4.dp))
                    .onSizeChanged(onPdfZoomViewportSizeChanged)
                    .onGloballyPositioned(onPdfZoomViewportPositioned)
                    .desktopPdfZoomGestures(scale, zoomSpec, onZoomGesture),
        ) {
            // The horizontal scroll wraps the list so zoomed pages wider than the viewport can be
            // panned. The padding sits inside the scroll, so it moves with the content.
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .horizontalScroll(pageHorizontalScrollState)
                        .padding(horizontal = 24.dp, vertical = 18.dp),
                state = verticalListState,
                verticalArrangement = Arrangement.spacedBy(verticalPageGap),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = verticalPages,
            )
            SharedPdfVerticalScrollbar(
                verticalListState,
                document.pageCount,
                pageIndex,
                pdfViewportBackground.luminance() < 0.5f,
                Modifier.align(Alignment.CenterEnd),
            )
            DesktopPdfPageScrubOverlay(
                pageScrubPreview,
                document.pageCount,
                pdfPageScrubPreviewLabel,
            )
        }
    } else if (isPdfTwoPageSpread) {
        // The size and position callbacks sit before the scroll modifiers, so they report the
        // visible viewport rather than the scrollable content. The gesture modifier also sits
        // outside the scroll.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(pdfViewportBackground, RoundedCornerShape(if (isFullscreen) 0.dp else 4.dp))
                    .onSizeChanged(onPdfZoomViewportSizeChanged)
                    .onGloballyPositioned(onPdfZoomViewportPositioned)
                    .desktopPdfZoomGestures(scale, zoomSpec, onZoomGesture)
                    .horizontalScroll(pageHorizontalScrollState)
                    .verticalScroll(pageVerticalScrollState)
                    .padding(24.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The spread gap follows the same visible-gap setting as the vertical list.
            val spreadPageGap = desktopPdfSpreadPageGapDp(pdfVerticalPageGapVisible)
            Row(
                horizontalArrangement = Arrangement.spacedBy(spreadPageGap, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // A zoom preview only drives the spread while it was started in pagination mode.
                val spreadZoomPreview =
                    pdfZoomPreview?.takeIf { it.displayMode == PdfDisplayMode.PAGINATION }
                // Predicted canvas size per visible page is its size times the clamped committed
                // scale, rounded and kept at least 1 px. For example, 612 x 792 at scale 1.5 gives
                // 918 x 1188. Indices without a page size are dropped from the map.
                val spreadPredictedPageCanvasSizes =
                    paginatedVisiblePageIndices
                        .mapNotNull { visiblePageIndex ->
                            document.pageSizes.getOrNull(visiblePageIndex)?.let { pageSize ->
                                val pageDisplayScale = zoomSpec.clamp(scale)
                                visiblePageIndex to
                                    IntSize(
                                        (pageSize.width * pageDisplayScale).roundToInt().coerceAtLeast(1),
                                        (pageSize.height * pageDisplayScale).roundToInt().coerceAtLeast(1),
                                    )
                            }
                        }.toMap()
                // The 24 dp padding and the gap passed here must match the Box padding and the Row
                // spacing below. Otherwise predicted page offsets and scroll maxima drift from the
                // real layout.
                val spreadLayoutPrediction =
                    spreadZoomPreview?.let {
                        desktopPdfSpreadLayoutPrediction(
                            pdfZoomViewportRootOffset,
                            pdfZoomViewportSize,
                            paginatedVisiblePageIndices,
                            spreadPredictedPageCanvasSizes,
                            pageHorizontalScrollState.value,
                            pageVerticalScrollState.value,
                            with(density) { 24.dp.toPx() },
                            with(density) { spreadPageGap.toPx() },
                        )
                    }
                // The predicted offset of the anchor page comes first; the measured position from
                // paginatedZoomPageRoot is only the fallback. The result is null when no
                // pagination preview is active.
                val spreadZoomAnchorPageRootOffset =
                    spreadZoomPreview?.pageIndex?.let { anchorPageIndex ->
                        spreadLayoutPrediction?.pageRootOffsets?.get(anchorPageIndex)
                            ?: paginatedZoomPageRoot(anchorPageIndex)
                    }
                // Scroll positions are the current values; the maxima come from the prediction
                // when there is one, so the preview can reach content that is not yet laid out at
                // the new scale.
                val spreadZoomScrollBounds =
                    spreadZoomPreview?.let {
                        DesktopPdfZoomScrollBounds(
                            pageHorizontalScrollState.value,
                            spreadLayoutPrediction?.maxHorizontalScroll ?: pageHorizontalScrollState.maxValue,
                            pageVerticalScrollState.value,
                            spreadLayoutPrediction?.maxVerticalScroll ?: pageVerticalScrollState.maxValue,
                        )
                    }
                // Every visible spread page gets the same preview, anchor offset and bounds, so
                // all pages zoom around one shared anchor.
                paginatedVisiblePageIndices.forEach { spreadPageIndex ->
                    spreadPage(
                        spreadPageIndex,
                        spreadZoomPreview,
                        spreadZoomAnchorPageRootOffset,
                        spreadZoomScrollBounds,
                    )
                }
            }
            DesktopPdfPageScrubOverlay(
                pageScrubPreview,
                document.pageCount,
                pdfPageScrubPreviewLabel,
            )
        }
    } else {
        // The modifier order matches the spread viewport, so zoom, size and position reporting
        // behave the same in both paginated modes.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(pdfViewportBackground, RoundedCornerShape(if (isFullscreen) 0.dp else 4.dp))
                    .onSizeChanged(onPdfZoomViewportSizeChanged)
                    .onGloballyPositioned(onPdfZoomViewportPositioned)
                    .desktopPdfZoomGestures(scale, zoomSpec, onZoomGesture)
                    .horizontalScroll(pageHorizontalScrollState)
                    .verticalScroll(pageVerticalScrollState)
                    .padding(24.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Only show a rendered bitmap that belongs to the current page.
            val paginatedPageDisplay =
                renderedPageIndex
                    ?.takeIf { displayPageIndex ->
                        renderedPage != null && desktopPdfRenderBelongsToPage(displayPageIndex, pageIndex)
                    }?.let { displayPageIndex ->
                        renderedPage?.let { render -> DesktopPdfPaginatedPageDisplay(displayPageIndex, render) }
                    }
            // An error replaces the page unless the shown bitmap's index equals pageIndex; a
            // bitmap accepted for another index still gives way to the error.
            if (renderError != null && paginatedPageDisplay?.pageIndex != pageIndex) {
                Text(
                    renderError,
                    color = MaterialTheme.colorScheme.error,
                )
            } else if (paginatedPageDisplay != null) {
                // Crossfade keys on the page index, so a new render of the same page swaps in
                // place without fading; only a page change fades, over 140 ms.
                Crossfade(
                    targetState = paginatedPageDisplay.pageIndex,
                    animationSpec = tween(durationMillis = 140),
                    label = "DesktopPdfPaginatedPage",
                ) { targetPageIndex ->
                    paginatedPage(paginatedPageDisplay, targetPageIndex)
                }
            } else if (isRendering) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(48.dp),
                )
            } else if (renderError != null) {
                Text(
                    renderError,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            DesktopPdfPageScrubOverlay(
                pageScrubPreview,
                document.pageCount,
                pdfPageScrubPreviewLabel,
            )
        }
    }
    AnimatedVisibility(
        visible = showPdfZoomIndicator,
        modifier =
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 16.dp, end = 16.dp),
        enter = fadeIn(),
        exit = fadeOut(),
        content = zoomIndicatorContent,
    )
    // At most one sheet shows, in this priority: AI hub, then text highlight, then embedded
    // annotation, then AI result.
    when {
        showPdfAiHub ->
            DesktopAiHubSheet(
                pdfHubBookKey,
                pdfHubBookTitle,
                pageIndex,
                readerString("pdf_page_short", "Page %1\$d", pageIndex + 1),
                summaryCacheStore,
                pdfHubSummaryResult,
                isPdfHubSummaryLoading,
                null,
                false,
                null,
                onGeneratePdfHubSummary,
                onClearPdfHubSummary,
                null,
                {},
                { onShowPdfAiHubChange(false) },
                credits,
                showPaidCredits,
            )
        selectedTextHighlight != null -> {
            DesktopReaderBottomSheet(
                desktopSheetTitle(selectedTextHighlight),
                onDismissTextHighlight,
            ) {
                textHighlightSheetContent()
            }
        }
        selectedEmbeddedAnnotation != null -> {
            DesktopReaderBottomSheet(
                readerString("desktop_pdf_comment", "PDF comment"),
                onDismissEmbeddedAnnotation,
            ) {
                embeddedAnnotationSheetContent()
            }
        }
        aiResult.hasContent -> {
            DesktopReaderAiResultSheet(
                aiResult,
                onDismissAiResult,
            )
        }
    }

    // The loading overlay is drawn last and uses a far higher zIndex than the hidden input, which
    // is at 10. It covers and dims the whole workspace while a file action runs.
    if (isPdfFileActionLoading) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.12f))
                    .zIndex(20_000f),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}

@Composable
private fun DesktopPdfFileActionNoticeDialog(
    notice: DesktopPdfFileActionNotice,
    onDismissRequest: () -> Unit
) {
    val confirmButton = @Composable {
        TextButton(onClick = onDismissRequest) {
            Text("OK")
        }
    }
    val title = @Composable {
        Text(notice.title)
    }
    // Error notices use the error color, everything else the regular surface text color.
    val text = @Composable {
        Text(
            text = notice.message,
            color = if (notice.isError) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
    }
    // OK and an outside dismissal share one callback, so callers cannot tell them apart.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        title = title,
        text = text
    )
}

// Commits a zoom change while keeping the content under the anchor in place: it records the state at
// zoom start, predicts the scroll targets, dispatches the zoom, then corrects the scroll over the next
// frames in a coroutine.
private fun applyAnchoredPdfZoom(
    zoomSpec: com.zenrivia.reader.shared.pdf.PdfZoomSpec,
    isPdfTwoPageSpread: Boolean,
    paginatedVisiblePageIndices: List<Int>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    density: androidx.compose.ui.unit.Density,
    document: DesktopPdfDocument,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfScope: CoroutineScope,
    pdfZoomSettleSequence: MutableIntState,
    currentPdfPageIndex: State<Int>,
    currentPdfDisplayMode: State<PdfDisplayMode>,
    renderedPageIndex: MutableState<Int?>,
    renderedPageScale: MutableState<Float?>,
    renderJob: MutableState<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomViewportRootOffset: MutableState<androidx.compose.ui.geometry.Offset>,
    paginatedPageRootOffsets: SnapshotStateMap<Int, androidx.compose.ui.geometry.Offset>,
    paginatedPageRootOffset: MutableState<Offset>,
    verticalListState: LazyListState,
    pdfZoomViewportSize: MutableState<androidx.compose.ui.unit.IntSize>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    verticalPageRootOffsets: SnapshotStateMap<Int, androidx.compose.ui.geometry.Offset>,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    oldZoom: Float,
    newZoom: Float,
    anchor: androidx.compose.ui.geometry.Offset?,
) {
    // A zero sequence is raised to 1 so this commit's log lines carry a nonzero tag. This function
    // only reads the value after that.
    if (pdfZoomSettleSequence.value == 0) {
        pdfZoomSettleSequence.value = 1
    }
    val zoomSettleSequence = pdfZoomSettleSequence.value
    val activePageIndex = currentPdfPageIndex.value
    val activeDisplayMode = currentPdfDisplayMode.value
    logPdfZoomPerf {
        "commit_start mode=$activeDisplayMode page=${activePageIndex + 1} " +
            "old=${formatLogFloat(oldZoom)} new=${formatLogFloat(newZoom)} anchor=${formatLogOffset(anchor)} " +
            "renderPage=${renderedPageIndex.value?.plus(1) ?: "none"} " +
            "renderScale=${renderedPageScale.value?.let { formatLogFloat(it) } ?: "none"} " +
            "renderJobActive=${renderJob.value?.isActive ?: false}"
    }
    val zoomPagePreview = pdfZoomPreview.value
    val savedViewportRootOffset = zoomPagePreview?.viewportRootOffset ?: pdfZoomViewportRootOffset.value
    val previewPageForZoomIndex = zoomPagePreview?.pageIndex ?: activePageIndex
    // A root recorded by the preview is preferred over the live map, because the live root may
    // already reflect preview movement. If both lookups fail, the single paginated root is the
    // last fallback.
    val savedPageRootOffset = zoomPagePreview?.pageRootOffset ?: paginatedZoomPageRoot(
        paginatedPageRootOffsets,
        paginatedPageRootOffset,
        currentPdfPageIndex,
        previewPageForZoomIndex,
    ) ?: paginatedPageRootOffset.value
    // This is the live root of the same page. It is only logged next to the saved root, so any
    // drift between the start of the preview and the commit shows up.
    val zoomRootAtCommitStart = paginatedZoomPageRoot(
        paginatedPageRootOffsets,
        paginatedPageRootOffset,
        currentPdfPageIndex,
        previewPageForZoomIndex,
    ) ?: paginatedPageRootOffset.value
    logPdfZoomSettle {
        "commit_start seq=$zoomSettleSequence mode=$activeDisplayMode " +
            "page=${activePageIndex + 1} old=${formatLogFloat(oldZoom)} " +
            "new=${formatLogFloat(newZoom)} anchor=${formatLogOffset(anchor)} " +
            "preview=${zoomPagePreview != null} " +
            "previewPage=${zoomPagePreview?.pageIndex?.let { it + 1 } ?: "none"} " +
            "previewBase=${zoomPagePreview?.baseZoom?.let { formatLogFloat(it) } ?: "none"} " +
            "previewZoom=${zoomPagePreview?.zoom?.let { formatLogFloat(it) } ?: "none"} " +
            "viewportStart=${formatLogOffset(savedViewportRootOffset)} " +
            "pageStart=${formatLogOffset(savedPageRootOffset)} " +
            "pageNow=${formatLogOffset(zoomRootAtCommitStart)} " +
            "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} " +
            "list=${verticalListState.firstVisibleItemIndex}:${verticalListState.firstVisibleItemScrollOffset} " +
            "renderPage=${renderedPageIndex.value?.plus(1) ?: "none"} " +
            "renderScale=${renderedPageScale.value?.let { formatLogFloat(it) } ?: "none"} " +
            "renderJob=${renderJob.value?.isActive ?: false}"
    }
    val rawTargetHorizontal = anchor?.let { fixedAnchor ->
        desktopPdfAnchoredScrollTarget(
            currentScroll = pageHorizontalScrollState.value,
            anchorInViewport = fixedAnchor.x,
            oldScale = oldZoom,
            newScale = newZoom,
        )
    }
    val rawTargetVertical = anchor?.let { fixedAnchor ->
        desktopPdfAnchoredScrollTarget(
            currentScroll = pageVerticalScrollState.value,
            anchorInViewport = fixedAnchor.y,
            oldScale = oldZoom,
            newScale = newZoom,
        )
    }
    val committedPaginationLayout = if (activeDisplayMode == PdfDisplayMode.PAGINATION) {
        // Page sizes are predicted at the zoom clamped to zoomSpec's range, while the anchor
        // scroll targets above use newZoom as given.
        val predictedZoom = zoomSpec.clamp(newZoom)
        if (isPdfTwoPageSpread) {
            desktopPdfSpreadLayoutPrediction(
                viewportRootOffset = pdfZoomViewportRootOffset.value,
                viewportSize = pdfZoomViewportSize.value,
                visiblePageIndices = paginatedVisiblePageIndices,
                pageSizesAtZoom = paginatedVisiblePageIndices.mapNotNull { pageIndex ->
                    document.pageSizes.getOrNull(pageIndex)?.let { pageSize ->
                        pageIndex to androidx.compose.ui.unit.IntSize(
                            width = (pageSize.width * predictedZoom).roundToInt().coerceAtLeast(1),
                            height = (pageSize.height * predictedZoom).roundToInt().coerceAtLeast(1),
                        )
                    }
                }.toMap(),
                contentPaddingPx = with(density) { 24.dp.toPx() },
                gapPx = with(density) {
                    desktopPdfSpreadPageGapDp(pdfReaderSettings.value.pdfVerticalPageGapVisible).toPx()
                },
                horizontalScroll = rawTargetHorizontal ?: pageHorizontalScrollState.value,
                verticalScroll = rawTargetVertical ?: pageVerticalScrollState.value,
            )
        } else {
            // If the page has no known size, there is no prediction and the targets stay
            // unclamped.
            document.pageSizes.getOrNull(previewPageForZoomIndex)?.let { pageSize ->
                val predictedSize = androidx.compose.ui.unit.IntSize(
                    width = (pageSize.width * predictedZoom).roundToInt().coerceAtLeast(1),
                    height = (pageSize.height * predictedZoom).roundToInt().coerceAtLeast(1),
                )
                desktopPdfSinglePageLayoutPrediction(
                    viewportRootOffset = pdfZoomViewportRootOffset.value,
                    viewportSize = pdfZoomViewportSize.value,
                    pageSizeAtZoom = predictedSize,
                    contentPaddingPx = with(density) { 24.dp.toPx() },
                    horizontalScroll = rawTargetHorizontal ?: pageHorizontalScrollState.value,
                    verticalScroll = rawTargetVertical ?: pageVerticalScrollState.value,
                )
            }
        }
    } else {
        null
    }
    // The ScrollState still reports the previous layout's maxValue until the new zoom is laid out,
    // and scrollTo would cut the target to that old range. Clamping to the predicted range avoids
    // this. For example, a raw target of 1800 with a predicted max of 1500 becomes 1500. With no
    // prediction, the raw target is kept as is.
    val targetHorizontal = rawTargetHorizontal?.let { target ->
        committedPaginationLayout?.let { layout ->
            target.coerceIn(0, layout.maxHorizontalScroll)
        } ?: target
    }
    val targetVertical = rawTargetVertical?.let { target ->
        committedPaginationLayout?.let { layout ->
            target.coerceIn(0, layout.maxVerticalScroll)
        } ?: target
    }
    val targetVerticalItem = if (
        activeDisplayMode == PdfDisplayMode.VERTICAL_SCROLL &&
        anchor != null
    ) {
        // If no list item lies under the anchor, there is no item target and vertical correction
        // can only use the horizontal target. The Triple holds the item index, its offset after
        // the zoom, and its root before the zoom.
        findVisiblePageItem(verticalListState, anchor)?.let { item ->
        val anchorOffset = desktopPdfAnchoredLazyItemScrollOffset(
            itemScrollOffset = item.offset,
            anchorInViewport = anchor.y,
            oldScale = oldZoom,
            newScale = newZoom,
        )
        // When the preview was on this same item, its recorded root is used as the pre-zoom
        // position, because the live map may already have moved.
        val oldPageRootOffset = if (zoomPagePreview?.pageIndex == item.index) {
            zoomPagePreview.pageRootOffset
        } else {
            verticalPageRootOffsets[item.index]
        }
        Triple(item.index, anchorOffset, oldPageRootOffset)
    } } else {
        null
    }
    logPdfZoomSettle {
        "commit_targets seq=$zoomSettleSequence mode=$activeDisplayMode " +
            "targetH=${targetHorizontal ?: "none"} targetV=${targetVertical ?: "none"} " +
            "rawH=${rawTargetHorizontal ?: "none"} rawV=${rawTargetVertical ?: "none"} " +
            "predictedMaxH=${committedPaginationLayout?.maxHorizontalScroll ?: "none"} " +
            "predictedMaxV=${committedPaginationLayout?.maxVerticalScroll ?: "none"} " +
            "targetItem=${targetVerticalItem?.first?.plus(1) ?: "none"} " +
            "targetItemOffset=${targetVerticalItem?.second ?: "none"} " +
            "targetItemRoot=${formatLogOffset(targetVerticalItem?.third)}"
    }
    // Only a preview that is still the current one is replaced; otherwise the original is cleared later.
    val committedZoomPagePreview = zoomPagePreview?.copy(
        commitTargetHorizontalScroll = targetHorizontal,
        commitTargetVerticalScroll = targetVertical.takeIf { activeDisplayMode == PdfDisplayMode.PAGINATION },
    )?.let { preview ->
        if (pdfZoomPreview.value == zoomPagePreview) {
            pdfZoomPreview.value = preview
            logPdfZoomSettle {
                "preview_commit_targets seq=$zoomSettleSequence " +
                    "targetH=${targetHorizontal ?: "none"} targetV=${targetVertical ?: "none"}"
            }
            preview
        } else {
            zoomPagePreview
        }
    }
    // The zoom is dispatched only after all targets are computed, because they are derived from
    // the scroll positions and roots before the zoom.
    dispatchPdf(
        zoomSpec = zoomSpec,
        document = document,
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
        action = SharedPdfReaderAction.ZoomChanged(newZoom),
    )
    logPdfZoomSettle {
        "zoom_dispatched seq=$zoomSettleSequence new=${formatLogFloat(newZoom)} " +
            "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} " +
            "list=${verticalListState.firstVisibleItemIndex}:${verticalListState.firstVisibleItemScrollOffset}"
    }
    if (anchor == null) {
        // Without an anchor, no scrolling is corrected. The only wait is one frame, so the new
        // zoom is laid out before the preview is cleared.
        val anchorCorrectionJob = pdfScope.launch {
            withFrameNanos { }
            logPdfZoomSettle {
                "anchor_skip seq=$zoomSettleSequence reason=no_anchor mode=$activeDisplayMode " +
                    "h=${pageHorizontalScrollState.value} v=${pageVerticalScrollState.value} " +
                    "list=${verticalListState.firstVisibleItemIndex}:${verticalListState.firstVisibleItemScrollOffset}"
            }
            applyAnchoredPdfZoomClearCommittedPreview(
                committedPreviewForClear = committedZoomPagePreview,
                pdfZoomPreview = pdfZoomPreview,
                settleSequence = zoomSettleSequence,
                committedPreview = zoomPagePreview,
            )
        }
        // The job is stored so that the next commit cancels it, and any job still pending from an
        // earlier commit is cancelled here.
        zoomAnchorJob.getAndSet(anchorCorrectionJob)?.cancel()
        return
    }
    // The previous correction job is cancelled before this one starts. Otherwise its passes could
    // interleave with this job's scrolls, which begin immediately because of the undispatched
    // start.
    zoomAnchorJob.getAndSet(null)?.cancel()
    // This starts undispatched so the pre-scroll begins in the caller's frame, before the new zoom
    // is laid out, rather than on a later dispatch.
    val anchorCorrectionJob = pdfScope.launch(start = CoroutineStart.UNDISPATCHED) {
        when (activeDisplayMode) {
            PdfDisplayMode.PAGINATION -> {
                if (targetHorizontal != null || targetVertical != null) {
                    val beforeH = pageHorizontalScrollState.value
                    val beforeV = pageVerticalScrollState.value
                    // These scrolls are still bounded by the old layout's maxValue, so they may
                    // land short. The frame-delayed passes below make up the difference.
                    targetHorizontal?.let { pageHorizontalScrollState.scrollTo(it) }
                    targetVertical?.let { pageVerticalScrollState.scrollTo(it) }
                    logPdfZoomSettle {
                        "anchor_pre_scroll seq=$zoomSettleSequence mode=pagination " +
                            "beforeH=$beforeH beforeV=$beforeV " +
                            "targetH=${targetHorizontal ?: "none"} targetV=${targetVertical ?: "none"} " +
                            "afterH=${pageHorizontalScrollState.value} afterV=${pageVerticalScrollState.value} " +
                            "maxH=${pageHorizontalScrollState.maxValue} maxV=${pageVerticalScrollState.maxValue}"
                    }
                }
                // Waiting one frame lets the new zoom lay out and update the page roots and the
                // scroll range before the first pass measures them.
                withFrameNanos { }
                correctPageAnchor(
                    pageHorizontalScrollState = pageHorizontalScrollState,
                    pageVerticalScrollState = pageVerticalScrollState,
                    committedZoomPageIndex = previewPageForZoomIndex,
                    committedSavedViewportRootOffset = savedViewportRootOffset,
                    committedSavedPageRootOffset = savedPageRootOffset,
                    anchor = anchor,
                    oldZoom = oldZoom,
                    newZoom = newZoom,
                    targetHorizontal = targetHorizontal,
                    targetVertical = targetVertical,
                    paginatedPageRootOffsets = paginatedPageRootOffsets,
                    paginatedPageRootOffset = paginatedPageRootOffset,
                    currentPdfPageIndex = currentPdfPageIndex,
                    zoomSettleSequence = zoomSettleSequence,
                    pass = 1,
                )
                // A second pass after another frame corrects what the first could not reach while
                // the scroll range still belonged to an earlier layout.
                withFrameNanos { }
                correctPageAnchor(
                    pageHorizontalScrollState = pageHorizontalScrollState,
                    pageVerticalScrollState = pageVerticalScrollState,
                    committedZoomPageIndex = previewPageForZoomIndex,
                    committedSavedViewportRootOffset = savedViewportRootOffset,
                    committedSavedPageRootOffset = savedPageRootOffset,
                    anchor = anchor,
                    oldZoom = oldZoom,
                    newZoom = newZoom,
                    targetHorizontal = targetHorizontal,
                    targetVertical = targetVertical,
                    paginatedPageRootOffsets = paginatedPageRootOffsets,
                    paginatedPageRootOffset = paginatedPageRootOffset,
                    currentPdfPageIndex = currentPdfPageIndex,
                    zoomSettleSequence = zoomSettleSequence,
                    pass = 2,
                )
            }
            PdfDisplayMode.VERTICAL_SCROLL -> {
                withFrameNanos { }
                correctVerticalAnchor(
                    pageHorizontalScrollState = pageHorizontalScrollState,
                    verticalListState = verticalListState,
                    targetVerticalItem = targetVerticalItem,
                    committedSavedViewportRootOffset = savedViewportRootOffset,
                    anchor = anchor,
                    oldZoom = oldZoom,
                    newZoom = newZoom,
                    targetHorizontal = targetHorizontal,
                    verticalPageRootOffsets = verticalPageRootOffsets,
                    zoomSettleSequence = zoomSettleSequence,
                    pass = 1,
                )
                withFrameNanos { }
                correctVerticalAnchor(
                    pageHorizontalScrollState = pageHorizontalScrollState,
                    verticalListState = verticalListState,
                    targetVerticalItem = targetVerticalItem,
                    committedSavedViewportRootOffset = savedViewportRootOffset,
                    anchor = anchor,
                    oldZoom = oldZoom,
                    newZoom = newZoom,
                    targetHorizontal = targetHorizontal,
                    verticalPageRootOffsets = verticalPageRootOffsets,
                    zoomSettleSequence = zoomSettleSequence,
                    pass = 2,
                )
            }
        }
        // The preview is cleared only after both passes. A cancelled job never gets here and
        // leaves the preview to whichever commit replaced it.
        applyAnchoredPdfZoomClearCommittedPreview(
            committedPreviewForClear = committedZoomPagePreview,
            pdfZoomPreview = pdfZoomPreview,
            settleSequence = zoomSettleSequence,
            committedPreview = zoomPagePreview,
        )
    }
    // A plain set is enough here, because the slot was emptied before launch.
    zoomAnchorJob.set(anchorCorrectionJob)
}

/**
 * This moves the paginated scroll so the content under the anchor returns to its pre-zoom spot in
 * the viewport. It measures how far the committed page's root actually moved, rather than trusting
 * the predicted targets.
 */
private suspend fun correctPageAnchor(
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    committedZoomPageIndex: Int,
    committedSavedViewportRootOffset: androidx.compose.ui.geometry.Offset,
    committedSavedPageRootOffset: androidx.compose.ui.geometry.Offset,
    anchor: androidx.compose.ui.geometry.Offset,
    oldZoom: Float,
    newZoom: Float,
    targetHorizontal: Int?,
    targetVertical: Int?,
    paginatedPageRootOffsets: SnapshotStateMap<Int, androidx.compose.ui.geometry.Offset>,
    paginatedPageRootOffset: MutableState<Offset>,
    currentPdfPageIndex: State<Int>,
    zoomSettleSequence: Int,
    pass: Int,
) {
    val beforeH = pageHorizontalScrollState.value
    val beforeV = pageVerticalScrollState.value
    val anchoredPageRoot = paginatedZoomPageRoot(
        paginatedPageRootOffsets,
        paginatedPageRootOffset,
        currentPdfPageIndex,
        committedZoomPageIndex,
    ) ?: paginatedPageRootOffset.value
    // The result is null when the delta cannot be derived. In that case the pass falls back to the
    // predicted targets below.
    val committedAnchoredDelta = desktopPdfAnchoredPageScrollDelta(
        savedViewportRootOffset = committedSavedViewportRootOffset,
        oldPageRootOffset = committedSavedPageRootOffset,
        currentPageRootOffset = anchoredPageRoot,
        anchorInViewport = anchor,
        oldScale = oldZoom,
        newScale = newZoom,
    )
    // The delta is trimmed to what the current scroll range can absorb, so a pass never asks for a
    // position outside 0..maxValue.
    val anchoredDelta = committedAnchoredDelta?.let {
        desktopPdfReachableScrollDelta(
            delta = it,
            bounds = DesktopPdfZoomScrollBounds(
                currentHorizontalScroll = pageHorizontalScrollState.value,
                maxHorizontalScroll = pageHorizontalScrollState.maxValue,
                currentVerticalScroll = pageVerticalScrollState.value,
                maxVerticalScroll = pageVerticalScrollState.maxValue,
            ),
        )
    }
    logPdfZoomSettle {
        "anchor_pass seq=$zoomSettleSequence pass=$pass mode=pagination " +
            "beforeH=$beforeH beforeV=$beforeV delta=${formatLogIntOffset(committedAnchoredDelta)} " +
            "reachable=${formatLogIntOffset(anchoredDelta)} " +
            "maxH=${pageHorizontalScrollState.maxValue} maxV=${pageVerticalScrollState.maxValue} " +
            "rootStart=${formatLogOffset(committedSavedPageRootOffset)} " +
            "rootNow=${formatLogOffset(anchoredPageRoot)} " +
            "viewport=${formatLogOffset(committedSavedViewportRootOffset)}"
    }
    if (anchoredDelta != null) {
        // Offsets of one pixel or less are ignored, so rounding between passes does not make the
        // page jitter.
        if (kotlin.math.abs(anchoredDelta.x) > 1) {
            // coerceAtLeast(0) keeps a negative result from reaching scrollTo.
            pageHorizontalScrollState.scrollTo((pageHorizontalScrollState.value + anchoredDelta.x).coerceAtLeast(0))
        }
        if (kotlin.math.abs(anchoredDelta.y) > 1) {
            pageVerticalScrollState.scrollTo((pageVerticalScrollState.value + anchoredDelta.y).coerceAtLeast(0))
        }
    } else if (targetHorizontal != null && targetVertical != null) {
        pageHorizontalScrollState.scrollTo(targetHorizontal)
        pageVerticalScrollState.scrollTo(targetVertical)
    }
    logPdfZoomSettle {
        "anchor_pass_end seq=$zoomSettleSequence pass=$pass mode=pagination " +
            "afterH=${pageHorizontalScrollState.value} afterV=${pageVerticalScrollState.value} " +
            "delta=${formatLogIntOffset(committedAnchoredDelta)} " +
            "reachable=${formatLogIntOffset(anchoredDelta)}"
    }
}

/**
 * This is the vertical-scroll version of the page correction. It uses the anchored item's root
 * before and after the zoom, and it moves the lazy list by a relative amount.
 */
private suspend fun correctVerticalAnchor(
    pageHorizontalScrollState: ScrollState,
    verticalListState: LazyListState,
    targetVerticalItem: Triple<Int, Int, androidx.compose.ui.geometry.Offset?>?,
    committedSavedViewportRootOffset: androidx.compose.ui.geometry.Offset,
    anchor: androidx.compose.ui.geometry.Offset,
    oldZoom: Float,
    newZoom: Float,
    targetHorizontal: Int?,
    verticalPageRootOffsets: SnapshotStateMap<Int, androidx.compose.ui.geometry.Offset>,
    zoomSettleSequence: Int,
    pass: Int,
) {
    val beforeH = pageHorizontalScrollState.value
    val beforeItem = verticalListState.firstVisibleItemIndex
    val beforeItemOffset = verticalListState.firstVisibleItemScrollOffset
    // A delta needs the root from before the zoom and the item's current root. If the item is not
    // in the map, for example because it is not composed, the pass uses the fallback.
    val anchoredDelta = targetVerticalItem?.third?.let { oldPageRootOffset ->
        verticalPageRootOffsets[targetVerticalItem.first]?.let { currentPageRootOffset ->
            desktopPdfAnchoredPageScrollDelta(
                savedViewportRootOffset = committedSavedViewportRootOffset,
                oldPageRootOffset = oldPageRootOffset,
                currentPageRootOffset = currentPageRootOffset,
                anchorInViewport = anchor,
                oldScale = oldZoom,
                newScale = newZoom,
            )
        }
    }
    logPdfZoomSettle {
        "anchor_pass seq=$zoomSettleSequence pass=$pass mode=vertical beforeH=$beforeH " +
            "beforeList=$beforeItem:$beforeItemOffset delta=${formatLogIntOffset(anchoredDelta)} " +
            "targetItem=${targetVerticalItem?.first?.plus(1) ?: "none"} " +
            "oldRoot=${formatLogOffset(targetVerticalItem?.third)} " +
            "currentRoot=${formatLogOffset(targetVerticalItem?.first?.let { verticalPageRootOffsets[it] })} " +
            "viewport=${formatLogOffset(committedSavedViewportRootOffset)}"
    }
    if (anchoredDelta != null) {
        if (kotlin.math.abs(anchoredDelta.x) > 1) {
            pageHorizontalScrollState.scrollTo((pageHorizontalScrollState.value + anchoredDelta.x).coerceAtLeast(0))
        }
        if (kotlin.math.abs(anchoredDelta.y) > 1) {
            // scrollBy is relative, so the list moves by exactly the measured drift, even across
            // item boundaries.
            verticalListState.scrollBy(anchoredDelta.y.toFloat())
        }
    } else {
        targetHorizontal?.let { pageHorizontalScrollState.scrollTo(it) }
        // The destructuring takes only the index and offset. The fallback jumps straight to the
        // anchored item at its predicted offset.
        targetVerticalItem?.let { (index, offset) -> verticalListState.scrollToItem(index, offset) }
    }
    logPdfZoomSettle {
        "anchor_pass_end seq=$zoomSettleSequence pass=$pass mode=vertical " +
            "afterH=${pageHorizontalScrollState.value} afterList=${verticalListState.firstVisibleItemIndex}:" +
            "${verticalListState.firstVisibleItemScrollOffset} delta=${formatLogIntOffset(anchoredDelta)}"
    }
}

/**
 * This is the quiet interval, in milliseconds, that a zoom gesture must hold before the preview is
 * committed.
 */
private const val PDF_ZOOM_COMMIT_DEBOUNCE_MS = 260L

internal fun previewAnchoredPdfZoom(
    verticalPageRootOffsets: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Offset>,
    pdfScope: kotlinx.coroutines.CoroutineScope,
    zoomCommitJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    currentPdfPageIndex: State<Int>,
    currentPdfScale: State<Float>,
    currentPdfDisplayMode: State<PdfDisplayMode>,
    paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    renderedPage: MutableState<DesktopPdfPageRender?>,
    renderedPageIndex: MutableState<Int?>,
    renderedPageScale: MutableState<Float?>,
    renderJob: MutableState<Job?>,
    isPdfTwoPageSpread: Boolean,
    paginatedPageRootOffsets: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Offset>,
    paginatedSpreadPageIndices: List<Int>,
    paginatedPageCanvasSizes: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, IntSize>,
    paginatedVisiblePageIndices: List<Int>,
    paginatedPageRootOffset: MutableState<Offset>,
    pageCanvasSize: MutableState<IntSize>,
    pdfZoomViewportRootOffset: MutableState<Offset>,
    verticalListState: androidx.compose.foundation.lazy.LazyListState,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    currentShouldRestorePdfReaderFocus: State<Boolean>,
    pdfReaderFocusRequester: FocusRequester,
    pdfZoomSettleSequence: MutableIntState,
    pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    pageVerticalScrollState: androidx.compose.foundation.ScrollState,
    zoomSpec: PdfZoomSpec,
    density: androidx.compose.ui.unit.Density,
    document: DesktopPdfDocument,
    zoomAnchorJob: java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>,
    pdfZoomViewportSize: MutableState<IntSize>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    oldZoom: Float,
    newZoom: Float,
    anchor: Offset?,
) {
    // These values are read once so that the logs and the calculations below use the same values.
    val activePageIndex = currentPdfPageIndex.value
    val activeScale = currentPdfScale.value
    val activeDisplayMode = currentPdfDisplayMode.value
    logPdfZoomPerf {
        val renderInfo = paginatedRenderCache[activePageIndex]
        val rendered = renderedPage.value
        val renderedIndex = renderedPageIndex.value
        val renderedScale = renderedPageScale.value
        val activeRenderJob = renderJob.value
        "preview_anchored_zoom mode=${activeDisplayMode.name} page=${activePageIndex + 1} " +
            "oldZoom=${formatLogFloat(oldZoom)} newZoom=${formatLogFloat(newZoom)} " +
            "anchor=${formatLogOffset(anchor)} cacheReady=${renderInfo?.isReady == true} " +
            "cacheHasDisplay=${renderInfo?.displayImage != null} " +
            "rendered=${rendered.formatLogSize()} renderedIndex=${renderedIndex?.plus(1)} " +
            "renderedScale=${renderedScale?.let { formatLogFloat(it) } ?: "null"} " +
            "renderJobActive=${activeRenderJob?.isActive == true}"
    }
    val pageIndex = when (activeDisplayMode) {
        PdfDisplayMode.PAGINATION -> paginatedZoomAnchorPageIndex(
            isPdfTwoPageSpread = isPdfTwoPageSpread,
            paginatedPageRootOffsets = paginatedPageRootOffsets,
            paginatedSpreadPageIndices = paginatedSpreadPageIndices,
            paginatedPageCanvasSizes = paginatedPageCanvasSizes,
            paginatedVisiblePageIndices = paginatedVisiblePageIndices,
            currentPdfPageIndex = currentPdfPageIndex,
            paginatedPageRootOffset = paginatedPageRootOffset,
            pageCanvasSize = pageCanvasSize,
            pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
            anchor = anchor,
        )
        // If there is no anchor, or no list item lies under it, the current page index is used.
        PdfDisplayMode.VERTICAL_SCROLL ->
            anchor?.let { findVisiblePageItem(verticalListState, it) }?.index ?: activePageIndex
    }
    // Keep extending the running preview while the gesture stays on the same page and base scale.
    val existingPreview = pdfZoomPreview.value?.takeIf {
        // A running preview is extended only if the mode and page still match and its base zoom is
        // finite, positive and within 0.0001 of the current scale. Once a commit changes the
        // scale, the next call starts a new preview.
        it.displayMode == activeDisplayMode &&
            it.pageIndex == pageIndex &&
            it.baseZoom.isFinite() &&
            it.baseZoom > 0f &&
            abs(it.baseZoom - activeScale) <= 0.0001f
    }
    // Focus is requested only when a new preview starts. A failing requestFocus is swallowed so
    // that the zoom still goes ahead.
    if (
        existingPreview == null &&
        currentShouldRestorePdfReaderFocus.value
    ) {
        runCatching { pdfReaderFocusRequester.requestFocus() }
    }
    if (existingPreview == null) {
        // The sequence advances once per preview, not once per call. Every call that extends the
        // same preview shares one sequence number.
        pdfZoomSettleSequence.intValue += 1
    }
    val settleSequence = pdfZoomSettleSequence.intValue
    // The base zoom is fixed for the whole preview, so the preview scales by newZoom / baseZoom
    // relative to the laid-out scale. For example, a base of 1.0 and a new zoom of 1.5 give 1.5. A
    // non-finite or non-positive oldZoom falls back to the current scale.
    val baseZoom = existingPreview?.baseZoom
        ?: oldZoom.takeIf { it.isFinite() && it > 0f }
        ?: activeScale
    // The page root and viewport root are taken once, when a preview starts, and reused while it
    // is extended. This keeps the anchor measured against the positions from the start of the
    // gesture.
    val pageRootOffset = existingPreview?.pageRootOffset ?: when (activeDisplayMode) {
        PdfDisplayMode.PAGINATION -> paginatedZoomPageRoot(
            paginatedPageRootOffsets = paginatedPageRootOffsets,
            paginatedPageRootOffset = paginatedPageRootOffset,
            currentPdfPageIndex = currentPdfPageIndex,
            pageIndex = pageIndex,
        )
        // This is null when no root offset has been recorded for that page yet.
        PdfDisplayMode.VERTICAL_SCROLL -> verticalPageRootOffsets[pageIndex]
    }
    pdfZoomPreview.value = DesktopPdfZoomPreview(
        baseZoom = baseZoom,
        zoom = newZoom,
        anchor = anchor,
        displayMode = activeDisplayMode,
        pageIndex = pageIndex,
        viewportRootOffset = existingPreview?.viewportRootOffset ?: pdfZoomViewportRootOffset.value,
        pageRootOffset = pageRootOffset,
        diagnosticSequence = settleSequence,
    )
    logPdfZoomSettle {
        // With no page root, the cursor-in-page value is logged relative to the origin.
        val previewPageRoot = existingPreview?.pageRootOffset ?: pageRootOffset
        "preview_anchored_zoom_settle seq=$settleSequence " +
            "mode=${activeDisplayMode.name} page=${activePageIndex + 1} previewPage=${pageIndex + 1} " +
            "oldZoom=${formatLogFloat(oldZoom)} currentScale=${formatLogFloat(activeScale)} " +
            "previewBase=${formatLogFloat(baseZoom)} newZoom=${formatLogFloat(newZoom)} " +
            "anchor=${formatLogOffset(anchor)} " +
            "cursorInPage=${formatLogOffset(anchor?.minus(previewPageRoot ?: Offset.Zero))} " +
            "scaleUp=${formatLogFloat(newZoom / baseZoom)} " +
            "existing=${existingPreview != null} previewPageRoot=${formatLogOffset(previewPageRoot)} " +
            "previewViewportRoot=${formatLogOffset(existingPreview?.viewportRootOffset ?: pdfZoomViewportRootOffset.value)} " +
            "hScroll=${pageHorizontalScrollState.value} vScroll=${pageVerticalScrollState.value} " +
            "listIndex=${verticalListState.firstVisibleItemIndex} " +
            "renderedIndex=${renderedPageIndex.value?.plus(1)} " +
            "renderedScale=${renderedPageScale.value?.let { formatLogFloat(it) } ?: "null"}"
    }
    // Apply the previewed zoom once the gesture has paused for the debounce interval.
    val newCommitJob = pdfScope.launch {
        delay(PDF_ZOOM_COMMIT_DEBOUNCE_MS)
        // The preview is read when the delay ends, not when this job was launched, so the latest
        // zoom of a continuing gesture is committed. If the preview was cleared in the meantime,
        // nothing is committed.
        val previewToApply = pdfZoomPreview.value ?: return@launch
        logPdfZoomSettle {
            "commit_debounce_fire seq=$settleSequence base=${formatLogFloat(previewToApply.baseZoom)} " +
                "zoom=${formatLogFloat(previewToApply.zoom)} page=${previewToApply.pageIndex?.plus(1) ?: "none"} " +
                "anchor=${formatLogOffset(previewToApply.anchor)}"
        }
        applyAnchoredPdfZoom(
            zoomSpec = zoomSpec,
            isPdfTwoPageSpread = isPdfTwoPageSpread,
            paginatedVisiblePageIndices = paginatedVisiblePageIndices,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            density = density,
            document = document,
            zoomAnchorJob = zoomAnchorJob,
            pdfScope = pdfScope,
            pdfZoomSettleSequence = pdfZoomSettleSequence,
            currentPdfPageIndex = currentPdfPageIndex,
            currentPdfDisplayMode = currentPdfDisplayMode,
            renderedPageIndex = renderedPageIndex,
            renderedPageScale = renderedPageScale,
            renderJob = renderJob,
            pdfZoomPreview = pdfZoomPreview,
            pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
            paginatedPageRootOffsets = paginatedPageRootOffsets,
            paginatedPageRootOffset = paginatedPageRootOffset,
            verticalListState = verticalListState,
            pdfZoomViewportSize = pdfZoomViewportSize,
            pdfReaderSettings = pdfReaderSettings,
            verticalPageRootOffsets = verticalPageRootOffsets,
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
            oldZoom = previewToApply.baseZoom,
            newZoom = previewToApply.zoom,
            anchor = previewToApply.anchor,
        )
    }
    // Each call replaces the pending commit and cancels the one before it, so the zoom is
    // committed only after 260 ms pass with no further call.
    zoomCommitJob.getAndSet(newCommitJob)?.cancel()
    // The in-flight render is cancelled only in pagination mode, and only while a rendered image
    // of the current page already exists.
    if (
        activeDisplayMode == PdfDisplayMode.PAGINATION &&
        renderedPage.value != null &&
        renderedPageIndex.value == activePageIndex
    ) {
        renderJob.value?.cancel()
    }
}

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
    if (isPdfFileActionLoading(actionLoading)) return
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
    pdfDocument: DesktopPdfDocument,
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

// Keyboard-command handling for the desktop PDF reader: scrolling, paging, zooming and
// search key commands, and the routing of a key event to the matching command.

private fun runPdfKeyCommand(
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    isFullscreenState: MutableState<Boolean>,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettingsState: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfStateState: MutableState<SharedPdfReaderState>,
    isRichTextModeState: MutableState<Boolean>,
    activeTextDraftState: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeState: MutableState<List<PdfPagePoint>>,
    eraserPositionState: MutableState<Offset?>,
    selectionStartIndexState: MutableState<Int?>,
    selectionEndIndexState: MutableState<Int?>,
    selectionStartHitState: MutableState<DesktopPdfCharHit?>,
    selectionEndHitState: MutableState<DesktopPdfCharHit?>,
    textSelectionState: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetState: MutableState<Offset?>,
    activeSelectionHandleState: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistoryState: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreviewState: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequenceState: MutableIntState,
    pdfNavigationScrollRestoreSequenceState: MutableIntState,
    pendingPdfNavigationScrollRestoreState: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    command: DesktopPdfKeyCommand,
): Boolean = when (command) {
    // This only leaves fullscreen. It never turns fullscreen on.
    DesktopPdfKeyCommand.EXIT_FULLSCREEN -> {
        setPdfFullscreen(onFullscreenChange, isFullscreenState, value = false)
        true
    }
    // The target comes from previousPdfPageTarget, which takes the display mode and reader
    // settings as well as the current index. A step may therefore be more than one page, so do not
    // swap it for pageIndex - 1.
    DesktopPdfKeyCommand.PREVIOUS_PAGE -> {
        // goToPage receives the whole reader state, including both scroll states, jump history and
        // zoom jobs, not just the target.
        goToPage(
            document = document,
            displayMode = displayMode,
            richTextController = richTextController,
            pdfScope = pdfScope,
            pdfReaderSettings = pdfReaderSettingsState,
            pdfState = pdfStateState,
            isRichTextMode = isRichTextModeState,
            activeTextDraft = activeTextDraftState,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStroke = activeStrokeState,
            eraserPosition = eraserPositionState,
            selectionStartIndex = selectionStartIndexState,
            selectionEndIndex = selectionEndIndexState,
            selectionStartHit = selectionStartHitState,
            selectionEndHit = selectionEndHitState,
            textSelection = textSelectionState,
            selectionMenuOffset = selectionMenuOffsetState,
            activeSelectionHandle = activeSelectionHandleState,
            jumpHistory = jumpHistoryState,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfZoomPreview = pdfZoomPreviewState,
            pageIndex = pageIndex,
            pdfZoomSettleSequence = pdfZoomSettleSequenceState,
            pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequenceState,
            pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestoreState,
            verticalListState = verticalListState,
            target = previousPdfPageTarget(
                displayMode = displayMode,
                pageIndex = pageIndex,
                document = document,
                pdfReaderSettings = pdfReaderSettingsState,
            )
        )
        // The key counts as handled whatever target was computed.
        true
    }
    // Mirrors PREVIOUS_PAGE with nextPdfPageTarget, and is subject to the same rule about using
    // the helper rather than plain index arithmetic.
    DesktopPdfKeyCommand.NEXT_PAGE -> {
        goToPage(
            document = document,
            displayMode = displayMode,
            richTextController = richTextController,
            pdfScope = pdfScope,
            pdfReaderSettings = pdfReaderSettingsState,
            pdfState = pdfStateState,
            isRichTextMode = isRichTextModeState,
            activeTextDraft = activeTextDraftState,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStroke = activeStrokeState,
            eraserPosition = eraserPositionState,
            selectionStartIndex = selectionStartIndexState,
            selectionEndIndex = selectionEndIndexState,
            selectionStartHit = selectionStartHitState,
            selectionEndHit = selectionEndHitState,
            textSelection = textSelectionState,
            selectionMenuOffset = selectionMenuOffsetState,
            activeSelectionHandle = activeSelectionHandleState,
            jumpHistory = jumpHistoryState,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfZoomPreview = pdfZoomPreviewState,
            pageIndex = pageIndex,
            pdfZoomSettleSequence = pdfZoomSettleSequenceState,
            pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequenceState,
            pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestoreState,
            verticalListState = verticalListState,
            target = nextPdfPageTarget(
                displayMode = displayMode,
                pageIndex = pageIndex,
                document = document,
                pdfReaderSettings = pdfReaderSettingsState,
            )
        )
        true
    }
    // Arrow keys scroll by a fixed step instead of changing pages.
    DesktopPdfKeyCommand.SCROLL_UP -> scrollPdfVertically(
        pdfScope = pdfScope,
        readerDisplayMode = displayMode,
        verticalListState = verticalListState,
        pageVerticalScrollState = pageVerticalScrollState,
        delta = -96f,
    )
    // Same step as SCROLL_UP with the opposite sign: 96 down against -96 up.
    DesktopPdfKeyCommand.SCROLL_DOWN -> scrollPdfVertically(
        pdfScope = pdfScope,
        readerDisplayMode = displayMode,
        verticalListState = verticalListState,
        pageVerticalScrollState = pageVerticalScrollState,
        delta = 96f,
    )
    // Jumps to index 0 in every display mode, without going through the page-target helpers.
    DesktopPdfKeyCommand.FIRST_PAGE -> {
        goToPage(
            document = document,
            displayMode = displayMode,
            richTextController = richTextController,
            pdfScope = pdfScope,
            pdfReaderSettings = pdfReaderSettingsState,
            pdfState = pdfStateState,
            isRichTextMode = isRichTextModeState,
            activeTextDraft = activeTextDraftState,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStroke = activeStrokeState,
            eraserPosition = eraserPositionState,
            selectionStartIndex = selectionStartIndexState,
            selectionEndIndex = selectionEndIndexState,
            selectionStartHit = selectionStartHitState,
            selectionEndHit = selectionEndHitState,
            textSelection = textSelectionState,
            selectionMenuOffset = selectionMenuOffsetState,
            activeSelectionHandle = activeSelectionHandleState,
            jumpHistory = jumpHistoryState,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfZoomPreview = pdfZoomPreviewState,
            pageIndex = pageIndex,
            pdfZoomSettleSequence = pdfZoomSettleSequenceState,
            pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequenceState,
            pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestoreState,
            verticalListState = verticalListState,
            target = 0,
        )
        true
    }
    // The last page is index pageCount - 1, for example 11 for a 12-page document.
    DesktopPdfKeyCommand.LAST_PAGE -> {
        goToPage(
            document = document,
            displayMode = displayMode,
            richTextController = richTextController,
            pdfScope = pdfScope,
            pdfReaderSettings = pdfReaderSettingsState,
            pdfState = pdfStateState,
            isRichTextMode = isRichTextModeState,
            activeTextDraft = activeTextDraftState,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStroke = activeStrokeState,
            eraserPosition = eraserPositionState,
            selectionStartIndex = selectionStartIndexState,
            selectionEndIndex = selectionEndIndexState,
            selectionStartHit = selectionStartHitState,
            selectionEndHit = selectionEndHitState,
            textSelection = textSelectionState,
            selectionMenuOffset = selectionMenuOffsetState,
            activeSelectionHandle = activeSelectionHandleState,
            jumpHistory = jumpHistoryState,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfZoomPreview = pdfZoomPreviewState,
            pageIndex = pageIndex,
            pdfZoomSettleSequence = pdfZoomSettleSequenceState,
            pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequenceState,
            pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestoreState,
            verticalListState = verticalListState,
            target = document.pageCount - 1,
        )
        true
    }
    // Opening search only dispatches SearchOpened. It does not cancel a pending zoom preview or
    // touch navigation state.
    DesktopPdfKeyCommand.SEARCH -> {
        dispatchPdf(
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            pdfState = pdfStateState,
            activeStroke = activeStrokeState,
            eraserPosition = eraserPositionState,
            selectionStartIndex = selectionStartIndexState,
            selectionEndIndex = selectionEndIndexState,
            selectionStartHit = selectionStartHitState,
            selectionEndHit = selectionEndHitState,
            textSelection = textSelectionState,
            selectionMenuOffset = selectionMenuOffsetState,
            activeSelectionHandle = activeSelectionHandleState,
            action = SharedPdfReaderAction.SearchOpened,
        )
        true
    }
    // The pending zoom preview is cancelled before the zoom action is dispatched. This stops a
    // preview still settling, or its commit job, from being applied after, or on top of, the
    // keyboard zoom step.
    DesktopPdfKeyCommand.ZOOM_IN -> {
        cancelPendingPdfZoomPreview(
            pdfZoomSettleSequence = pdfZoomSettleSequenceState,
            zoomCommitJob = zoomCommitJob,
            pdfZoomPreview = pdfZoomPreviewState,
        )
        // ZoomBy takes a relative step. Zoom in uses 0.15 and zoom out uses -0.15, so one press of
        // each returns to the same step count.
        dispatchPdf(
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            pdfState = pdfStateState,
            activeStroke = activeStrokeState,
            eraserPosition = eraserPositionState,
            selectionStartIndex = selectionStartIndexState,
            selectionEndIndex = selectionEndIndexState,
            selectionStartHit = selectionStartHitState,
            selectionEndHit = selectionEndHitState,
            textSelection = textSelectionState,
            selectionMenuOffset = selectionMenuOffsetState,
            activeSelectionHandle = activeSelectionHandleState,
            action = SharedPdfReaderAction.ZoomBy(0.15f),
        )
        true
    }
    // Same order as ZOOM_IN: cancel the preview first, then dispatch the negative step.
    DesktopPdfKeyCommand.ZOOM_OUT -> {
        cancelPendingPdfZoomPreview(
            pdfZoomSettleSequence = pdfZoomSettleSequenceState,
            zoomCommitJob = zoomCommitJob,
            pdfZoomPreview = pdfZoomPreviewState,
        )
        // The step is the negated ZOOM_IN amount. Keep the two values in sync.
        dispatchPdf(
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            pdfState = pdfStateState,
            activeStroke = activeStrokeState,
            eraserPosition = eraserPositionState,
            selectionStartIndex = selectionStartIndexState,
            selectionEndIndex = selectionEndIndexState,
            selectionStartHit = selectionStartHitState,
            selectionEndHit = selectionEndHitState,
            textSelection = textSelectionState,
            selectionMenuOffset = selectionMenuOffsetState,
            activeSelectionHandle = activeSelectionHandleState,
            action = SharedPdfReaderAction.ZoomBy(-0.15f),
        )
        true
    }
}

/**
 * Scrolls one fixed step in the direction given by delta's sign. Returns true as soon as the
 * scroll is launched, before it runs. So the key is consumed even when the view is already at an
 * edge and cannot move. The scroll runs in pdfScope because scrollBy is a suspend function and key
 * handling is not.
 */
private fun scrollPdfVertically(
    pdfScope: CoroutineScope,
    readerDisplayMode: PdfDisplayMode,
    verticalListState: LazyListState,
    pageVerticalScrollState: ScrollState,
    delta: Float,
): Boolean {
    // Continuous mode scrolls the page list; paginated modes scroll within the current page.
    pdfScope.launch {
        // Only VERTICAL_SCROLL moves the page list. Every other display mode scrolls inside the
        // current page's own vertical scroll state, so paging never happens here.
        if (readerDisplayMode == PdfDisplayMode.VERTICAL_SCROLL) {
            verticalListState.scrollBy(delta)
        } else {
            pageVerticalScrollState.scrollBy(delta)
        }
    }
    return true
}

/**
 * True while a text draft exists, while rich-text mode is on, or while the TEXT tool is selected
 * together with a TEXT annotation. The tool alone does not count, and a null annotation fails that
 * clause. The result is passed to the key mapping so keys can be left to text input during
 * editing.
 */
private fun isPdfTextEditingActive(
    selectedTool: PdfInkTool,
    selectedAnnotation: SharedPdfAnnotation?,
    activeTextDraftState: MutableState<SharedPdfTextDraft?>,
    isRichTextModeState: MutableState<Boolean>,
): Boolean =
    activeTextDraftState.value != null ||
        (selectedTool == PdfInkTool.TEXT && selectedAnnotation?.kind == PdfAnnotationKind.TEXT) ||
        isRichTextModeState.value

/**
 * Returns false when the event maps to no command, so the caller can let the event go elsewhere.
 * Otherwise it returns whatever the command handler reports.
 */
private fun handlePdfReaderKeyEvent(
    rightToLeftPdfPaginationActive: Boolean,
    isFullscreenState: MutableState<Boolean>,
    selectedTool: PdfInkTool,
    selectedAnnotation: SharedPdfAnnotation?,
    activeTextDraftState: MutableState<SharedPdfTextDraft?>,
    isRichTextModeState: MutableState<Boolean>,
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettingsState: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfStateState: MutableState<SharedPdfReaderState>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeState: MutableState<List<PdfPagePoint>>,
    eraserPositionState: MutableState<Offset?>,
    selectionStartIndexState: MutableState<Int?>,
    selectionEndIndexState: MutableState<Int?>,
    selectionStartHitState: MutableState<DesktopPdfCharHit?>,
    selectionEndHitState: MutableState<DesktopPdfCharHit?>,
    textSelectionState: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetState: MutableState<Offset?>,
    activeSelectionHandleState: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistoryState: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreviewState: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequenceState: MutableIntState,
    pdfNavigationScrollRestoreSequenceState: MutableIntState,
    pendingPdfNavigationScrollRestoreState: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    event: KeyEvent,
): Boolean {
    // The mapping also takes the fullscreen flag, text-editing state and right-to-left flag, so
    // one key can map to different commands, or to none, depending on them.
    val command = event.desktopPdfKeyCommandOrNull(
        isFullscreenState.value,
        isPdfTextEditingActive(
            selectedTool = selectedTool,
            selectedAnnotation = selectedAnnotation,
            activeTextDraftState = activeTextDraftState,
            isRichTextModeState = isRichTextModeState,
        ),
        rightToLeftPdfPaginationActive,
    ) ?: return false
    // pageIndex and displayMode are the values captured by the caller. Page targets are worked out
    // from them, not from live scroll position.
    return runPdfKeyCommand(
        document = document,
        onFullscreenChange = onFullscreenChange,
        isFullscreenState = isFullscreenState,
        displayMode = displayMode,
        pageIndex = pageIndex,
        pdfReaderSettingsState = pdfReaderSettingsState,
        richTextController = richTextController,
        pdfScope = pdfScope,
        pdfStateState = pdfStateState,
        isRichTextModeState = isRichTextModeState,
        activeTextDraftState = activeTextDraftState,
        zoomSpec = zoomSpec,
        documentHandleId = documentHandleId,
        activeStrokeState = activeStrokeState,
        eraserPositionState = eraserPositionState,
        selectionStartIndexState = selectionStartIndexState,
        selectionEndIndexState = selectionEndIndexState,
        selectionStartHitState = selectionStartHitState,
        selectionEndHitState = selectionEndHitState,
        textSelectionState = textSelectionState,
        selectionMenuOffsetState = selectionMenuOffsetState,
        activeSelectionHandleState = activeSelectionHandleState,
        jumpHistoryState = jumpHistoryState,
        pageHorizontalScrollState = pageHorizontalScrollState,
        pageVerticalScrollState = pageVerticalScrollState,
        zoomCommitJob = zoomCommitJob,
        zoomAnchorJob = zoomAnchorJob,
        pdfZoomPreviewState = pdfZoomPreviewState,
        pdfZoomSettleSequenceState = pdfZoomSettleSequenceState,
        pdfNavigationScrollRestoreSequenceState = pdfNavigationScrollRestoreSequenceState,
        pendingPdfNavigationScrollRestoreState = pendingPdfNavigationScrollRestoreState,
        verticalListState = verticalListState,
        command = command,
    )
}

// Wires the remembered callbacks for the PDF reader and passes them to the inspector panel.
@Composable
internal fun PdfReaderInspector(document: DesktopPdfDocument, displayMode: PdfDisplayMode, appThemeControls: @Composable () -> Unit, customReaderThemes: List<ThemeDefinition>, onCustomReaderThemesChange: (List<ThemeDefinition>) -> Unit, customTextureIds: List<String>, onImportTexture: (onComplete: (String?) -> Unit) -> Unit, pdfReaderSettingsHolder: androidx.compose.runtime.MutableState<ReaderSettings>, onReaderSettingsChange: (ReaderSettings) -> Unit, selectedTool: PdfInkTool, pdfHighlighterPalette: SharedPdfHighlighterPalette, effectiveTextStyleConfig: SharedPdfTextStyleConfig, richTextController: SharedPdfRichTextController, aiByokSettings: ReaderAiByokSettings, cloudTtsControlsAvailable: Boolean, ttsReplacementPreferences: ReaderTtsReplacementPreferences, activeTextDraftHolder: androidx.compose.runtime.MutableState<SharedPdfTextDraft?>, pdfStateHolder: androidx.compose.runtime.MutableState<SharedPdfReaderState>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStrokeHolder: androidx.compose.runtime.MutableState<List<PdfPagePoint>>, eraserPositionHolder: androidx.compose.runtime.MutableState<Offset?>, selectionStartIndexHolder: androidx.compose.runtime.MutableState<Int?>, selectionEndIndexHolder: androidx.compose.runtime.MutableState<Int?>, selectionStartHitHolder: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>, selectionEndHitHolder: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>, textSelectionHolder: androidx.compose.runtime.MutableState<DesktopPdfTextSelection?>, selectionMenuOffsetHolder: androidx.compose.runtime.MutableState<Offset?>, activeSelectionHandleHolder: androidx.compose.runtime.MutableState<DesktopPdfSelectionHandle?>, isRichTextModeHolder: androidx.compose.runtime.MutableState<Boolean>, pdfScope: kotlinx.coroutines.CoroutineScope, selectedColor: Int, onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit, textStyleConfigHolder: androidx.compose.runtime.MutableState<SharedPdfTextStyleConfig>, pageCanvasSizeHolder: androidx.compose.runtime.MutableState<IntSize>, ttsAdapter: DesktopGeminiCloudTtsAdapter, pdfExtrasStateHolder: androidx.compose.runtime.MutableState<ReaderExtrasState>, stringResolver: SharedStringResolver, onAiByokSettingsChange: (ReaderAiByokSettings) -> Unit, onTtsReplacementPreferencesChange: (ReaderTtsReplacementPreferences) -> Unit, onPdfTtsRequest: (ReaderTtsReadScope) -> Unit) {
    // These are read once per composition and handed to the panel as plain values. The holders
    // themselves stay here for the callbacks.
    val readerSettings = pdfReaderSettingsValue(pdfReaderSettingsHolder)
    val extrasState = getPdfExtrasState(pdfExtrasStateHolder)
    val isRichTextMode = readIsRichTextMode(isRichTextModeHolder)
    // Remembered so the panel gets the same callback instance across recompositions until the
    // holder or outer callback changes.
    val onInspectorReaderSettingsChange = remember(pdfReaderSettingsHolder, onReaderSettingsChange) { PdfReaderScreenUpdateReaderSettings(onReaderSettingsChange, pdfReaderSettingsHolder) }
    // This receives the raw onReaderSettingsChange, not the wrapped onInspectorReaderSettingsChange,
    // alongside the settings holder. Any holder update therefore happens inside
    // pdfReaderScreenDisplayModeChanged.
    val onDisplayModeChange = remember(activeTextDraftHolder, zoomSpec, document, documentHandleId, pdfStateHolder, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder, pdfReaderSettingsHolder, onReaderSettingsChange) { { mode: PdfDisplayMode -> pdfReaderScreenDisplayModeChanged(activeTextDraftHolder, zoomSpec, document, documentHandleId, pdfStateHolder, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder, pdfReaderSettingsHolder, onReaderSettingsChange, mode) } }
    // Keys list every holder and argument that activation or deactivation needs. Swapping any of
    // them builds a new lambda, so a stale holder is never written.
    val onToggleRichText = remember(isRichTextModeHolder, pdfStateHolder, richTextController, pdfScope, activeTextDraftHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) {
        {
            // The lambda is not keyed on the rich-text flag, so it reads the holder at click time.
            // The captured isRichTextMode value could be stale after the lambda was remembered.
            if (readIsRichTextMode(isRichTextModeHolder)) {
                deactivateRichTextMode(richTextController, pdfScope, isRichTextModeHolder, pdfStateHolder)
            } else {
                activateRichTextMode(richTextController, pdfStateHolder, activeTextDraftHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder, isRichTextModeHolder)
            }
        }
    }
    // Palette and selected color are plain values, not holders. They are keys so the handler is
    // rebuilt with the current ones whenever either changes.
    val onInspectorHighlighterPaletteChange = remember(pdfHighlighterPalette, selectedColor, onPdfHighlighterPaletteChange, selectedTool, pdfStateHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) { PdfHighlighterPaletteUpdater(pdfHighlighterPalette, onPdfHighlighterPaletteChange, selectedTool, selectedColor, zoomSpec, document, documentHandleId, pdfStateHolder, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) }
    // The style config is passed as its holder rather than a value. A style change therefore does
    // not rebuild this handler.
    val onApplyTextStyle = remember(textStyleConfigHolder, activeTextDraftHolder, pdfStateHolder, pageCanvasSizeHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) { TextStyleConfigUpdater(textStyleConfigHolder, activeTextDraftHolder, pdfStateHolder, pageCanvasSizeHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) }
    // Keyed on aiByokSettings so the chosen voice is applied to the latest settings, not the ones
    // seen when the lambda was first built.
    val onAiByokVoiceChange = remember(onAiByokSettingsChange, aiByokSettings) { { voiceId: String -> updatePdfAiVoice(onAiByokSettingsChange, aiByokSettings, voiceId) } }
    // The wrapped callbacks are passed in place of the raw ones, so panel actions go through the
    // handlers above.
    DesktopPdfInspectorPanel(document = document, displayMode = displayMode, readerSettings = readerSettings, appThemeControls = appThemeControls, customReaderThemes = customReaderThemes, onCustomReaderThemesChange = onCustomReaderThemesChange, customTextureIds = customTextureIds, onImportTexture = onImportTexture, onReaderSettingsChange = onInspectorReaderSettingsChange, selectedTool = selectedTool, isRichTextMode = isRichTextMode, highlighterPalette = pdfHighlighterPalette, textStyleConfig = effectiveTextStyleConfig, richTextController = richTextController, extrasState = extrasState, aiByokSettings = aiByokSettings, cloudTtsControlsAvailable = cloudTtsControlsAvailable, ttsReplacementPreferences = ttsReplacementPreferences, onDisplayModeChange = onDisplayModeChange, onToggleRichText = onToggleRichText, onHighlighterPaletteChange = onInspectorHighlighterPaletteChange, onTextStyleChange = onApplyTextStyle, onTtsRequest = onPdfTtsRequest, onAiByokVoiceChange = onAiByokVoiceChange, onTtsReplacementPreferencesChange = onTtsReplacementPreferencesChange, stringResolver = stringResolver)
}

// Moves to the page before the current one, using the default navigation options.
private fun pdfReaderScreenGoToPreviousPage(
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfStateDelegate: MutableState<SharedPdfReaderState>,
    isRichTextModeDelegate: MutableState<Boolean>,
    activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    eraserPositionDelegate: MutableState<Offset?>,
    selectionStartIndexDelegate: MutableState<Int?>,
    selectionEndIndexDelegate: MutableState<Int?>,
    selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetDelegate: MutableState<Offset?>,
    activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistoryDelegate: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreviewDelegate: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequenceDelegate: MutableIntState,
    pdfNavigationScrollRestoreSequenceDelegate: MutableIntState,
    pendingPdfNavigationScrollRestoreDelegate: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
) {
    // The target page comes from previousPdfPageTarget, which also receives the
    // display mode, document and settings. This function never subtracts from pageIndex itself.
    // pageIndex is passed twice: once as the current position for goToPage and once
    // to compute the target. All reader state is forwarded unchanged, and this wrapper reads or
    // writes none of it.
    goToPage(document, displayMode, richTextController, pdfScope, pdfReaderSettingsDelegate, pdfStateDelegate, isRichTextModeDelegate, activeTextDraftDelegate, zoomSpec, documentHandleId, activeStrokeDelegate, eraserPositionDelegate, selectionStartIndexDelegate, selectionEndIndexDelegate, selectionStartHitDelegate, selectionEndHitDelegate, textSelectionDelegate, selectionMenuOffsetDelegate, activeSelectionHandleDelegate, jumpHistoryDelegate, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreviewDelegate, pageIndex, pdfZoomSettleSequenceDelegate, pdfNavigationScrollRestoreSequenceDelegate, pendingPdfNavigationScrollRestoreDelegate, verticalListState, previousPdfPageTarget(displayMode, pageIndex, document, pdfReaderSettingsDelegate))
}

// Moves to the page after the current one, using the default navigation options.
private fun pdfReaderScreenGoToNextPage(
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfStateDelegate: MutableState<SharedPdfReaderState>,
    isRichTextModeDelegate: MutableState<Boolean>,
    activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    eraserPositionDelegate: MutableState<Offset?>,
    selectionStartIndexDelegate: MutableState<Int?>,
    selectionEndIndexDelegate: MutableState<Int?>,
    selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetDelegate: MutableState<Offset?>,
    activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistoryDelegate: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreviewDelegate: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequenceDelegate: MutableIntState,
    pdfNavigationScrollRestoreSequenceDelegate: MutableIntState,
    pendingPdfNavigationScrollRestoreDelegate: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
) {
    // The target page comes from nextPdfPageTarget, so any bound check or
    // display-mode step size lives there, not here. pageIndex is passed both as the current
    // position and as input for the target. The trailing arguments match the ones in
    // pdfReaderScreenGoToPreviousPage, so both directions navigate with the same options.
    goToPage(document, displayMode, richTextController, pdfScope, pdfReaderSettingsDelegate, pdfStateDelegate, isRichTextModeDelegate, activeTextDraftDelegate, zoomSpec, documentHandleId, activeStrokeDelegate, eraserPositionDelegate, selectionStartIndexDelegate, selectionEndIndexDelegate, selectionStartHitDelegate, selectionEndHitDelegate, textSelectionDelegate, selectionMenuOffsetDelegate, activeSelectionHandleDelegate, jumpHistoryDelegate, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreviewDelegate, pageIndex, pdfZoomSettleSequenceDelegate, pdfNavigationScrollRestoreSequenceDelegate, pendingPdfNavigationScrollRestoreDelegate, verticalListState, nextPdfPageTarget(displayMode, pageIndex, document, pdfReaderSettingsDelegate))
}

// Click handlers that move to the previous and next PDF page, and the handler
// that collapses or expands the PDF text-to-speech overlay.

// Navigates to the page before the current one for the active display mode.
private fun pdfReaderScreenOnPreviousPage(
    displayMode: PdfDisplayMode,
    displayPageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfReaderScope: CoroutineScope,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    pdfZoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    pdfEraserPosition: MutableState<Offset?>,
    pdfSelectionStart: MutableState<Int?>,
    pdfSelectionEnd: MutableState<Int?>,
    pdfSelectionStartHit: MutableState<DesktopPdfCharHit?>,
    pdfSelectionEndHit: MutableState<DesktopPdfCharHit?>,
    pdfTextSelection: MutableState<DesktopPdfTextSelection?>,
    pdfSelectionMenuOffset: MutableState<Offset?>,
    pdfDraggingSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfPageHorizontalScrollState: ScrollState,
    pdfPageVerticalScrollState: ScrollState,
    pdfZoomCommitJob: AtomicReference<Job?>,
    pdfZoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    pdfPageListState: LazyListState,
) {
    // Arguments are positional and follow goToPage's order, not this function's: document comes
    // before displayMode, and displayPageIndex sits after pdfZoomPreview. Several are
    // MutableState<*>, so swapping two of them would still compile, so keep this order when
    // editing. The target is the last argument. It comes from previousPdfPageTarget, which also
    // takes the display mode, the document and the settings, so the step back is not fixed at one
    // page.
    goToPage(
        document,
        displayMode,
        richTextController,
        pdfReaderScope,
        pdfReaderSettings,
        pdfState,
        isRichTextMode,
        activeTextDraft,
        pdfZoomSpec,
        documentHandleId,
        activeStroke,
        pdfEraserPosition,
        pdfSelectionStart,
        pdfSelectionEnd,
        pdfSelectionStartHit,
        pdfSelectionEndHit,
        pdfTextSelection,
        pdfSelectionMenuOffset,
        pdfDraggingSelectionHandle,
        jumpHistory,
        pdfPageHorizontalScrollState,
        pdfPageVerticalScrollState,
        pdfZoomCommitJob,
        pdfZoomAnchorJob,
        pdfZoomPreview,
        displayPageIndex,
        pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore,
        pdfPageListState,
        previousPdfPageTarget(displayMode, displayPageIndex, document, pdfReaderSettings),
    )
}

// Navigates to the page after the current one for the active display mode.
private fun pdfReaderScreenOnNextPage(
    displayMode: PdfDisplayMode,
    displayPageIndex: Int,
    document: DesktopPdfDocument,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfReaderScope: CoroutineScope,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    pdfZoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    pdfEraserPosition: MutableState<Offset?>,
    pdfSelectionStart: MutableState<Int?>,
    pdfSelectionEnd: MutableState<Int?>,
    pdfSelectionStartHit: MutableState<DesktopPdfCharHit?>,
    pdfSelectionEndHit: MutableState<DesktopPdfCharHit?>,
    pdfTextSelection: MutableState<DesktopPdfTextSelection?>,
    pdfSelectionMenuOffset: MutableState<Offset?>,
    pdfDraggingSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfPageHorizontalScrollState: ScrollState,
    pdfPageVerticalScrollState: ScrollState,
    pdfZoomCommitJob: AtomicReference<Job?>,
    pdfZoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    pdfPageListState: LazyListState,
) {
    // This is the same call as in the previous-page handler except for the target from
    // nextPdfPageTarget. Change both calls together so that moving in either direction passes the
    // same state to goToPage.
    goToPage(
        document,
        displayMode,
        richTextController,
        pdfReaderScope,
        pdfReaderSettings,
        pdfState,
        isRichTextMode,
        activeTextDraft,
        pdfZoomSpec,
        documentHandleId,
        activeStroke,
        pdfEraserPosition,
        pdfSelectionStart,
        pdfSelectionEnd,
        pdfSelectionStartHit,
        pdfSelectionEndHit,
        pdfTextSelection,
        pdfSelectionMenuOffset,
        pdfDraggingSelectionHandle,
        jumpHistory,
        pdfPageHorizontalScrollState,
        pdfPageVerticalScrollState,
        pdfZoomCommitJob,
        pdfZoomAnchorJob,
        pdfZoomPreview,
        displayPageIndex,
        pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore,
        pdfPageListState,
        nextPdfPageTarget(displayMode, displayPageIndex, document, pdfReaderSettings),
    )
}

/**
 * Stores the collapsed flag exactly as requested, with no toggling. Passing the current value
 * again leaves the overlay as it is.
 */
private fun pdfReaderScreenOnTtsOverlayCollapsedChange(
    isPdfTtsOverlayCollapsed: MutableState<Boolean>,
    collapsed: Boolean,
) {
    isPdfTtsOverlayCollapsed.value = collapsed
}

// Jumps to the chosen search result, then toggles the search results panel.
private fun searchResultsToggleAction(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pdfScope: CoroutineScope,
    searchResults: MutableState<List<SharedPdfSearchResult>>,
    pdfJumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfState: MutableState<SharedPdfReaderState>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    verticalListState: LazyListState,
    index: Int,
) {
    // The chosen index is forwarded as given, with no bounds check in this function.
    goToSearchResult(
        document,
        displayMode,
        pdfScope,
        searchResults,
        pdfJumpHistory,
        pdfState,
        activeTextDraft,
        zoomSpec,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        pdfReaderSettings,
        verticalListState,
        index,
    )
    // The toggle is dispatched only after goToSearchResult has been called. The jump therefore
    // starts from the panel state as it stood before the toggle.
    dispatchPdf(
        zoomSpec,
        document,
        documentHandleId,
        pdfState,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        SharedPdfReaderAction.SearchResultsPanelToggled,
    )
}

/**
 * Steps one result back from activeSearchIndex.
 */
private fun previousSearchResultAction(
    activeSearchIndex: Int,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pdfScope: CoroutineScope,
    searchResults: MutableState<List<SharedPdfSearchResult>>,
    pdfJumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfState: MutableState<SharedPdfReaderState>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    verticalListState: LazyListState,
) {
    // The index is passed on without a bounds check, so from the first result this sends -1.
    goToSearchResult(
        document,
        displayMode,
        pdfScope,
        searchResults,
        pdfJumpHistory,
        pdfState,
        activeTextDraft,
        zoomSpec,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        pdfReaderSettings,
        verticalListState,
        activeSearchIndex - 1,
    )
}

/**
 * Steps one result forward from activeSearchIndex.
 */
private fun nextSearchResultAction(
    activeSearchIndex: Int,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    pdfScope: CoroutineScope,
    searchResults: MutableState<List<SharedPdfSearchResult>>,
    pdfJumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfState: MutableState<SharedPdfReaderState>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfReaderSettings: MutableState<ReaderSettings>,
    verticalListState: LazyListState,
) {
    // The index is passed on without a bounds check, so from the last of n results this sends n.
    goToSearchResult(
        document,
        displayMode,
        pdfScope,
        searchResults,
        pdfJumpHistory,
        pdfState,
        activeTextDraft,
        zoomSpec,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        pdfReaderSettings,
        verticalListState,
        activeSearchIndex + 1,
    )
}

/**
 * This wraps goToPage with the target page first; it adds no rule of its own.
 */
private fun goToPageAction(
    clampedPage: Int,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
) {
    // clampedPage is the target and pageIndex is the current
    // page; neither is clamped in this function.
    goToPage(
        document,
        displayMode,
        richTextController,
        pdfScope,
        pdfReaderSettings,
        pdfState,
        isRichTextMode,
        activeTextDraft,
        zoomSpec,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStart,
        selectionEnd,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        jumpHistory,
        pageHorizontalScrollState,
        pageVerticalScrollState,
        zoomCommitJob,
        zoomAnchorJob,
        pdfZoomPreview,
        pageIndex,
        pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence,
        pendingPdfNavigationScrollRestore,
        verticalListState,
        clampedPage,
    )
}

/**
 * Only the selected text is sent to the external lookup, using the SEARCH action. The page and
 * position of the selection are not passed.
 */
private fun searchSelectedText(
    featurePolicy: SharedFeaturePolicy,
    selection: DesktopPdfTextSelection,
): Unit =
    openPdfExternalLookup(
        featurePolicy = featurePolicy,
        action = ReaderExternalLookupAction.SEARCH,
        text = selection.text,
    )

/**
 * Vertical and spread modes feed the same pdfZoomViewportSize state, so the size last reported by
 * either mode is the one kept.
 */
private fun pageViewportSizeChangeAction(
    pdfZoomViewportSize: MutableState<IntSize>,
    size: IntSize,
): Unit = pdfZoomViewportSize.setPdfZoomViewportSize(size)

/**
 * Produces one log line per root offset change. seq is the current zoom settle sequence, prev is
 * the stored offset, and next is the new one. preview is true while pdfZoomPreview holds a value.
 */
private fun verticalZoomSettleLogMessage(
    rootOffset: Offset,
    scale: Float,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomViewportRootOffset: MutableState<Offset>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
): String =
    "viewport_layout seq=${pdfZoomSettleSequence.pdfZoomSettleSequenceOf()} mode=vertical prev=${pdfZoomViewportRootOffset.pdfZoomViewportRootOffsetOf().formatLogOffset()} next=${rootOffset.formatLogOffset()} scale=${scale.formatLogFloat()} preview=${pdfZoomPreview.pdfZoomPreviewOf() != null}"

/**
 * Records where the vertical viewport sits within the root and logs when that position moves.
 */
private fun verticalViewportRootOffsetChanged(
    pdfZoomViewportRootOffset: MutableState<Offset>,
    scale: Float,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    coordinates: LayoutCoordinates,
) {
    // This is measured in root coordinates. It changes whenever the viewport moves within the
    // window, not only when the zoom changes.
    val rootOffset = coordinates.positionInRoot()
    // Only a changed offset is logged. An equal offset produces no log line but is still stored
    // below.
    if (rootOffset != pdfZoomViewportRootOffset.pdfZoomViewportRootOffsetOf()) {
        // The message is supplied as a lambda, so its string is built only when logPdfZoomSettle
        // invokes it.
        logPdfZoomSettle {
            verticalZoomSettleLogMessage(
                rootOffset = rootOffset,
                scale = scale,
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
                pdfZoomPreview = pdfZoomPreview,
            )
        }
    }
    // This store must stay after the comparison and the log. If it moved earlier, the stored
    // offset would already equal rootOffset, the change check would never pass, and prev would
    // show the new value. The store runs on every call, whether or not the offset changed.
    pdfZoomViewportRootOffset.setPdfZoomViewportRootOffset(rootOffset)
}

// One list item per page, keyed by its page index.
private fun LazyListScope.addPageItems(
    document: DesktopPdfDocument,
    scale: Float,
    zoomSpec: PdfZoomSpec,
    pdfAnnotations: List<SharedPdfAnnotation>,
    activeSearchIndex: Int,
    searchHighlightMode: SearchHighlightMode,
    activePdfTtsChunk: ReaderTtsChunk?,
    searchQuery: String,
    isTextSelectionMode: Boolean,
    selectedAnnotationId: String?,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    pdfHighlighterColors: List<Int>,
    strokeWidth: Float,
    richTextController: SharedPdfRichTextController,
    readerAiByokSettings: ReaderAiByokSettings,
    cloudTtsControlsAvailable: Boolean,
    featurePolicy: SharedFeaturePolicy,
    pdfThemeStyle: DesktopPdfThemeStyle,
    verticalRenderWindow: IntRange,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStart: MutableState<Int?>,
    selectionEnd: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfScope: CoroutineScope,
    pdfJumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    pdfZoomSettleSequence: MutableIntState,
    pageIndex: Int,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    clipboardManager: ClipboardManager,
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    pdfAiResultRequestId: MutableState<Long>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    aiAdapter: AiAdapter,
    pdfHubSummaryResult: MutableState<SummarizationResult?>,
    summaryCacheStore: DesktopSummaryCacheStore,
    onPaidFeatureError: (String?) -> Unit,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pdfTtsJob: MutableState<Job?>,
    stringResolver: SharedStringResolver,
    onCloudTtsEntitlementRequired: () -> Boolean,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    selectedEmbeddedAnnotationId: MutableState<String?>,
    externalLinkDialogUrl: MutableState<String?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    verticalPageRootOffsets: SnapshotStateMap<Int, Offset>,
    searchResults: MutableState<List<SharedPdfSearchResult>>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    pdfZoomViewportRootOffset: MutableState<Offset>,
) {
    // When pageCount is 0 the list is empty and no page is composed. The keys are the indices 0
    // until pageCount, so they are unique, and a page's remembered item state follows its index
    // across recomposition. A new list of pageCount Ints is built each time this runs.
    val pageItems = (0 until document.pageCount).toList()
    items(
        items = pageItems,
        key = { it },
    ) { page ->
        DesktopPdfVerticalPageItem(
            items = pageItems,
            document = document,
            scale = scale,
            zoomSpec = zoomSpec,
            annotations = pdfAnnotations,
            activeSearchIndex = activeSearchIndex,
            searchHighlightMode = searchHighlightMode,
            activePdfTtsChunk = activePdfTtsChunk,
            searchQuery = searchQuery,
            isTextSelectionMode = isTextSelectionMode,
            selectedAnnotationId = selectedAnnotationId,
            selectedTool = selectedTool,
            selectedColor = selectedColor,
            pdfHighlighterColors = pdfHighlighterColors,
            strokeWidth = strokeWidth,
            richTextController = richTextController,
            aiByokSettings = readerAiByokSettings,
            cloudTtsControlsAvailable = cloudTtsControlsAvailable,
            featurePolicy = featurePolicy,
            pdfThemeStyle = pdfThemeStyle,
            verticalRenderWindow = verticalRenderWindow,
            displayMode = displayMode,
            pdfReaderSettings = pdfReaderSettings,
            pdfState = pdfState,
            isRichTextMode = isRichTextMode,
            activeTextDraft = activeTextDraft,
            documentHandleId = documentHandleId,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStart,
            selectionEndIndex = selectionEnd,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            pdfScope = pdfScope,
            jumpHistory = pdfJumpHistory,
            pdfZoomPreview = pdfZoomPreview,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            pdfZoomSettleSequence = pdfZoomSettleSequence,
            pageIndex = pageIndex,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
            pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
            verticalListState = verticalListState,
            clipboardManager = clipboardManager,
            pdfHighlighterPalette = pdfHighlighterPalette,
            onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
            onReaderAiEntitlementRequired = onReaderAiEntitlementRequired,
            pdfAiResultRequestId = pdfAiResultRequestId,
            dismissedPdfAiResultRequestId = dismissedPdfAiResultRequestId,
            pdfExtrasState = pdfExtrasState,
            aiAdapter = aiAdapter,
            pdfHubSummaryResult = pdfHubSummaryResult,
            summaryCacheStore = summaryCacheStore,
            onPaidFeatureError = onPaidFeatureError,
            ttsAdapter = ttsAdapter,
            pdfTtsJob = pdfTtsJob,
            stringResolver = stringResolver,
            onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
            ttsReplacementPreferences = ttsReplacementPreferences,
            selectedEmbeddedAnnotationId = selectedEmbeddedAnnotationId,
            externalLinkDialogUrl = externalLinkDialogUrl,
            textStyleConfig = textStyleConfig,
            verticalPageRootOffsets = verticalPageRootOffsets,
            searchResults = searchResults,
            isHighlighterSnapEnabled = isHighlighterSnapEnabled,
            pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
        )(this, page)
    }
}

/**
 * This mirrors pageViewportSizeChangeAction. Both write the one shared pdfZoomViewportSize.
 */
private fun spreadViewportSizeChangeAction(
    pdfZoomViewportSize: MutableState<IntSize>,
    size: IntSize,
): Unit = pdfZoomViewportSize.setPdfZoomViewportSize(size)

/**
 * This is identical to the vertical message except for mode=spread, which tells the two layouts
 * apart in the shared log.
 */
private fun spreadZoomSettleLogMessage(
    rootOffset: Offset,
    scale: Float,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomViewportRootOffset: MutableState<Offset>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
): String =
    "viewport_layout seq=${pdfZoomSettleSequence.pdfZoomSettleSequenceOf()} mode=spread prev=${pdfZoomViewportRootOffset.pdfZoomViewportRootOffsetOf().formatLogOffset()} next=${rootOffset.formatLogOffset()} scale=${scale.formatLogFloat()} preview=${pdfZoomPreview.pdfZoomPreviewOf() != null}"

/**
 * This is the spread counterpart of verticalViewportRootOffsetChanged; only the mode tag in the
 * log differs.
 */
private fun spreadViewportRootOffsetChanged(
    pdfZoomViewportRootOffset: MutableState<Offset>,
    scale: Float,
    pdfZoomSettleSequence: MutableIntState,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    coordinates: LayoutCoordinates,
) {
    val rootOffset = coordinates.positionInRoot()
    if (rootOffset != pdfZoomViewportRootOffset.pdfZoomViewportRootOffsetOf()) {
        logPdfZoomSettle {
            spreadZoomSettleLogMessage(
                rootOffset = rootOffset,
                scale = scale,
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfZoomViewportRootOffset = pdfZoomViewportRootOffset,
                pdfZoomPreview = pdfZoomPreview,
            )
        }
    }
    // The ordering rule from the vertical case applies here: store only after comparing and
    // logging, or the change is never seen. Spread and vertical both write the same
    // pdfZoomViewportRootOffset state. After a mode switch, the first comparison is made against
    // whatever the other mode stored last.
    pdfZoomViewportRootOffset.setPdfZoomViewportRootOffset(rootOffset)
}

// Lays out a single page of the paginated PDF view: it works out the page size, builds the
// per-page annotation, search, TTS and zoom data, and draws the page image with its overlays,
// gesture handlers and selection menu.
@Composable
private fun PaginatedPdfPage(
    paginatedPageDisplay: DesktopPdfPaginatedPageDisplay,
    paginatedRenderCache: SnapshotStateMap<Int, DesktopPdfCachedPageRender>,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    scale: Float,
    density: Density,
    annotations: List<SharedPdfAnnotation>,
    selectedAnnotation: SharedPdfAnnotation?,
    activeSearchIndex: Int,
    searchHighlightMode: SearchHighlightMode,
    searchQuery: String,
    activePdfTtsChunk: ReaderTtsChunk?,
    paginatedPageRootOffset: MutableState<Offset>,
    pdfZoomSettleSequence: MutableIntState,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    pageCanvasSize: MutableState<IntSize>,
    paginatedPageRootOffsets: SnapshotStateMap<Int, Offset>,
    paginatedPageCanvasSizes: SnapshotStateMap<Int, IntSize>,
    pdfThemeStyle: DesktopPdfThemeStyle,
    isTextSelectionMode: Boolean,
    selectedTool: PdfInkTool,
    isRichTextMode: MutableState<Boolean>,
    currentTextSelection: State<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    currentPdfAnnotations: State<List<SharedPdfAnnotation>>,
    pdfState: MutableState<SharedPdfReaderState>,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    pdfScope: CoroutineScope,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    currentPageIndex: Int,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    featurePolicy: SharedFeaturePolicy,
    externalLinkDialogUrl: MutableState<String?>,
    selectedEmbeddedAnnotationId: MutableState<String?>,
    selectedColor: Int,
    strokeWidth: Float,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    currentPdfPageIndex: State<Int>,
    searchResults: MutableState<List<SharedPdfSearchResult>>,
    pdfZoomViewportRootOffset: MutableState<Offset>,
    pdfZoomViewportSize: MutableState<IntSize>,
    selectedAnnotationId: String?,
    pdfHighlighterColors: List<Int>,
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    aiByokSettings: ReaderAiByokSettings,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    pdfAiResultRequestId: MutableState<Long>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    aiAdapter: AiAdapter,
    pdfHubSummaryResult: MutableState<SummarizationResult?>,
    summaryCacheStore: DesktopSummaryCacheStore,
    onPaidFeatureError: (String?) -> Unit,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pdfTtsJob: MutableState<Job?>,
    cloudTtsControlsAvailable: Boolean,
    stringResolver: SharedStringResolver,
    onCloudTtsEntitlementRequired: () -> Boolean,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    clipboardManager: ClipboardManager,
    displayPageIndex: Int,
) {
    // Passed to every gesture handler and used as a pointerInput key, so the handlers restart when
    // this page becomes or stops being the current page.
    val displayPageIsCurrent = displayPageIndex == currentPdfPageIndex.value
    val pageIndex = displayPageIndex
    // Uses the display's own render for its page, otherwise a cached render for this index. If
    // neither exists it falls back to the display's render, so the page always draws an image,
    // even one made for another index.
    val pageRender = when {
        displayPageIndex == paginatedPageDisplay.pageIndex -> paginatedPageDisplay.render
        else -> paginatedRenderCache[displayPageIndex]?.render
            ?: paginatedPageDisplay.render
    }
    // An index with no page size draws only the error text and returns before any layout, overlays
    // or gesture handling.
    val pageSize = document.pageSizes.getOrNull(pageIndex)
    if (pageSize == null) {
        Text(
            text = readerString("desktop_failed_render_page", "Failed to render page."),
            color = MaterialTheme.colorScheme.error,
        )
        return
    }
    // Sizing uses the clamped scale. The raw `scale` is still what goes to the positioning, resize
    // and ink handlers.
    val displayScale = zoomSpec.clamp(scale)
    val pageWidth = with(density) { (pageSize.width * displayScale).toDp() }
    val pageHeight = with(density) { (pageSize.height * displayScale).toDp() }
    // These are pixel sizes for the layout prediction, floored at 1 so it never sees an empty
    // page. For example, 612 × 1.5 gives 918.
    val renderedPageWidth = (pageSize.width * displayScale).roundToInt().coerceAtLeast(1)
    val renderedPageHeight = (pageSize.height * displayScale).roundToInt().coerceAtLeast(1)
    // Render pixels per page unit across. A 1224-pixel-wide render of a 612-wide page gives 2.0.
    val renderScaleX = pageRender.width.toFloat() / pageSize.width
    // Keyed on canvas size because the renderable annotations are built against the current canvas
    // size and would be misplaced after a resize.
    val pageAnnotations = remember(annotations, pageIndex, pageCanvasSize.value) {
        annotations
            .filter { it.pageIndex == pageIndex }
            .flatMap { annotation ->
                annotation.toRenderablePdfAnnotations(
                    document,
                    pageIndex,
                    pageCanvasSize.value,
                )
            }
    }
    // A text annotation counts as being edited only with the TEXT tool, outside text selection
    // mode, and when it belongs to this page.
    val editedTextAnnotation = selectedAnnotation
        ?.takeIf {
            selectedTool == PdfInkTool.TEXT && !isTextSelectionMode &&
                it.kind == PdfAnnotationKind.TEXT && it.pageIndex == pageIndex
        }
    // Hides the edited text annotation from the regular overlay so the text box editor is not
    // drawn on top of a second copy of it.
    val visiblePageAnnotations = remember(pageAnnotations, editedTextAnnotation?.id) {
        pageAnnotations.filterNot { it.kind == PdfAnnotationKind.TEXT && it.id == editedTextAnnotation?.id }
    }
    val pageEmbeddedAnnotations = remember(document.embeddedAnnotations, pageIndex) {
        document.embeddedAnnotations.filter { it.pageIndex == pageIndex }
    }
    // Keyed on query, results, mode, active index and canvas size, since any of these changes
    // which rectangles are drawn or where they land.
    val searchPageHighlights = remember(document.path, searchResults.value, pageIndex, activeSearchIndex, searchHighlightMode, pageCanvasSize.value, searchQuery) {
        // An empty or blank query, or a canvas not yet measured (zero width or height), yields no
        // highlights.
        val query = searchQuery.trim()
        if (query.isEmpty() || pageCanvasSize.value.width <= 0 || pageCanvasSize.value.height <= 0) {
            emptyList()
        } else {
            SharedPdfSearchEngine.highlightsForPage(
                searchResults.value,
                pageIndex,
                activeSearchIndex,
                searchHighlightMode,
            ).flatMap { result ->
                val matchLength = result.matchLength.takeIf { it > 0 } ?: query.length
                // The end index is inclusive, so a match at 10 with length 4 covers 10..13. A
                // non-positive match length falls back to the trimmed query length. Zero-area
                // rectangles are dropped and the rest merged per line.
                DesktopPdfium.textRectsForRange(
                    document,
                    pageIndex,
                    result.matchIndex,
                    result.matchIndex + matchLength - 1,
                    pageCanvasSize.value.width,
                    pageCanvasSize.value.height,
                ).map { rect -> rect.toPdfPageBounds() }
                    .filter { it.right > it.left && it.bottom > it.top }
                    .mergePdfBoundsByLine()
            }
        }
    }
    // TTS bounds follow only the active chunk, and only when it lies on this page.
    val ttsSpeechBounds = remember(document.path, activePdfTtsChunk, pageIndex, pageCanvasSize.value) {
        val chunk = activePdfTtsChunk?.takeIf { it.pageIndex == pageIndex }
        if (chunk == null || pageCanvasSize.value.width <= 0 || pageCanvasSize.value.height <= 0) {
            emptyList()
        } else if (chunk.endOffset <= chunk.startOffset) {
            emptyList()
        } else {
            DesktopPdfium.textRectsForRange(
                document,
                pageIndex,
                chunk.startOffset,
                chunk.endOffset - 1,
                pageCanvasSize.value.width,
                pageCanvasSize.value.height,
            ).map { rect -> rect.toPdfPageBounds() }
                .filter { it.right > it.left && it.bottom > it.top }
                .mergePdfBoundsByLine()
        }
    }

    // A zoom preview applies only in pagination mode and only to the page it names. Other pages
    // get no preview layer or layout prediction.
    val activeZoomPreviewForPage = pdfZoomPreview.value
        ?.takeIf { preview ->
            preview.displayMode == PdfDisplayMode.PAGINATION &&
                preview.pageIndex == pageIndex
        }
    // Predicts the single-page layout at the rendered pixel size so the preview can be placed
    // before the real layout settles. The 24.dp argument is converted to pixels at the current
    // density.
    val zoomPreviewLayout = activeZoomPreviewForPage?.let {
        desktopPdfSinglePageLayoutPrediction(
            pdfZoomViewportRootOffset.value,
            pdfZoomViewportSize.value,
            IntSize(renderedPageWidth, renderedPageHeight),
            pageHorizontalScrollState.value,
            pageVerticalScrollState.value,
            with(density) { 24.dp.toPx() },
        )
    }
    // Size comes first so the position and size callbacks report the page box. The zoom preview
    // layer sits before the background and the gesture handlers.
    val pageModifier = Modifier
        .size(pageWidth, pageHeight)
        .onGloballyPositioned { coordinates ->
            paginatedPagePositionedHandler(
                paginatedPageRootOffsets,
                pageIndex,
                paginatedPageRootOffset,
                scale,
                activeZoomPreviewForPage,
                pageHorizontalScrollState,
                pageVerticalScrollState,
                pdfZoomSettleSequence,
                pageCanvasSize,
            )(coordinates)
        }
        .onSizeChanged { size ->
            paginatedPageSizeHandler(
                pageIndex,
                pageRender,
                scale,
                displayScale,
                renderScaleX,
                paginatedPageCanvasSizes,
                pageCanvasSize,
                activeZoomPreviewForPage,
                pdfZoomSettleSequence,
            )(size)
        }
        .desktopPdfZoomPreviewLayer(
            activeZoomPreviewForPage,
            scale,
            pdfZoomViewportRootOffset.value,
            paginatedPageRootOffset.value,
            pageCanvasSize.value,
            zoomPreviewLayout?.rootOffset,
            activeZoomPreviewForPage?.let {
                // Prefers the predicted maximum scroll values and falls back to the scroll states'
                // current maxima when no prediction exists.
                DesktopPdfZoomScrollBounds(
                    pageHorizontalScrollState.value,
                    zoomPreviewLayout?.maxHorizontalScroll
                        ?: pageHorizontalScrollState.maxValue,
                    pageVerticalScrollState.value,
                    zoomPreviewLayout?.maxVerticalScroll
                        ?: pageVerticalScrollState.maxValue,
                )
            },
        )
        .background(pdfThemeStyle.pageBackgroundColor, RoundedCornerShape(2.dp))
        .pointerInput(
            pageIndex,
            pageCanvasSize.value,
            isTextSelectionMode,
            selectedTool,
            isRichTextMode.value,
            displayPageIsCurrent,
        ) {
            // Tap handling covers the most state: links, embedded annotation selection,
            // navigation, zoom jobs and the rich text draft.
            PdfReaderPageInputHandler(
                displayPageIsCurrent,
                isRichTextMode,
                isTextSelectionMode,
                selectedTool,
                document,
                pageIndex,
                pageEmbeddedAnnotations,
                currentTextSelection,
                selectionMenuOffset,
                currentPdfAnnotations,
                pageCanvasSize,
                zoomSpec,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                activeSelectionHandle,
                displayMode,
                richTextController,
                pdfScope,
                pdfReaderSettings,
                activeTextDraft,
                jumpHistory,
                pageHorizontalScrollState,
                pageVerticalScrollState,
                zoomCommitJob,
                zoomAnchorJob,
                pdfZoomPreview,
                currentPageIndex,
                pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore,
                verticalListState,
                featurePolicy,
                externalLinkDialogUrl,
                selectedEmbeddedAnnotationId,
            ).run { invoke() }
        }
        .pointerInput(
            pageIndex,
            pageCanvasSize.value,
            isTextSelectionMode,
            isRichTextMode.value,
            displayPageIsCurrent,
        ) {
            // Keyed without the tool, because text selection depends only on selection mode, rich
            // text mode and page geometry.
            PdfReaderPageLongPressHandler(
                displayPageIsCurrent,
                isTextSelectionMode,
                pageIndex,
                isRichTextMode,
                document,
                pageCanvasSize,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                activeSelectionHandle,
                textSelection,
                selectionMenuOffset,
            ).run { invoke() }
        }
        .pointerInput(
            pageIndex,
            selectedTool,
            isTextSelectionMode,
            isRichTextMode.value,
            displayPageIsCurrent,
        ) {
            // Scroll handling is keyed on the tool and modes but not on canvas size, since it only
            // moves the two scroll states.
            PdfPageDragHandler(
                displayPageIsCurrent,
                isTextSelectionMode,
                selectedTool,
                isRichTextMode,
                pdfScope,
                pageHorizontalScrollState,
                pageVerticalScrollState,
            ).run { invoke() }
        }
        .pointerInput(
            pageIndex,
            isTextSelectionMode,
            selectedTool,
            selectedColor,
            strokeWidth,
            isHighlighterSnapEnabled.value,
            textStyleConfig.value,
            activeTextDraft.value?.id,
            isRichTextMode.value,
            displayPageIsCurrent,
            pageCanvasSize.value,
            pageRender.width,
            pageRender.height,
        ) {
            // The render width and height are keys because `pageRender` and `renderScaleX` are
            // captured by value. A new render must restart the handler so strokes map with the new
            // scale.
            PdfPageGestureHandler(
                displayPageIsCurrent,
                isTextSelectionMode,
                selectedTool,
                isRichTextMode,
                document,
                pageIndex,
                pageRender,
                scale,
                renderScaleX,
                selectionMenuOffset,
                textSelection,
                pageCanvasSize,
                activeSelectionHandle,
                selectionStartHit,
                selectionStartIndex,
                selectionEndHit,
                selectionEndIndex,
                activeTextDraft,
                currentPdfAnnotations,
                pdfScope,
                richTextController,
                zoomSpec,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                textStyleConfig,
                selectedColor,
                strokeWidth,
                isHighlighterSnapEnabled,
            ).run { invoke() }
        }

    // Children draw in order, so each overlay below sits above the ones before it. The page image
    // is at the bottom and the selection menu on top.
    Box(
        modifier = pageModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The content description uses a 1-based page number.
        DesktopPdfThemedPageImage(
            pageRender.image,
            readerString(
                "desktop_pdf_page_content_desc",
                "PDF page %1\$d",
                pageIndex + 1,
            ),
            pdfThemeStyle,
            Modifier.fillMaxSize(),
        )
        // `onEditingPageChange` is a no-op here.
        SharedPdfRichTextLayer(
            pageIndex,
            richTextController,
            pageCanvasSize.value.width.toFloat(),
            pageCanvasSize.value.height.toFloat(),
            isRichTextMode.value,
            onEditingPageChange = { },
        )
        // Search and TTS share one overlay. Search colors depend on the mode, with ALL more
        // transparent than FOCUSED.
        PdfSearchHighlightOverlay(
            searchPageHighlights,
            pageCanvasSize.value,
            when (searchHighlightMode) {
                SearchHighlightMode.ALL -> Color(0x55FDD835)
                SearchHighlightMode.FOCUSED -> Color(0x88FF9800)
            },
        )
        // TTS bounds reuse the search overlay with their own color, drawn above the search
        // highlights.
        PdfSearchHighlightOverlay(
            ttsSpeechBounds,
            pageCanvasSize.value,
            Color(0x887DD3FC),
        )
        PdfTextSelectionOverlay(
            textSelection.value,
            pageCanvasSize.value,
        )
        SharedPdfAnnotationOverlay(
            visiblePageAnnotations,
            activeStroke.value,
            pageCanvasSize.value,
            selectedTool,
            selectedColor,
            strokeWidth,
            selectedAnnotationId,
            eraserPosition.value,
            selectedTool == PdfInkTool.ERASER,
            strokeWidth,
            pdfReaderSettings.value.customFont.toFontFamily(),
        )
        // Handles are drawn after the annotation overlay so they stay visible over strokes and
        // highlights.
        PdfTextSelectionHandles(
            textSelection.value,
            pageCanvasSize.value,
            activeSelectionHandle.value,
        )
        // The inline editor shows a draft only on the page the draft belongs to. Dismissing it
        // drops the draft without committing.
        SharedPdfInlineTextEditorOverlay(
            activeTextDraft.value?.takeIf { it.pageIndex == pageIndex },
            pageCanvasSize.value,
            { text ->
                onActiveTextDraftChanged(
                    pageCanvasSize,
                    activeTextDraft,
                    textStyleConfig,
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
                    text,
                )
            },
            { activeTextDraft.value = null },
            UpdateActiveTextDraftBounds(activeTextDraft),
            pdfReaderSettings.value.customFont.toFontFamily(),
        )
        // The text box editor appears only while no inline draft is open, and only for an
        // annotation with bounds. Otherwise nothing is drawn for it.
        editedTextAnnotation?.takeIf { activeTextDraft.value == null }?.let { selected ->
            selected.rect?.let {
                SharedPdfTextBoxEditorOverlay(
                    selected.id,
                    selected.text,
                    selected.sharedPdfTextStyle(),
                    it,
                    pageCanvasSize.value,
                    { text ->
                        onAnnotationTextChanged(
                            selected,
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
                            text,
                        )
                    },
                    { newBounds ->
                        onAnnotationBoundsChanged(
                            selected,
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
                            newBounds,
                        )
                    },
                    pdfReaderSettings.value.customFont.toFontFamily(),
                )
            }
        }
        // Embedded annotations draw above the app's own annotations and editors, with the selected
        // one passed for emphasis.
        SharedPdfEmbeddedAnnotationOverlay(
            pageEmbeddedAnnotations,
            pageCanvasSize.value,
            selectedEmbeddedAnnotationId.value,
        )
        // The page number overlay follows the reader setting and shows this page against the
        // document's page count.
        if (pdfReaderSettings.value.pdfPageNumberOverlayVisible) {
            SharedPdfPageNumberOverlay(pageIndex, document.pageCount)
        }
        // The dismiss layer exists only while a selection and a menu position are both set. It
        // covers the whole page beneath the menu, so a tap outside the menu reaches it.
        if (textSelection.value != null && selectionMenuOffset.value != null) {
            Box(
                modifier = Modifier.matchParentSize().pointerInput(
                    pageIndex, selectionMenuOffset.value
                ) {
                    TapSelectionScrimHandler(
                        pageIndex,
                        selectionMenuOffset,
                        textSelection,
                        selectionStartHit,
                        selectionEndHit,
                    ).run { invoke() }
                }
            )
        }

        // The menu is the last child, so it draws above the dismiss layer and every overlay.
        PdfSelectionMenu(
            textSelection.value,
            selectionMenuOffset.value,
            pageCanvasSize.value,
            pdfHighlighterColors,
            { color ->
                textSelection.value?.let { selection -> highlightSelection(
                    document,
                    zoomSpec,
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
                    pageIndex, selection, pageCanvasSize.value, color,
                ) }
            },
            {
                // Copy reads the selection before `clearSelection`, which resets it. The clear
                // runs even when no selection is present.
                textSelection.value?.let { selection ->
                    copySelection(clipboardManager, selection)
                }
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
            { value ->
                onHighlightColorPicked(
                    textSelection,
                    pageIndex,
                    pageCanvasSize,
                    document,
                    zoomSpec,
                    pdfState,
                    activeStroke,
                    eraserPosition,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                    value,
                )
            },
            {
                // External lookup searches the selected text, then clears the selection the same
                // way.
                textSelection.value?.let { selection ->
                    openPdfExternalLookup(
                        featurePolicy,
                        ReaderExternalLookupAction.SEARCH,
                        selection.text,
                    )
                }
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
            {
                // The AI define action runs on the selected text before the selection is cleared.
                textSelection.value?.let { selection ->
                    runPdfAiAction(
                        aiByokSettings,
                        onReaderAiEntitlementRequired,
                        pdfScope,
                        pdfAiResultRequestId,
                        dismissedPdfAiResultRequestId,
                        pdfExtrasState,
                        aiAdapter,
                        onPaidFeatureError,
                        document,
                        currentPageIndex,
                        pdfHubSummaryResult,
                        summaryCacheStore,
                        ReaderAiFeature.DEFINE,
                        selection.text,
                    )
                }
                // The clear runs whether or not the AI action started.
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
            {
                // Cloud TTS is toggled with the selected text. It receives the full navigation and
                // zoom state it may need to move the view.
                textSelection.value?.let { selection ->
                    togglePdfCloudTts(
                        aiByokSettings,
                        ttsAdapter,
                        onCloudTtsEntitlementRequired,
                        currentPageIndex,
                        ttsReplacementPreferences,
                        document,
                        pdfExtrasState,
                        pdfScope,
                        pdfTtsJob,
                        cloudTtsControlsAvailable,
                        stringResolver,
                        pdfState,
                        displayMode,
                        richTextController,
                        pdfReaderSettings,
                        isRichTextMode,
                        activeTextDraft,
                        zoomSpec,
                        documentHandleId,
                        activeStroke,
                        eraserPosition,
                        selectionStartIndex,
                        selectionEndIndex,
                        selectionStartHit,
                        selectionEndHit,
                        textSelection,
                        selectionMenuOffset,
                        activeSelectionHandle,
                        jumpHistory,
                        pageHorizontalScrollState,
                        pageVerticalScrollState,
                        zoomCommitJob,
                        zoomAnchorJob,
                        pdfZoomPreview,
                        pdfZoomSettleSequence,
                        pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore,
                        verticalListState,
                        onPaidFeatureError,
                        selection.text,
                    )
                }
                // The selection is cleared after the TTS toggle, matching the other menu actions.
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
            aiByokSettings.sanitized().areReaderAiFeaturesAvailable,
            cloudTtsControlsAvailable && aiByokSettings.sanitized().isCloudTtsAvailable(),
            featurePolicy.externalLookup,
            {
                // Closing the menu without an action clears the selection, its hits, handles and
                // menu position.
                clearSelection(
                    textSelection,
                    selectionStartIndex,
                    selectionEndIndex,
                    selectionStartHit,
                    selectionEndHit,
                    selectionMenuOffset,
                    activeSelectionHandle,
                )
            },
        )
    }
}

/**
 * The markup dock under the page: pan, text selection, the ink tools (highlighter, pen, eraser,
 * text box), rich text, colours, stroke width and clearing the page. It is disabled while
 * searching or while a highlight sheet is open.
 */
@Composable
private fun DesktopPdfBottomMarkupDock(
    isTextSelectionMode: Boolean,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    strokeWidth: Float,
    pdfHighlighterColors: List<Int>,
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
    pageIndex: Int,
    isPdfSearchActive: Boolean,
    pdfSelectionSheetActive: Boolean,
    annotations: List<SharedPdfAnnotation>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    externalLinkDialogUrl: MutableState<String?>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    modifier: Modifier = Modifier,
) {
    val enabled = !isPdfSearchActive && !pdfSelectionSheetActive
    val selectTool: (PdfInkTool) -> Unit = { tool ->
        selectPdfAnnotationTool(
            isRichTextMode, pdfState, richTextController, pdfScope, activeTextDraft, zoomSpec, document,
            documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
            selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, tool,
        )
    }
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        DockButton(readerString("desktop_pdf_tool_pan", "Pan"), selectedTool == PdfInkTool.NONE && !isTextSelectionMode && !isRichTextMode.value, enabled) {
            selectPdfPanMode(
                isRichTextMode, pdfState, richTextController, pdfScope, activeTextDraft, zoomSpec, document,
                documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
                selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
            )
        }
        DockButton(readerString("desktop_pdf_tool_select_text", "Select text"), isTextSelectionMode, enabled) {
            togglePdfTextSelectionMode(
                isTextSelectionMode, richTextController, pdfScope, isRichTextMode, pdfState, activeTextDraft, zoomSpec,
                document, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
                selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
            )
        }
        DockButton(readerString("desktop_pdf_tool_highlighter", "Highlighter"), selectedTool == PdfInkTool.HIGHLIGHTER, enabled) {
            selectTool(PdfInkTool.HIGHLIGHTER)
        }
        DockButton(readerString("desktop_pdf_tool_pen", "Pen"), selectedTool == PdfInkTool.PEN, enabled) { selectTool(PdfInkTool.PEN) }
        DockButton(readerString("desktop_pdf_tool_eraser", "Eraser"), selectedTool == PdfInkTool.ERASER, enabled) { selectTool(PdfInkTool.ERASER) }
        DockButton(readerString("desktop_pdf_tool_text", "Text box"), selectedTool == PdfInkTool.TEXT, enabled) { selectTool(PdfInkTool.TEXT) }
        DockButton(readerString("desktop_pdf_rich_text", "Rich text"), isRichTextMode.value, enabled) {
            if (isRichTextMode.value) {
                deactivateRichTextMode(richTextController, pdfScope, isRichTextMode, pdfState)
            } else {
                activateRichTextMode(
                    richTextController, pdfState, activeTextDraft, zoomSpec, document, documentHandleId, activeStroke,
                    eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
                    textSelection, selectionMenuOffset, activeSelectionHandle, isRichTextMode,
                )
            }
        }
        val colors = if (selectedTool == PdfInkTool.HIGHLIGHTER) pdfHighlighterColors else pdfState.value.penPalette
        val editPalette: (List<Int>) -> Unit = { next ->
            if (selectedTool == PdfInkTool.HIGHLIGHTER) {
                onMarkupDockHighlighterPaletteChanged(onPdfHighlighterPaletteChange, next)
            } else {
                onMarkupDockPenPaletteChanged(
                    zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
                    selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, next,
                )
            }
        }
        if (selectedTool == PdfInkTool.HIGHLIGHTER || selectedTool == PdfInkTool.PEN) {
            colors.forEach { color ->
                Box(
                    Modifier
                        .size(if (color == selectedColor) 26.dp else 20.dp)
                        .background(Color(color).copy(alpha = 1f), CircleShape)
                        .clickable(enabled = enabled) {
                            onMarkupDockColorSelected(
                                zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
                                selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
                                textSelection, selectionMenuOffset, activeSelectionHandle, color,
                            )
                        },
                )
            }
            // A colour is added through the chooser, which opens on the current colour; the current colour is removed.
            DockButton(readerString("desktop_pdf_add_colour", "Add colour"), false, enabled) {
                JColorChooser.showDialog(null, readerString("desktop_pdf_add_colour", "Add colour"), java.awt.Color(selectedColor))
                    ?.let { editPalette((colors + it.rgb).distinct()) }
            }
            DockButton(readerString("desktop_pdf_remove_colour", "Remove colour"), false, enabled && colors.size > 1 && colors.any { sameRgb(it, selectedColor) }) {
                editPalette(colors.filterNot { sameRgb(it, selectedColor) })
            }
            Slider(
                value = strokeWidth,
                onValueChange = { width ->
                    onMarkupDockStrokeWidthChanged(
                        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
                        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
                        selectionMenuOffset, activeSelectionHandle, width,
                    )
                },
                valueRange = 1f..24f,
                enabled = enabled,
                modifier = Modifier.width(120.dp),
            )
        }
        if (selectedTool == PdfInkTool.HIGHLIGHTER) {
            DockButton(readerString("desktop_pdf_highlighter_snap", "Snap to text"), isHighlighterSnapEnabled.value, enabled) {
                onMarkupDockHighlighterSnapChanged(isHighlighterSnapEnabled, !isHighlighterSnapEnabled.value)
            }
        }
        if (annotations.any { it.pageIndex == pageIndex }) {
            DockButton(readerString("desktop_pdf_clear_page", "Clear page"), false, enabled) {
                onMarkupDockClearPage(
                    pageIndex, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
                    selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
                    selectionMenuOffset, activeSelectionHandle,
                )
            }
        }
    }
}

@Composable
private fun DockButton(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    if (selected) {
        FilledTonalButton(onClick = onClick, enabled = enabled) { Text(label) }
    } else {
        TextButton(onClick = onClick, enabled = enabled) { Text(label) }
    }
}
