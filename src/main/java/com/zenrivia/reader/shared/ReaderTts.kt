package com.zenrivia.reader.shared

/** How far read-aloud goes: this page, to the chapter's end, or to the book's end. */
enum class ReaderTtsReadScope { PAGE, CHAPTER, BOOK }

/** One piece of text spoken in one request, with where it stands in the book. */
data class ReaderTtsChunk(
    val index: Int,
    val pageIndex: Int,
    val startOffset: Int,
    val endOffset: Int,
    val text: String,
    val chapterIndex: Int = 0,
    val sourceLabel: String? = null,
    val sourceCfi: String? = null,
)

/** Cuts text into chunks of whole sentences, each at most [MAX_CHUNK_CHARS] long where a sentence allows. */
object ReaderTtsPlanner {
    const val MAX_CHUNK_CHARS = 500
    private val sentenceEnd = Regex("""(?<=[.!?…])\s+|\n+""")

    /**
     * Offsets count from the start of [text] plus [startOffset]. [segmentIndex] is the chapter the
     * text belongs to; [sourceLabel] (or [title]) names its place, such as "Page 3".
     */
    fun chunksForText(
        text: String,
        pageIndex: Int,
        startOffset: Int = 0,
        segmentIndex: Int = 0,
        title: String? = null,
        sourceLabel: String? = title,
    ): List<ReaderTtsChunk> {
        val chunks = mutableListOf<ReaderTtsChunk>()
        var chunkStart = -1
        var chunkEnd = -1
        fun flush() {
            if (chunkStart < 0) return
            val piece = text.substring(chunkStart, chunkEnd).trim()
            if (piece.isNotEmpty()) {
                chunks += ReaderTtsChunk(chunks.size, pageIndex, startOffset + chunkStart, startOffset + chunkEnd, piece, segmentIndex, sourceLabel)
            }
            chunkStart = -1
        }
        var position = 0
        (sentenceEnd.findAll(text).map { it.range.first to it.range.last + 1 } + sequenceOf(text.length to text.length)).forEach { (end, next) ->
            if (end > position) {
                if (chunkStart >= 0 && end - chunkStart > MAX_CHUNK_CHARS) flush()
                if (chunkStart < 0) chunkStart = position
                chunkEnd = end
            }
            position = next
        }
        flush()
        return chunks
    }
}

/** Where a read-aloud session stands: its id, scope, all its chunks and the one being spoken. */
data class ReaderTtsProgress(
    val sessionId: Long = 0L,
    val scope: ReaderTtsReadScope = ReaderTtsReadScope.PAGE,
    val chunks: List<ReaderTtsChunk> = emptyList(),
    val currentChunkIndex: Int = -1,
) {
    val currentChunk: ReaderTtsChunk? get() = chunks.getOrNull(currentChunkIndex)

    /** "Page 3 · 2/7" for the chunk being spoken, null before the first. */
    val currentPositionLabel: String?
        get() = currentChunk?.let { chunk ->
            listOfNotNull(chunk.sourceLabel, "${currentChunkIndex + 1}/${chunks.size}").joinToString(" · ")
        }
}

/** Words spoken differently: for every book, and for one book (by its path). */
data class ReaderTtsReplacementPreferences(
    val replacements: Map<String, String> = emptyMap(),
    val bookReplacements: Map<String, Map<String, String>> = emptyMap(),
)

/** Each chunk's text with the replacements for every book, then those for [bookPath], applied as whole words. */
fun List<ReaderTtsChunk>.withTtsReplacements(
    preferences: ReaderTtsReplacementPreferences,
    bookPath: String,
): List<ReaderTtsChunk> {
    val rules = (preferences.replacements + preferences.bookReplacements[bookPath].orEmpty())
        .filterKeys { it.isNotBlank() }
        .map { (from, to) -> Regex("""(?<!\w)${Regex.escape(from)}(?!\w)""", RegexOption.IGNORE_CASE) to to }
    if (rules.isEmpty()) return this
    return map { chunk -> chunk.copy(text = rules.fold(chunk.text) { text, (pattern, to) -> pattern.replace(text, Regex.escapeReplacement(to)) }) }
}

/** The speech audio kept for one book and voice. */
data class ReaderTtsCacheSummary(val chunkCount: Int = 0, val bytes: Long = 0L)

/** Read-aloud as the controls show it. */
data class ReaderCloudTtsState(
    val isAvailable: Boolean = false,
    val isLoading: Boolean = false,
    val isPlaying: Boolean = false,
    val isPaused: Boolean = false,
    val statusLabel: String? = null,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val progress: ReaderTtsProgress = ReaderTtsProgress(),
    val cacheSummary: ReaderTtsCacheSummary = ReaderTtsCacheSummary(),
)

/** What the read-aloud controls show for a state. */
data class ReaderCloudTtsControlsModel(
    val isVisible: Boolean,
    val isActive: Boolean,
    val status: String?,
    val position: String?,
    val canPauseResume: Boolean,
    val showRetry: Boolean,
)

fun readerCloudTtsControlsModel(state: ReaderCloudTtsState): ReaderCloudTtsControlsModel {
    val active = state.isLoading || state.isPlaying || state.isPaused
    return ReaderCloudTtsControlsModel(
        isVisible = active || state.isAvailable || state.errorMessage != null,
        isActive = active,
        status = state.errorMessage ?: state.statusLabel ?: state.statusMessage,
        position = state.progress.currentChunk?.let { "${state.progress.currentChunkIndex + 1}/${state.progress.chunks.size}" },
        canPauseResume = state.isPlaying || state.isPaused,
        showRetry = !active && state.errorMessage != null,
    )
}
