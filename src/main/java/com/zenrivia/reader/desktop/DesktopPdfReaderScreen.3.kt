package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfTextAnnotationDefaults
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import com.zenrivia.reader.shared.pdf.reduce
import com.zenrivia.reader.shared.pdf.toAnnotation
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.toSharedPdfPoint
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readCurrentPdfFullscreen(currentPdfFullscreen: State<Boolean>): Boolean = currentPdfFullscreen.value

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
internal inline fun readCurrentOnPdfFullscreenChange(currentOnPdfFullscreenChange: State<(Boolean) -> Unit>): (Boolean) -> Unit =
    currentOnPdfFullscreenChange.value

private fun DisposableEffectScope.pdfReaderDisposableEffect(
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    document: DesktopPdfDocument,
    renderJob: MutableState<Job?>,
    pdfTtsJob: MutableState<Job?>,
    currentPdfFullscreen: State<Boolean>,
    currentOnPdfFullscreenChange: State<(Boolean) -> Unit>,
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
private fun clearPdfInteractionState(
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
    writeActiveStroke(activeStroke, emptyList())
    writeEraserPosition(eraserPosition, null)
    writeSelectionStartIndex(selectionStartIndex, null)
    writeSelectionEndIndex(selectionEndIndex, null)
    writeSelectionStartHit(selectionStartHit, null)
    writeSelectionEndHit(selectionEndHit, null)
    writeTextSelection(textSelection, null)
    writeSelectionMenuOffset(selectionMenuOffset, null)
    writeActiveSelectionHandle(activeSelectionHandle, null)
}

private fun dispatchPdf(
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
    val current = readPdfState(pdfState)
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
    writePdfState(pdfState, next)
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
    writeIsFullscreen(isFullscreen, value)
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
