/*
 * Adapts clearPdfHubSummary to a no-argument function value by capturing the summary-result and
 * loading states and forwarding both on each call.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.SummarizationResult

private class ClearPdfHubSummary(
    private val pdfHubSummaryResultDelegate: MutableState<SummarizationResult?>,
    private val isPdfHubSummaryLoadingDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        clearPdfHubSummary(pdfHubSummaryResultDelegate, isPdfHubSummaryLoadingDelegate)
    }
}
