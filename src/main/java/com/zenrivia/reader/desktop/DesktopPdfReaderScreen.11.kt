package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.ReaderAiResultState
import com.zenrivia.reader.shared.ReaderCloudTtsState
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsPlanner
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.SummarizationResult
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun pdfTtsChunksForPages(
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    pageIndices: Iterable<Int>,
): List<ReaderTtsChunk> =
    buildList {
        pageIndices.forEach { targetPage ->
            if (targetPage !in 0 until document.pageCount) return@forEach
            // If a page's text cannot be read, it counts as empty instead of failing the whole
            // list.
            val pageText = runCatching { document.textPageData(targetPage).text }.getOrDefault("")
            ReaderTtsPlanner.chunksForText(
                text = pageText,
                pageIndex = targetPage,
                segmentIndex = 0,
                title = pdfString(stringResolver, "pdf_page_short", "Page %1\$d", targetPage + 1),
            ).forEach { chunk ->
                // Re-number so chunk indices run on across all pages.
                add(chunk.copy(index = size))
            }
        }
    }

internal fun pdfTtsChunksForScope(
    pageIndex: Int,
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    readScope: ReaderTtsReadScope,
    startPageIndex: Int = pageIndex,
): List<ReaderTtsChunk> =
    when (readScope) {
        ReaderTtsReadScope.PAGE -> pdfTtsChunksForPages(document, stringResolver, listOf(startPageIndex))
        // CHAPTER is read the same as BOOK, from the start page to the end of the document. For
        // example, with 10 pages and start page 3, pages 3 to 9 are read.
        ReaderTtsReadScope.CHAPTER,
        ReaderTtsReadScope.BOOK -> pdfTtsChunksForPages(document, stringResolver, startPageIndex until document.pageCount)
    }

private fun pdfCloudTtsStoppedState(
    cloudTtsControlsAvailable: Boolean,
    aiByokSettings: ReaderAiByokSettings,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    document: DesktopPdfDocument,
    statusMessage: String? = null,
    errorMessage: String? = null,
): ReaderCloudTtsState =
    ReaderCloudTtsState(
        isAvailable = cloudTtsControlsAvailable && aiByokSettings.sanitized().isCloudTtsAvailable(),
        statusMessage = statusMessage,
        errorMessage = errorMessage,
        cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings),
    )

/**
 * Cached summaries are keyed by this value, which falls back from path to title to handle id.
 * Changing it means earlier cached summaries are no longer found.
 */
private fun pdfHubBookKey(document: DesktopPdfDocument): String =
    document.path.trim().ifBlank { document.title.trim().ifBlank { document.handleId.toString() } }

private fun pdfHubBookTitle(document: DesktopPdfDocument): String =
    document.title.trim().ifBlank { document.path.substringAfterLast('\\').substringAfterLast('/').trim().ifBlank { "PDF" } }

internal fun clearPdfHubSummary(
    pdfHubSummaryResult: MutableState<SummarizationResult?>,
    isPdfHubSummaryLoading: MutableState<Boolean>,
) {
    // A summary job that is already running still writes its result when it finishes.
    pdfHubSummaryResult.value = null
    isPdfHubSummaryLoading.value = false
}

internal fun generatePdfHubSummary(
    pageIndex: Int,
    summaryCacheStore: DesktopSummaryCacheStore,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    pdfScope: CoroutineScope,
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    pdfHubSummaryResult: MutableState<SummarizationResult?>,
    isPdfHubSummaryLoading: MutableState<Boolean>,
    aiAdapter: AiAdapter,
    onPaidFeatureError: (String?) -> Unit,
    force: Boolean,
) {
    val pageText = currentPdfPageText(document, pageIndex, 16_000)
    val summaryBookKey = pdfHubBookKey(document)
    val summaryPageTitle = pdfString(stringResolver, "pdf_page_short", "Page %1\$d", pageIndex + 1)
    if (pageText.isBlank()) {
        pdfHubSummaryResult.value =
            SummarizationResult(
                summary = null,
                error = pdfString(stringResolver, "desktop_no_text_to_summarize", "There is no text to summarize."),
            )
        return
    }
    // With force set, the cache is not read, but the new summary still overwrites the cached one.
    if (!force) {
        summaryCacheStore.getSummary(summaryBookKey, pageIndex)?.let { cachedSummary ->
            pdfHubSummaryResult.value = SummarizationResult(summary = cachedSummary, fromCache = true)
            return
        }
    }
    // When the entitlement callback handles the request, the loading state and the earlier result
    // are left unchanged.
    if (onReaderAiEntitlementRequired(ReaderAiFeature.SUMMARIZE, pageText)) {
        return
    }
    isPdfHubSummaryLoading.value = true
    pdfHubSummaryResult.value = null
    pdfScope.launch {
        var streamedSummary = ""
        var streamedCost: Double? = null
        var streamedFreeRemaining: Int? = null
        fun updateStreamingSummary(error: String? = null) {
            pdfHubSummaryResult.value =
                SummarizationResult(
                    summary = streamedSummary.takeIf { it.isNotBlank() },
                    error = error,
                    cost = streamedCost,
                    freeRequestsRemaining = streamedFreeRemaining,
                )
        }
        val result =
            aiAdapter.summarizeStreaming(
                text = pageText,
                onMetadata = { cost, freeRemaining ->
                    cost?.let { streamedCost = it }
                    freeRemaining?.let { streamedFreeRemaining = it }
                    updateStreamingSummary()
                },
                onChunk = { text ->
                    streamedSummary += text
                    updateStreamingSummary()
                },
            )
        // Prefer the final summary; fall back to what was streamed.
        val finalSummary = result.summary?.takeIf { it.isNotBlank() } ?: streamedSummary.takeIf { it.isNotBlank() }
        // Only a non-blank summary is cached, so errors are never stored.
        finalSummary?.let { summary ->
            summaryCacheStore.saveSummary(
                bookKey = summaryBookKey,
                pageIndex = pageIndex,
                chapterTitle = summaryPageTitle,
                summary = summary,
            )
        }
        // The final state keeps the error, cost and free count from result and replaces only the
        // summary.
        pdfHubSummaryResult.value = result.copy(summary = finalSummary)
        isPdfHubSummaryLoading.value = false
        onPaidFeatureError(result.error)
    }
}

/**
 * A result shows only while requestId is still the latest request and has not been dismissed, so
 * late replies to older requests are dropped.
 */
private fun MutableState<Long>.isPdfAiResultVisible(
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    requestId: Long,
): Boolean =
    value == requestId && dismissedPdfAiResultRequestId.value != requestId

private fun MutableState<ReaderExtrasState>.updatePdfAiResult(
    pdfAiResultRequestId: MutableState<Long>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    requestId: Long,
    aiResult: ReaderAiResultState,
) {
    if (pdfAiResultRequestId.isPdfAiResultVisible(dismissedPdfAiResultRequestId, requestId)) {
        value = value.copy(aiResult = aiResult)
    }
}
