package com.zenrivia.reader.shared

import androidx.compose.runtime.Immutable

enum class ReaderAiFeature { SUMMARIZE, DEFINE }

/** A summary or definition: the text, or why there is none, with what the request cost. */
data class SummarizationResult(
    val summary: String?,
    val error: String? = null,
    val cost: Double? = null,
    val freeRequestsRemaining: Int? = null,
    val fromCache: Boolean = false,
)

/** The AI service as the reader uses it: text in, the answer streamed back in pieces. */
interface AiAdapter {
    suspend fun summarizeStreaming(
        text: String,
        onMetadata: (cost: Double?, freeRemaining: Int?) -> Unit,
        onChunk: (String) -> Unit,
        feature: ReaderAiFeature = ReaderAiFeature.SUMMARIZE,
    ): SummarizationResult
}

/** The AI answer shown for a selection (a definition), while it streams in and after. */
@Immutable
data class ReaderAiResultState(
    val feature: ReaderAiFeature? = null,
    val sourceText: String = "",
    val text: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
) {
    val hasContent: Boolean get() = isLoading || text.isNotBlank() || error != null
}

/** A reader's extras beside the page: read-aloud, the AI answer and the hub's summary and recap. */
data class ReaderExtrasState(
    val cloudTts: ReaderCloudTtsState = ReaderCloudTtsState(),
    val aiResult: ReaderAiResultState = ReaderAiResultState(),
    val hubSummary: SummarizationResult? = null,
    val hubRecap: SummarizationResult? = null,
)
