/*
 * Routes pointer input on one rendered PDF page to one of three gesture modes, chosen once per
 * invocation from constructor flags: drag to select text, tap to place or pick a text annotation,
 * or ink gestures for any other tool. The handler keeps no state of its own. Every effect goes
 * into Compose state holders that it shares with the page's drawing code and with helpers such as
 * selectTextAnnotation, startActiveTextDraft and inkGestureHandler. During text selection, drag
 * start sets an anchor index, each drag move updates a throttled preview, and drag end builds the
 * final selection with glyph bounds, places the menu and clears the transient drag state.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as the tool, the selection-mode flag, the scales, colour and stroke width are
 * fixed for this instance's lifetime. The MutableState holders are read when each gesture callback
 * runs, so they reflect values current at that moment.
 */
internal class PdfPageGestureHandler(
    private val displayPageIsCurrent: Boolean,
    private val isTextSelectionMode: Boolean,
    private val selectedTool: PdfInkTool,
    private val isRichTextModeState: MutableState<Boolean>,
    private val document: DesktopPdfDocument,
    private val pageIndex: Int,
    private val currentPageRender: DesktopPdfPageRender,
    private val scale: Float,
    private val pageRenderScale: Float,
    private val selectionMenuOffsetState: MutableState<Offset?>,
    private val textSelectionState: MutableState<DesktopPdfTextSelection?>,
    private val pageCanvasSizeState: MutableState<IntSize>,
    private val activeSelectionHandleState: MutableState<DesktopPdfSelectionHandle?>,
    private val selectionStartHitState: MutableState<DesktopPdfCharHit?>,
    private val selectionStartIndexState: MutableState<Int?>,
    private val selectionEndHitState: MutableState<DesktopPdfCharHit?>,
    private val selectionEndIndexState: MutableState<Int?>,
    private val activeTextDraftState: MutableState<SharedPdfTextDraft?>,
    private val currentPdfAnnotationsState: State<List<SharedPdfAnnotation>>,
    private val pdfScope: CoroutineScope,
    private val richTextController: SharedPdfRichTextController,
    private val zoomSpec: PdfZoomSpec,
    private val documentHandleId: Long,
    private val pdfStateState: MutableState<SharedPdfReaderState>,
    private val activeStrokeState: MutableState<List<PdfPagePoint>>,
    private val eraserPositionState: MutableState<Offset?>,
    private val textStyleConfigState: MutableState<SharedPdfTextStyleConfig>,
    private val selectedColor: Int,
    private val strokeWidth: Float,
    private val isHighlighterSnapEnabledState: MutableState<Boolean>,
) : PointerInputEventHandler {
    // Picks one gesture mode in priority order: text selection, then the TEXT tool, then any tool
    // other than NONE. With NONE, or when a guard below fails, no detector is installed and the
    // method returns at once.
    override suspend fun PointerInputScope.invoke() {
        // Pages other than the current one install no detector, so gestures on them cannot alter
        // the shared selection, draft or ink state.
        if (!displayPageIsCurrent) {
            return
        }
        // Rich text mode is read once, when this coroutine starts. Turning it on later does not
        // stop detectors already running in this invocation.
        if (isRichTextModeState.value) {
            return
        }
        if (isTextSelectionMode) {
            // Last pointer position seen during the drag. Drag end hit-tests it again because
            // onDrag only hit-tests at most once per 32 ms and may have skipped the final move.
            var latestSelectionDragPoint: Offset? = null
            // Zero means no preview has been computed yet in this drag, which lets the first
            // onDrag compute one immediately.
            var lastSelectionPreviewAt = 0L
            // Drag callbacks begin only after the pointer passes touch slop, so a plain click does
            // not reach these selection callbacks.
            detectDragGestures(
                onDragStart = { start ->
                    latestSelectionDragPoint = start
                    lastSelectionPreviewAt = 0L
                    selectionMenuOffsetState.value = null
                    val existingSelection = textSelectionState.value
                    val handle = existingSelection?.handleAt(
                        point = start,
                        canvasSize = pageCanvasSizeState.value,
                    )
                    activeSelectionHandleState.value = handle
                    val hit = document.charHitAt(
                        pageIndex = pageIndex,
                        point = start,
                        canvasSize = pageCanvasSizeState.value,
                    )
                    if (handle != null && existingSelection != null) {
                        // Dragging a handle keeps the opposite end of the selection anchored.
                        selectionStartHitState.value = null
                        // The anchor is the end that is not being dragged. For a selection 10..25
                        // with START grabbed, the start index state becomes 25 and the end index
                        // follows the pointer, so only the start end moves.
                        selectionStartIndexState.value = when (handle) {
                            DesktopPdfSelectionHandle.START -> existingSelection.endIndex
                            DesktopPdfSelectionHandle.END -> existingSelection.startIndex
                        }
                        // The start hit stays null for handle drags because no character was hit
                        // at the anchor; only its index is kept.
                        selectionEndHitState.value = hit
                        // If the press lands off text, the dragged end keeps its old index. With
                        // START grabbed on 10..25, the end index stays 10.
                        selectionEndIndexState.value = hit?.index
                            ?: when (handle) {
                                DesktopPdfSelectionHandle.START -> existingSelection.startIndex
                                DesktopPdfSelectionHandle.END -> existingSelection.endIndex
                            }
                    } else {
                        // A press away from any handle begins a fresh selection anchored at the
                        // pressed character. If no character is hit, the start index is null, so
                        // this drag produces no preview and ends with no selection.
                        selectionStartHitState.value = hit
                        selectionStartIndexState.value = hit?.index
                        selectionEndHitState.value = null
                        selectionEndIndexState.value = null
                        // The previous selection is dropped as soon as a new drag begins, not at
                        // drag end.
                        textSelectionState.value = null
                    }
                    logPdfSelection(
                        "drag_start page=${pageIndex + 1} " +
                            "canvas=${pageCanvasSizeState.value.formatLogSize()} " +
                            "bitmap=${currentPageRender.width}x${currentPageRender.height} " +
                            "requestedScale=${scale.formatLogFloat()} renderScale=${pageRenderScale.formatLogFloat()} " +
                            "handle=${handle?.name ?: "none"} " +
                            formatLogHit(hit, "start"),
                    )
                },
                onDragEnd = {
                    val endHit = latestSelectionDragPoint?.let { point ->
                        document.charHitAt(
                            pageIndex = pageIndex,
                            point = point,
                            canvasSize = pageCanvasSizeState.value,
                        ) ?: selectionEndHitState.value
                    } ?: selectionEndHitState.value
                    endHit?.let {
                        // The final position is hit-tested again. On a miss the end hit stored by
                        // the last preview is used instead, which is itself null if that preview
                        // also landed off text.
                        selectionEndHitState.value = it
                        selectionEndIndexState.value = it.index
                    }
                    val startIndex = selectionStartIndexState.value
                    val endIndex = selectionEndIndexState.value
                    val selection = when {
                        // Only the final selection asks for glyph bounds; previews in onDrag skip
                        // them. Without both indexes, the current selection is kept only if its
                        // text is not blank.
                        startIndex != null && endIndex != null -> document.selectionBetweenIndexes(
                            pageIndex = pageIndex,
                            startIndex = startIndex,
                            endIndex = endIndex,
                            canvasSize = pageCanvasSizeState.value,
                            includeGlyphBounds = true,
                        )
                        else -> textSelectionState.value?.takeIf { it.text.isNotBlank() }
                    }
                    textSelectionState.value = selection
                    selectionMenuOffsetState.value = selection?.let {
                        // The menu is placed relative to the selection, with the end hit's point,
                        // or else the start hit's point, as fallback. When the selection is null,
                        // the menu offset is cleared.
                        menuAnchor(
                            selection = it,
                            canvasSize = pageCanvasSizeState.value,
                            fallbackPoint = endHit?.point
                                ?: selectionEndHitState.value?.point
                                ?: selectionStartHitState.value?.point,
                        )
                    }
                    logPdfSelection(
                        "drag_end page=${pageIndex + 1} " +
                            "canvas=${pageCanvasSizeState.value.formatLogSize()} " +
                            "bitmap=${currentPageRender.width}x${currentPageRender.height} " +
                            "requestedScale=${scale.formatLogFloat()} renderScale=${pageRenderScale.formatLogFloat()} " +
                            "${formatLogHit(selectionStartHitState.value, "start")} " +
                            "${formatLogHit(selectionEndHitState.value, "end")} " +
                            "range=${selection?.startIndex}..${selection?.endIndex} chars=${selection?.text?.length ?: 0} " +
                            "lines=${selection?.lineBounds?.size ?: 0} text=\"${selection?.text.orEmpty().logPreview()}\"",
                    )
                    selectionStartIndexState.value = null
                    selectionEndIndexState.value = null
                    selectionStartHitState.value = null
                    selectionEndHitState.value = null
                    activeSelectionHandleState.value = null
                    latestSelectionDragPoint = null
                    lastSelectionPreviewAt = 0L
                },
                onDragCancel = {
                    logPdfSelection(
                        "drag_cancel page=${pageIndex + 1} " +
                            "canvas=${pageCanvasSizeState.value.formatLogSize()} " +
                            "bitmap=${currentPageRender.width}x${currentPageRender.height} " +
                            "requestedScale=${scale.formatLogFloat()} renderScale=${pageRenderScale.formatLogFloat()} " +
                            "${formatLogHit(selectionStartHitState.value, "start")} " +
                            formatLogHit(selectionEndHitState.value, "end"),
                    )
                    selectionStartIndexState.value = null
                    selectionEndIndexState.value = null
                    selectionStartHitState.value = null
                    selectionEndHitState.value = null
                    activeSelectionHandleState.value = null
                    latestSelectionDragPoint = null
                    lastSelectionPreviewAt = 0L
                },
                onDrag = { change, _ ->
                    latestSelectionDragPoint = change.position
                    val now = System.currentTimeMillis()
                    // Throttle preview updates to at most one every 32 ms.
                    if (lastSelectionPreviewAt == 0L || now - lastSelectionPreviewAt >= 32L) {
                        // Example: after a preview at t=1000, a move at 1020 is skipped (20 < 32)
                        // and a move at 1035 is previewed (35 ≥ 32). Drag start and drag end reset
                        // the timestamp to zero.
                        lastSelectionPreviewAt = now
                        // Read before the hit test; for a handle drag this is the anchored
                        // opposite end set at drag start.
                        val startIndex = selectionStartIndexState.value
                        val hit = document.charHitAt(
                            pageIndex = pageIndex,
                            point = change.position,
                            canvasSize = pageCanvasSizeState.value,
                        )
                        // A miss stores null here, replacing the last good end hit, so a release
                        // that follows this miss ends with no end hit.
                        selectionEndHitState.value = hit
                        // Moving off text gives a null end index. If the index was not null
                        // before, the change clears the preview below.
                        val endIndex = hit?.index
                        // The selection is rebuilt only when the end character changes, so moves
                        // within one glyph do no work. A missing selection is rebuilt on every
                        // accepted move regardless.
                        val endChanged = endIndex != selectionEndIndexState.value
                        selectionEndIndexState.value = endIndex
                        if (endChanged || textSelectionState.value == null) {
                            textSelectionState.value = if (startIndex != null && endIndex != null) {
                                // The preview helper gets no glyph-bounds flag, keeping each
                                // sampled move cheaper than the final selection built at drag end.
                                selectionPreviewBetweenIndexes(
                                    document = document,
                                    pageIndex = pageIndex,
                                    startIndex = startIndex,
                                    endIndex = endIndex,
                                    canvasSize = pageCanvasSizeState.value,
                                )
                            } else {
                                // With either end unknown there is nothing to preview, so any
                                // visible selection is cleared.
                                null
                            }
                        }
                    }
                    change.consume()
                },
            )
        } else if (selectedTool == PdfInkTool.TEXT) {
            // A tap inside the active text draft's area does nothing here. The draft keeps focus,
            // and no annotation is picked or started.
            detectTapGestures { start ->
                if (!activeTextDraftContains(activeTextDraftState, pageIndex, start, pageCanvasSizeState.value)) {
                    // Hit-tests existing text annotations on this page against the tap point, in
                    // the current canvas coordinates.
                    val textHit = currentPdfAnnotationsState.value.textAnnotationHitAt(
                        pageIndex = pageIndex,
                        point = start,
                        canvasSize = pageCanvasSizeState.value,
                    )
                    // An existing annotation takes priority over starting a new draft at the same
                    // spot.
                    if (textHit != null) {
                        // Receives the rich text flag and controller along with the selection, ink
                        // and draft holders, so opening an annotation can update all of them
                        // together.
                        selectTextAnnotation(
                            pdfScope = pdfScope,
                            isRichTextMode = isRichTextModeState,
                            richTextController = richTextController,
                            activeTextDraft = activeTextDraftState,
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
                            textStyleConfig = textStyleConfigState,
                            annotation = textHit,
                        )
                    } else {
                        // A tap on empty space starts a new draft anchored at the tap point, using
                        // the canvas size current at the tap.
                        startActiveTextDraft(
                            activeTextDraft = activeTextDraftState,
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
                            textStyleConfig = textStyleConfigState,
                            pageIndex = pageIndex,
                            anchor = start,
                            canvasSize = pageCanvasSizeState.value,
                        )
                    }
                }
            }
        } else if (selectedTool != PdfInkTool.NONE) {
            // Created once, outside awaitEachGesture, so the eraser's previous point persists from
            // one gesture to the next within this invocation.
            val eraserPreviousPoint = Ref.ObjectRef<androidx.compose.ui.geometry.Offset?>()
            // The block runs once per gesture, in turn. The next gesture is not awaited until
            // every pointer of the current one is lifted.
            awaitEachGesture {
                // Receives the tool, colour, stroke width and highlighter-snap state along with
                // the selection holders, so ink handling can update selection state and
                // annotations in the same gesture.
                inkGestureHandler(
                    selectedTool = selectedTool,
                    eraserPreviousPoint = eraserPreviousPoint,
                    pageIndex = pageIndex,
                    selectedColor = selectedColor,
                    strokeWidth = strokeWidth,
                    eraserPositionState = eraserPositionState,
                    currentPdfAnnotationsState = currentPdfAnnotationsState,
                    pageCanvasSizeState = pageCanvasSizeState,
                    zoomSpec = zoomSpec,
                    document = document,
                    documentHandleId = documentHandleId,
                    pdfStateState = pdfStateState,
                    activeStrokeState = activeStrokeState,
                    selectionStartIndexState = selectionStartIndexState,
                    selectionEndIndexState = selectionEndIndexState,
                    selectionStartHitState = selectionStartHitState,
                    selectionEndHitState = selectionEndHitState,
                    textSelectionState = textSelectionState,
                    selectionMenuOffsetState = selectionMenuOffsetState,
                    activeSelectionHandleState = activeSelectionHandleState,
                    isHighlighterSnapEnabledState = isHighlighterSnapEnabledState,
                )
            }
        }
    }
}
