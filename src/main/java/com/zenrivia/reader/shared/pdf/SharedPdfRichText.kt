package com.zenrivia.reader.shared.pdf

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.util.logging.Logger

/** The free text typed over the pages in rich-text mode, by page index. */
data class SharedPdfRichDocument(
    val pageTexts: Map<Int, String> = emptyMap(),
)

/** One page's part of the controller's global text, from start (inclusive) to end (exclusive). */
data class SharedPdfRichPageLayout(
    val pageIndex: Int,
    val start: Int,
    val end: Int,
    val text: String,
)

/**
 * Rich-text mode edits one text that runs through the whole document, a page break between one
 * page's text and the next, so that a single (hidden) text field can type across pages. An edit
 * that would add or remove a page break is refused. saveImmediate hands the document to save when
 * it changed since the last save.
 */
class SharedPdfRichTextController(
    pageCount: Int,
    document: SharedPdfRichDocument,
    private val save: suspend (SharedPdfRichDocument) -> Unit,
) {
    var globalTextFieldValue by mutableStateOf(
        TextFieldValue((0 until pageCount).joinToString(PAGE_BREAK.toString()) { document.pageTexts[it].orEmpty() }),
    )
        private set

    private var savedDocument = currentDocument()

    val pageLayouts: List<SharedPdfRichPageLayout>
        get() {
            var start = 0
            return globalTextFieldValue.text.split(PAGE_BREAK).mapIndexed { pageIndex, text ->
                SharedPdfRichPageLayout(pageIndex, start, start + text.length, text).also { start += text.length + 1 }
            }
        }

    /** The page that holds the cursor. */
    val activePageIndex: Int
        get() = globalTextFieldValue.text.take(globalTextFieldValue.selection.start).count { it == PAGE_BREAK }

    fun updateValue(value: TextFieldValue) {
        if (value.text.count { it == PAGE_BREAK } == globalTextFieldValue.text.count { it == PAGE_BREAK }) {
            globalTextFieldValue = value
        }
    }

    /** Collapses the selection to the cursor at its end. */
    fun clearSelection() {
        globalTextFieldValue = globalTextFieldValue.copy(selection = TextRange(globalTextFieldValue.selection.end))
    }

    suspend fun saveImmediate() {
        val document = currentDocument()
        if (document == savedDocument) return
        SharedPdfRichTextLog.d("shared.richText.save pages=${document.pageTexts.size}")
        save(document)
        savedDocument = document
    }

    private fun currentDocument() = SharedPdfRichDocument(
        pageLayouts.filter { it.text.isNotEmpty() }.associate { it.pageIndex to it.text },
    )

    private companion object {
        const val PAGE_BREAK = '\u000C'
    }
}

/** Debug log of rich-text mode, at FINE level of the "SharedPdfRichText" logger. */
object SharedPdfRichTextLog {
    private val logger = Logger.getLogger("SharedPdfRichText")

    fun d(message: String) {
        logger.fine(message)
    }
}
