package com.zenrivia.reader.shared.reader

import com.zenrivia.reader.shared.FileType
import java.io.File

/** FULL also splits each chapter into paragraphs (semanticBlocks); SKIP leaves them out. */
enum class SharedJvmBookLoadSemanticMode {
    FULL,
    SKIP,
}

data class SharedJvmBookChapter(
    val title: String,
    val plainText: String,
    val htmlContent: String,
    val semanticBlocks: List<String>,
)

data class SharedJvmBook(
    val title: String,
    val author: String?,
    val chapters: List<SharedJvmBookChapter>,
    val css: Map<String, String>,
)

/**
 * Loads a text book into chapters. A plain-text file is one chapter; EPUB reading comes with the
 * text reader's issue, and until then loading one fails with a message.
 */
object SharedJvmBookLoader {
    fun load(
        file: File,
        type: FileType,
        displayTitle: String?,
        displayAuthor: String?,
        semanticMode: SharedJvmBookLoadSemanticMode,
        preparedHtmlChapterIndexes: IntRange?,
    ): SharedJvmBook {
        check(type == FileType.TXT) { "Reading $type books comes with the text reader." }
        val text = file.readText()
        val paragraphs = text.split(Regex("\\n\\s*\\n")).map(String::trim).filter(String::isNotEmpty)
        val title = displayTitle ?: file.nameWithoutExtension
        val html = paragraphs.joinToString("") { "<p>${it.replace("&", "&amp;").replace("<", "&lt;")}</p>" }
        val chapter = SharedJvmBookChapter(
            title = title,
            plainText = text,
            htmlContent = if (preparedHtmlChapterIndexes == null || 0 in preparedHtmlChapterIndexes) html else "",
            semanticBlocks = if (semanticMode == SharedJvmBookLoadSemanticMode.FULL) paragraphs else emptyList(),
        )
        return SharedJvmBook(title, displayAuthor, listOf(chapter), emptyMap())
    }
}
