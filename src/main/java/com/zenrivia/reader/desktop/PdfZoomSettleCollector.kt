/*
 * Logs each emitted scroll-state description through logPdfZoomSettle, tagged with the zoom settle
 * sequence number.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

private class PdfZoomSettleCollector(
    private val pdfZoomSettleSequence: MutableIntState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The sequence is read at each emission.
        logPdfZoomSettle {
            "scroll_state seq=${pdfZoomSettleSequence.intValue} $value"
        }
    }
}
