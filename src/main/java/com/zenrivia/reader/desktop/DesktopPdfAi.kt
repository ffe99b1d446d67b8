/*
 * Runs AI actions on selected PDF text and draws the sheets that show their answers.
 * runPdfAiAction checks the entitlement gate, takes the next value of a shared request counter,
 * shows a loading result, then streams the answer in a coroutine. Each step reaches pdfExtrasState
 * only while that run is still the latest request and has not been dismissed. A finished page
 * summary is also stored as the hub result and in the summary cache.
 * desktopReaderAiEntitlementRequired builds a gate of the shape runPdfAiAction takes as
 * onReaderAiEntitlementRequired. Both sheets draw inside the private DesktopAiSheet frame, a
 * height-capped, scrolling surface with a title and a Close button.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.ReaderAiResultState
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.SummarizationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs an AI action (a definition, or a summary) on selected text. Each run takes a new request id;
 * its streamed answer shows only while it is the latest request and the user hasn't dismissed it.
 */
internal fun runPdfAiAction(
    aiByokSettings: ReaderAiByokSettings,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    scope: CoroutineScope,
    pdfAiResultRequestId: MutableState<Long>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    aiAdapter: AiAdapter?,
    onPaidFeatureError: (String?) -> Unit,
    document: DesktopPdfDocument?,
    pageIndex: Int,
    pdfHubSummaryResult: MutableState<SummarizationResult?>,
    summaryCacheStore: DesktopSummaryCacheStore,
    feature: ReaderAiFeature,
    text: String,
) {
    // The trimmed text is what gets checked, sent, shown as the source and counted in the log.
    val normalized = text.trim()
    // Blank text makes no request. A true answer from the entitlement callback means blocked; the
    // desktop gate has already posted the credits notice by then.
    if (normalized.isBlank() || onReaderAiEntitlementRequired(feature, normalized)) return
    // Even with the entitlement passed, a missing adapter ends the run with the credits error, and
    // the request counter is left unchanged.
    if (aiAdapter == null) {
        onPaidFeatureError(DesktopGeminiAiAdapter.AI_CREDITS_REQUIRED)
        return
    }
    // Each run takes the next id: with the counter at 4, this run is 5, and a later run makes it
    // 6. An older coroutine is not cancelled; it keeps streaming, but show drops its output.
    val requestId = pdfAiResultRequestId.value + 1
    pdfAiResultRequestId.value = requestId
    // Only what goes through show is gated. The hub result, the cache save and the error callback
    // after the stream still run for a superseded or dismissed request.
    fun show(result: ReaderAiResultState) {
        if (pdfAiResultRequestId.value == requestId && dismissedPdfAiResultRequestId.value != requestId) {
            pdfExtrasState.value = pdfExtrasState.value.copy(aiResult = result)
        }
    }
    // Every later update copies this value, so feature and source text stay fixed for the whole
    // run.
    val loading = ReaderAiResultState(feature = feature, sourceText = normalized, isLoading = true)
    show(loading)
    // The log line carries counts and flags only, never the selected text.
    logDesktopTts("ai_action feature=${feature.name} page=${pageIndex + 1} chars=${normalized.length} keyPresent=${aiByokSettings.areReaderAiFeaturesAvailable}")
    scope.launch {
        // Chunks are appended, and each update shows the whole text so far rather than only the
        // newest piece.
        var streamed = ""
        val result = aiAdapter.summarizeStreaming(
            text = normalized,
            onMetadata = { _, _ -> },
            onChunk = { piece ->
                streamed += piece
                show(loading.copy(text = streamed))
            },
            feature = feature,
        )
        // The final text prefers the full summary. If there is none, the partial streamed text is
        // kept beside the error, and loading ends in both cases.
        show(loading.copy(text = result.summary ?: streamed, isLoading = false, error = result.error))
        // Only a successful summary of an open document is cached. It is stored under the document
        // path and the 0-based page index, with a 1-based title, so page index 2 is saved as "Page
        // 3".
        if (feature == ReaderAiFeature.SUMMARIZE && result.summary != null && document != null) {
            pdfHubSummaryResult.value = result
            summaryCacheStore.saveSummary(document.path, pageIndex, "Page ${pageIndex + 1}", result.summary)
        }
        // This is called on success too, with a null error.
        onPaidFeatureError(result.error)
    }
}

/**
 * The reader's entitlement check for AI: with the user's own key it lets the request through
 * (false); without one the paid path applies, [onNotice] gets the credits message, and it answers true.
 */
internal fun desktopReaderAiEntitlementRequired(
    aiByokSettings: () -> ReaderAiByokSettings,
    onNotice: (String) -> Unit,
): (ReaderAiFeature, String?) -> Boolean = { _, _ ->
    val blocked = !aiByokSettings().sanitized().areReaderAiFeaturesAvailable
    if (blocked) onNotice(DesktopGeminiAiAdapter.AI_CREDITS_REQUIRED)
    blocked
}

/** The AI hub: the page's summary (make, make again, clear) and the book's cached summaries. */
@Composable
internal fun DesktopAiHubSheet(
    bookKey: String,
    bookTitle: String,
    pageIndex: Int,
    pageTitle: String,
    summaryCacheStore: DesktopSummaryCacheStore,
    summaryResult: SummarizationResult?,
    isSummaryLoading: Boolean,
    recapResult: SummarizationResult?,
    isRecapLoading: Boolean,
    recapTitle: String?,
    onGenerateSummary: (Boolean) -> Unit,
    onClearSummary: () -> Unit,
    onGenerateRecap: ((Boolean) -> Unit)?,
    onClearRecap: () -> Unit,
    onDismiss: () -> Unit,
    credits: Int,
    showPaidCredits: Boolean,
) {
    // The hub's Boolean callbacks are false for a normal run and true for Regenerate.
    DesktopAiSheet("AI hub · $bookTitle", onDismiss) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { onGenerateSummary(false) }, enabled = !isSummaryLoading) { Text("Summarize $pageTitle") }
            // Regenerate needs a finished result to exist, and both make buttons are disabled
            // while a summary is loading.
            OutlinedButton(onClick = { onGenerateSummary(true) }, enabled = !isSummaryLoading && summaryResult != null) { Text("Regenerate") }
            // Clear stays enabled during loading, so a pending summary can be dropped.
            OutlinedButton(onClick = onClearSummary, enabled = summaryResult != null || isSummaryLoading) { Text("Clear") }
            if (showPaidCredits) Text("Credits: $credits")
        }
        when {
            // An error takes precedence over any summary text. The loading text shows only while
            // there is no result, and a cached result gets a "(cached)" suffix.
            summaryResult?.error != null -> Text(summaryResult.error, color = MaterialTheme.colorScheme.error)
            summaryResult?.summary != null -> Text(summaryResult.summary + if (summaryResult.fromCache) "\n(cached)" else "")
            isSummaryLoading -> Text("Summarizing…")
        }
        recapTitle?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
        recapResult?.summary?.let { Text(it) }
        if (isRecapLoading) Text("Working…")
        // Recap controls appear only when a recap callback is given. Recap passes false, so this
        // sheet never asks for a regenerated recap.
        onGenerateRecap?.let { generate ->
            Row { TextButton(onClick = { generate(false) }) { Text("Recap") }; TextButton(onClick = onClearRecap) { Text("Clear recap") } }
        }
        // Lists the book's other cached summaries, leaving out the current page since its summary
        // is shown above. The store is read again on every recomposition.
        summaryCacheStore.summaries(bookKey).filter { it.index != pageIndex }.forEach { item ->
            Text("${item.title}: ${item.summary}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The AI answer for a selection, as it streams in. */
@Composable
internal fun DesktopReaderAiResultSheet(aiResult: ReaderAiResultState, onDismiss: () -> Unit) {
    // Only DEFINE gets a title quoting a preview of the selection. Every other feature is titled
    // "Summary".
    val title = if (aiResult.feature == ReaderAiFeature.DEFINE) "Define “${logPreview(aiResult.sourceText)}”" else "Summary"
    DesktopAiSheet(title, onDismiss) {
        aiResult.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // During streaming the text grows with each chunk, and the ellipsis below stays until
        // isLoading turns false.
        if (aiResult.text.isNotBlank()) Text(aiResult.text)
        if (aiResult.isLoading) Text("…")
    }
}

@Composable
private fun DesktopAiSheet(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The sheet is capped at 360 dp high, and its column scrolls when the content is taller.
    Surface(Modifier.fillMaxWidth().heightIn(max = 360.dp), tonalElevation = 4.dp, shape = MaterialTheme.shapes.large) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row {
                // weight(1f) lets the title take the spare width, which pushes Close to the end of
                // the row.
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Close") }
            }
            content()
        }
    }
}
