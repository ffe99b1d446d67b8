package com.zenrivia.reader.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.isPrimaryPressed

// Tracks a primary-button drag and reports pan deltas once the touch slop has been exceeded.
private suspend fun AwaitPointerEventScope.handlePanGesture(onPan: (Offset) -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Presses without the primary button end the gesture without panning.
    if (!currentEvent.buttons.isPrimaryPressed) return
    val pointerId = down.id
    var dragDistance = 0f
    var panning = false

    while (true) {
        val event = awaitPointerEvent()
        // Stop once the original pointer leaves the event.
        val tracked = event.changes.firstOrNull { it.id == pointerId } ?: break
        if (tracked.changedToUp()) break
        if (!tracked.positionChanged()) continue
        var delta = tracked.positionChange()
        // Sub-slop movement is summed; the move that crosses the slop pans by the whole move since
        // the press. With a slop of 8, moves of 5 and 5 start panning with a delta of 10.
        if (!panning) {
            dragDistance += delta.getDistance()
            if (dragDistance <= viewConfiguration.touchSlop) continue
            panning = true
            delta = tracked.position - down.position
        }
        onPan(delta)
        tracked.consume()
    }
}
