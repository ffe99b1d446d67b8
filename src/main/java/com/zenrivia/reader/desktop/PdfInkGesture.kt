/*
 * Runs one pointer gesture on a PDF page in ink mode, from the first press until release or
 * cancellation, and then returns. With the eraser, the press and each later move hit-test this
 * page's annotations, and whenever any are hit the shorter list is dispatched as
 * AnnotationsChanged. With other tools, points build up in activeStroke, and a single
 * AnnotationAdded is dispatched on release. eraserPreviousPoint, eraserPosition and activeStroke
 * belong to the caller; they are written during the gesture and reset on every exit once the press
 * is accepted. The selection holders are only passed through to dispatchPdf, and inkGestureHandler
 * forwards all arguments unchanged and in the same order.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.ui.sharedPdfHitTest
import com.zenrivia.reader.shared.ui.toSharedPdfPoint
import kotlin.jvm.internal.Ref

/**
 * Handles exactly one press-to-release sequence per call. eraserPreviousPoint is a mutable cell
 * rather than a local, so its value lives in a holder the caller supplies.
 */
private suspend fun AwaitPointerEventScope.handlePdfInkGesture(
    selectedTool: PdfInkTool,
    eraserPreviousPoint: Ref.ObjectRef<Offset?>,
    pageIndex: Int,
    selectedColor: Int,
    strokeWidth: Float,
    eraserPosition: MutableState<Offset?>,
    currentPdfAnnotations: State<List<SharedPdfAnnotation>>,
    pageCanvasSize: MutableState<IntSize>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    isHighlighterSnapEnabled: MutableState<Boolean>
) {
    // With requireUnconsumed = false, a press that another handler already consumed still starts
    // an ink gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Non-primary presses such as a right click are ignored. Nothing has been written yet, so
    // returning here needs no cleanup.
    if (!currentEvent.buttons.isPrimaryPressed) return
    // Latches to true once the pointer first passes the touch slop, and the slop check is skipped
    // after that.
    var moved = false
    val startPosition = down.position
    // The eraser acts on the press itself, so a tap with no movement can already delete
    // annotations.
    if (selectedTool == PdfInkTool.ERASER) {
        eraserPosition.value = startPosition
        val current = currentPdfAnnotations.value
        // Only annotations on this page are candidates. The press has no previous eraser point, so
        // the hit test gets just the current position, the canvas size and strokeWidth.
        val filtered = current.filterNot { annotation ->
            annotation.pageIndex == pageIndex && sharedPdfHitTest(
                annotation,
                startPosition,
                pageCanvasSize.value,
                strokeWidthPx = strokeWidth
            )
        }
        // Comparing sizes means dispatchPdf runs only when at least one annotation was removed,
        // not on every press.
        if (filtered.size != current.size) {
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
                action = SharedPdfReaderAction.AnnotationsChanged(filtered)
            )
        }
        // Seeds the previous point so the first move's hit test gets both the press position and
        // the new position.
        eraserPreviousPoint.element = startPosition
    } else {
        // The stroke starts with just the press point, stamped with the canvas size and the
        // current time. A tap without movement therefore still leaves one point, which is saved on
        // release.
        activeStroke.value = listOf(startPosition.toSharedPdfPoint(pageCanvasSize.value, System.currentTimeMillis()))
    }
    // Loops until release or cancellation. Each path out clears the three gesture holders before
    // returning.
    while (true) {
        val event = awaitPointerEvent()
        // A second pointer cancels the stroke.
        if (event.changes.size > 1) {
            // Eraser deletions dispatched earlier in the gesture are kept. Only the unfinished ink
            // stroke is thrown away.
            eraserPreviousPoint.element = null
            eraserPosition.value = null
            activeStroke.value = emptyList()
            return
        }
        // If the event carries no change for the pointer that pressed down, the gesture is
        // cancelled the same way as for a second pointer.
        val change = event.changes.firstOrNull { it.id == down.id } ?: run {
            eraserPreviousPoint.element = null
            eraserPosition.value = null
            activeStroke.value = emptyList()
            return
        }
        // Release is the only path that saves ink.
        if (change.changedToUp()) {
            change.consume()
            // The eraser dispatches nothing on release, because its deletions were already
            // dispatched during the press and moves.
            if (selectedTool != PdfInkTool.ERASER && activeStroke.value.isNotEmpty()) {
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
                    action = SharedPdfReaderAction.AnnotationAdded(
                        SharedPdfAnnotation(
                            id = "ink_${System.currentTimeMillis()}",
                            pageIndex = pageIndex,
                            kind = PdfAnnotationKind.INK,
                            tool = selectedTool,
                            points = activeStroke.value,
                            colorArgb = selectedColor,
                            strokeWidth = strokeWidth,
                            createdAt = System.currentTimeMillis()
                        )
                    )
                )
            }
            // Resetting the shared holders here keeps the next gesture from starting with this
            // gesture's stroke or eraser position.
            eraserPreviousPoint.element = null
            eraserPosition.value = null
            activeStroke.value = emptyList()
            return
        }
        // Events that only change buttons or pressure, without moving, fall through and are
        // neither recorded nor consumed.
        if (change.positionChanged()) {
            // The distance is always measured from the press position, not from the previous
            // event. For example, with a slop of 8 px, moving by (3, 4) gives 5 and is ignored,
            // while moving by (6, 8) gives 10 and starts the stroke.
            val delta = (change.position - startPosition).getDistance()
            // Ink strokes only start once the pointer has left the touch slop.
            if (moved || selectedTool == PdfInkTool.ERASER || delta > viewConfiguration.touchSlop) {
                // Points inside the slop are dropped, not buffered. The stroke goes straight from
                // the press point to the first point past the slop.
                moved = true
                if (selectedTool == PdfInkTool.ERASER) {
                    val point = change.position
                    eraserPosition.value = point
                    // After the press, this always holds the last processed eraser position. The
                    // hit test therefore gets both ends of each move.
                    val previous = eraserPreviousPoint.element
                    val current = currentPdfAnnotations.value
                    // This is the same page-limited filter as on the press, but it now also passes
                    // the previous point.
                    val filtered = current.filterNot { annotation ->
                        annotation.pageIndex == pageIndex && sharedPdfHitTest(
                            annotation,
                            point,
                            pageCanvasSize.value,
                            previous,
                            strokeWidth
                        )
                    }
                    // Each move that removes something sends its own AnnotationsChanged, so one
                    // drag can dispatch several times.
                    if (filtered.size != current.size) {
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
                            action = SharedPdfReaderAction.AnnotationsChanged(filtered)
                        )
                    }
                    // This is updated even when nothing was erased, so the next move starts its
                    // test from here.
                    eraserPreviousPoint.element = point
                } else {
                    // The extended list replaces the holder's value instead of being changed in
                    // place, so the holder receives a new list on every accepted move. The tool
                    // and the snap flag are read on every move, so changing the flag mid-stroke
                    // affects later points.
                    activeStroke.value =
                        activeStroke.value.withDesktopPdfDragPoint(
                            point = change.position,
                            size = pageCanvasSize.value,
                            tool = selectedTool,
                            highlighterSnapEnabled = isHighlighterSnapEnabled.value,
                            timestamp = System.currentTimeMillis()
                        )
                }
                // Only moves that this gesture records are consumed. Moves inside the slop are
                // left unconsumed.
                change.consume()
            }
        }
    }
}

/** The name PdfPageGestureHandler calls handlePdfInkGesture by, with its holder names. */
internal suspend fun AwaitPointerEventScope.inkGestureHandler(
    selectedTool: PdfInkTool,
    eraserPreviousPoint: Ref.ObjectRef<Offset?>,
    pageIndex: Int,
    selectedColor: Int,
    strokeWidth: Float,
    eraserPositionState: MutableState<Offset?>,
    currentPdfAnnotationsState: State<List<SharedPdfAnnotation>>,
    pageCanvasSizeState: MutableState<IntSize>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfStateState: MutableState<SharedPdfReaderState>,
    activeStrokeState: MutableState<List<PdfPagePoint>>,
    selectionStartIndexState: MutableState<Int?>,
    selectionEndIndexState: MutableState<Int?>,
    selectionStartHitState: MutableState<DesktopPdfCharHit?>,
    selectionEndHitState: MutableState<DesktopPdfCharHit?>,
    textSelectionState: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffsetState: MutableState<Offset?>,
    activeSelectionHandleState: MutableState<DesktopPdfSelectionHandle?>,
    isHighlighterSnapEnabledState: MutableState<Boolean>,
) = handlePdfInkGesture(
    selectedTool, eraserPreviousPoint, pageIndex, selectedColor, strokeWidth, eraserPositionState,
    currentPdfAnnotationsState, pageCanvasSizeState, zoomSpec, document, documentHandleId, pdfStateState,
    activeStrokeState, selectionStartIndexState, selectionEndIndexState, selectionStartHitState,
    selectionEndHitState, textSelectionState, selectionMenuOffsetState, activeSelectionHandleState,
    isHighlighterSnapEnabledState,
)
