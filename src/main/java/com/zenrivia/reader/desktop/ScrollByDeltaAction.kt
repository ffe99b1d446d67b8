package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.geometry.Offset

// Scrolls the page opposite to the drag delta: horizontally first, then vertically.
private class ScrollByDeltaAction(
    private val pageHorizontalScrollState: ScrollState,
    private val delta: Offset,
    private val pageVerticalScrollState: ScrollState,
) {
    suspend operator fun invoke() {
        // Negated so the content follows the pointer: a drag of (10, -4) scrolls by (-10, 4). The
        // vertical scroll waits for this to finish.
        pageHorizontalScrollState.scrollBy(-delta.x)
        pageVerticalScrollState.scrollBy(-delta.y)
    }
}
