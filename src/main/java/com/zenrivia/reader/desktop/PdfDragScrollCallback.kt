/*
 * Turns drag deltas into scroll requests on two states: the horizontal page scroll takes x and the
 * lazy list takes y. Each delta launches its own coroutine in pdfScope.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PdfDragScrollCallback(
    private val pdfScope: CoroutineScope,
    private val pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    private val verticalListState: androidx.compose.foundation.lazy.LazyListState
) : (Offset) -> Unit {
    override fun invoke(delta: Offset) {
        // Scroll against the drag so the content follows the pointer.
        pdfScope.launch {
            // Horizontal goes first, and the vertical scroll starts only after this suspending
            // call returns.
            pageHorizontalScrollState.scrollBy(-delta.x)
            verticalListState.scrollBy(-delta.y)
        }
    }
}
