/*
 * Packages hub-summary generation for one page as a function value that takes a force flag. The
 * constructor fixes the page index, cache store, entitlement and error callbacks, coroutine scope,
 * document, string resolver, AI adapter and the result and loading states, and each call hands
 * them all to generatePdfHubSummary.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.SummarizationResult
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope

private class GeneratePdfHubSummary(
    private val pageIndex: Int,
    private val summaryCacheStore: DesktopSummaryCacheStore,
    private val onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    private val pdfScope: CoroutineScope,
    private val document: DesktopPdfDocument,
    private val stringResolver: SharedStringResolver,
    private val pdfHubSummaryResultDelegate: MutableState<SummarizationResult?>,
    private val isPdfHubSummaryLoadingDelegate: MutableState<Boolean>,
    private val aiAdapter: AiAdapter,
    private val onPaidFeatureError: (String?) -> Unit,
) : (Boolean) -> Unit {
    /**
     * Only force varies between calls; every other argument is a val set when this object was
     * built, so a different page or document needs a new instance.
     */
    override fun invoke(force: Boolean) {
        // force is forwarded last, unchanged.
        generatePdfHubSummary(
            pageIndex,
            summaryCacheStore,
            onReaderAiEntitlementRequired,
            pdfScope,
            document,
            stringResolver,
            pdfHubSummaryResultDelegate,
            isPdfHubSummaryLoadingDelegate,
            aiAdapter,
            onPaidFeatureError,
            force,
        )
    }
}
