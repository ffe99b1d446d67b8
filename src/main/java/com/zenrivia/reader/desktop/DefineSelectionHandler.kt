/*
 * Turns a text selection into a define request: invoke forwards every constructor value unchanged
 * to runPdfAiAction, fixing the feature to DEFINE and passing only the selection's text. The state
 * holders are shared by reference, so anything runPdfAiAction writes to the request ids, extras
 * state or hub summary is seen by whoever else holds them.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.SummarizationResult

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing the one-argument function type lets an instance be passed directly as a selection
 * callback.
 */
internal class DefineSelectionHandler(
    private val aiByokSettings: ReaderAiByokSettings,
    private val onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    private val pdfScope: CoroutineScope,
    private val pdfAiResultRequestId: MutableState<Long>,
    private val dismissedPdfAiResultRequestId: MutableState<Long?>,
    private val pdfExtrasState: MutableState<ReaderExtrasState>,
    private val aiAdapter: AiAdapter?,
    private val onPaidFeatureError: (String?) -> Unit,
    private val document: DesktopPdfDocument?,
    private val pageIndex: Int,
    private val pdfHubSummaryResult: MutableState<SummarizationResult?>,
    private val summaryCacheStore: DesktopSummaryCacheStore,
) : (DesktopPdfTextSelection) -> Unit {
    override fun invoke(selection: DesktopPdfTextSelection) {
        // pageIndex is fixed when the handler is built, so a selection made on another page still
        // goes out with this value; the nullable document and aiAdapter are passed on as they are.
        runPdfAiAction(
            aiByokSettings = aiByokSettings,
            onReaderAiEntitlementRequired = onReaderAiEntitlementRequired,
            scope = pdfScope,
            pdfAiResultRequestId = pdfAiResultRequestId,
            dismissedPdfAiResultRequestId = dismissedPdfAiResultRequestId,
            pdfExtrasState = pdfExtrasState,
            aiAdapter = aiAdapter,
            onPaidFeatureError = onPaidFeatureError,
            document = document,
            pageIndex = pageIndex,
            pdfHubSummaryResult = pdfHubSummaryResult,
            summaryCacheStore = summaryCacheStore,
            feature = ReaderAiFeature.DEFINE,
            text = selection.text,
        )
    }
}
