/*
 * Pans the current PDF page with a primary-button drag by feeding pointer movement into the page's
 * horizontal and vertical scroll states. When invoked, it first checks the page and mode flags,
 * then handles one gesture at a time. Each gesture follows a single pointer from press to release,
 * and the scrolling runs in coroutines launched on the given scope.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import com.zenrivia.reader.shared.pdf.PdfInkTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PdfPageDragHandler(
    private val displayPageIsCurrent: Boolean,
    private val isTextSelectionMode: Boolean,
    private val selectedTool: PdfInkTool,
    private val isRichTextModeDelegate: MutableState<Boolean>,
    private val pdfScope: CoroutineScope,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // These flags are checked once, when invoke starts. Rich text mode, text selection or any
        // ink tool other than NONE leaves the page to other handlers.
        if (!displayPageIsCurrent || isRichTextModeDelegate.value || isTextSelectionMode || selectedTool != PdfInkTool.NONE) return
        awaitEachGesture {
            // requireUnconsumed = false lets a press that another handler already consumed still
            // start a pan.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Presses without the primary button end the gesture unhandled.
            if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
            val pointerId = down.id
            var totalDragDistance = 0f
            var isDragging = false
            // Pan the page with the primary button once the pointer has moved past the touch slop
            while (true) {
                // The gesture ends if the tracked pointer is absent from an event.
                val movement = awaitPointerEvent().changes.firstOrNull { it.id == pointerId } ?: break
                if (movement.changedToUp()) break
                if (movement.positionChanged()) {
                    var delta = movement.positionChange()
                    if (!isDragging) {
                        // For example, with a slop of 8, two moves of 5 reach 10 on the second
                        // event. That event scrolls by the full 10 from the press, not by the last
                        // 5.
                        totalDragDistance += delta.getDistance()
                        // Movement up to the slop is only accumulated. The event that crosses it
                        // scrolls by the whole move since the press, so the page keeps up.
                        if (totalDragDistance <= viewConfiguration.touchSlop) continue
                        isDragging = true
                        delta = movement.position - down.position
                    }
                    // scrollBy suspends, so it is launched. The delta is negated so the content
                    // follows the pointer: a drag 10 px right scrolls 10 px back.
                    pdfScope.launch {
                        pageHorizontalScrollState.scrollBy(-delta.x)
                        pageVerticalScrollState.scrollBy(-delta.y)
                    }
                    // Consuming the change keeps other pointer handlers from acting on the same
                    // movement.
                    movement.consume()
                }
            }
        }
    }
}
