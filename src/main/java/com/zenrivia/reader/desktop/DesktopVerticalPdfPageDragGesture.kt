/*
 * Handles one primary-button drag on a single PDF page, either erasing annotations under the
 * pointer or building an ink stroke. On press it selects the page and resets selection and drawing
 * state through clearPdfInteractionState. For the eraser it then removes this page's annotations
 * hit at the press point; for other tools it seeds activeStroke with that point. It follows the
 * pressed pointer until release, erasing along each segment or appending stroke points once
 * movement passes touch slop. Release, a second pointer, or losing the pointer all reset
 * eraserPreviousPoint, eraserPosition and activeStroke, but only release can emit a new INK
 * annotation.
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
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.ui.sharedPdfHitTest
import com.zenrivia.reader.shared.ui.toSharedPdfPoint
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.desktopVerticalPdfPageDragGesture(
    onSelectPage: (Int) -> Unit,
    pageIndex: Int,
    selectedTool: PdfInkTool,
    onAnnotationsChanged: (List<SharedPdfAnnotation>) -> Unit,
    eraserPreviousPoint: Ref.ObjectRef<Offset?>,
    onAnnotationAdded: (SharedPdfAnnotation) -> Unit,
    selectedColor: Int,
    strokeWidth: Float,
    isHighlighterSnapEnabled: Boolean,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    currentAnnotations: State<List<SharedPdfAnnotation>>,
    pageCanvasSize: MutableState<IntSize>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Other mouse buttons return here before any state is touched.
    if (!currentEvent.buttons.isPrimaryPressed) return

    val start = down.position
    onSelectPage(pageIndex)
    clearPdfInteractionState(
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
    )

    if (selectedTool == PdfInkTool.ERASER) {
        eraserPosition.value = start
        val before = currentAnnotations.value
        // Annotations on other pages are always kept; only this page's annotations that the hit
        // test reports at the press point are removed.
        val updated = before.filterNot { annotation ->
            annotation.pageIndex == pageIndex && sharedPdfHitTest(annotation, start, pageCanvasSize.value, strokeWidthPx = strokeWidth)
        }
        // Comparing sizes means a press on empty space triggers no update callback.
        if (updated.size != before.size) onAnnotationsChanged(updated)
        // The next move tests the segment from this point to the new one by passing it as
        // previousPoint.
        eraserPreviousPoint.element = start
    } else {
        activeStroke.value = listOf(start.toSharedPdfPoint(pageCanvasSize.value, System.currentTimeMillis()))
    }

    val pointerId = down.id
    // Once set, moved stays true, so later small movements are still drawn after the slop has been
    // crossed.
    var moved = false
    while (true) {
        val event = awaitPointerEvent()
        // A multi-pointer event abandons the gesture, discarding the unfinished stroke without
        // emitting an annotation.
        if (event.changes.size > 1) {
            eraserPreviousPoint.element = null
            eraserPosition.value = null
            activeStroke.value = emptyList()
            return
        }
        // If the pressed pointer is no longer reported, the drag ends the same way, with nothing
        // committed.
        val change = event.changes.firstOrNull { it.id == pointerId }
            ?: run {
                eraserPreviousPoint.element = null
                eraserPosition.value = null
                activeStroke.value = emptyList()
                return
            }
        if (change.changedToUp()) {
            change.consume()
            // The eraser has already applied its removals during the drag, so only drawing tools
            // commit on release; id and createdAt read the clock separately and can differ.
            if (selectedTool != PdfInkTool.ERASER && activeStroke.value.isNotEmpty()) {
                onAnnotationAdded(
                    SharedPdfAnnotation(
                        id = "ink_${System.currentTimeMillis()}",
                        pageIndex = pageIndex,
                        kind = PdfAnnotationKind.INK,
                        tool = selectedTool,
                        points = activeStroke.value,
                        colorArgb = selectedColor,
                        strokeWidth = strokeWidth,
                        createdAt = System.currentTimeMillis(),
                    ),
                )
            }
            eraserPreviousPoint.element = null
            eraserPosition.value = null
            activeStroke.value = emptyList()
            return
        }
        if (change.positionChanged()) {
            // Distance is measured from the press point, not the previous event: with a slop of 18
            // px, a move from (100,100) to (110,110) is about 14.1 px and is ignored.
            val delta = change.position - start
            // Drawing tools ignore movement until it first exceeds the touch slop.
            if (selectedTool == PdfInkTool.ERASER || moved || delta.getDistance() > viewConfiguration.touchSlop) {
                moved = true
                if (selectedTool == PdfInkTool.ERASER) {
                    val point = change.position
                    eraserPosition.value = point
                    val before = currentAnnotations.value
                    val updated = before.filterNot { annotation ->
                        annotation.pageIndex == pageIndex && sharedPdfHitTest(annotation, point, pageCanvasSize.value, previousPoint = eraserPreviousPoint.element, strokeWidthPx = strokeWidth)
                    }
                    if (updated.size != before.size) onAnnotationsChanged(updated)
                    eraserPreviousPoint.element = point
                } else {
                    // The helper gets the whole existing list and returns a new one, and the state
                    // is replaced rather than mutated.
                    activeStroke.value = withDesktopPdfDragPoint(
                        existingPoints = activeStroke.value,
                        position = change.position,
                        pageSize = pageCanvasSize.value,
                        tool = selectedTool,
                        highlighterSnapEnabled = isHighlighterSnapEnabled,
                        timestampMillis = System.currentTimeMillis(),
                    )
                }
                // Only movement that was acted on is consumed, so sub-slop moves by drawing tools
                // remain available to other pointer handlers.
                change.consume()
            }
        }
    }
}
