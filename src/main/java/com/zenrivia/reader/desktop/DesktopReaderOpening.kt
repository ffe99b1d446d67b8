package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.ReaderLocator
import com.zenrivia.reader.shared.reader.ReaderReadingMode
import com.zenrivia.reader.shared.reader.ReaderSessionState
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.reader.SharedJvmBookLoadSemanticMode

/** One request to open a book; password is the one the user typed at the prompt, if any. */
data class DesktopReaderOpening(
    val requestId: Long,
    val bookId: String,
    val password: String? = null,
)

/** What opening a book gave: a document or text session to show, a password prompt, or an error. */
sealed interface DesktopReaderOpenResult {
    val opening: DesktopReaderOpening
    val book: BookItem

    data class Pdf(override val opening: DesktopReaderOpening, override val book: BookItem, val document: DesktopPdfDocument) : DesktopReaderOpenResult
    data class Text(override val opening: DesktopReaderOpening, override val book: BookItem, val session: ReaderSessionState) : DesktopReaderOpenResult
    data class PasswordRequired(override val opening: DesktopReaderOpening, override val book: BookItem, val wasIncorrectPassword: Boolean) : DesktopReaderOpenResult
    data class Failure(override val opening: DesktopReaderOpening, override val book: BookItem, val message: String) : DesktopReaderOpenResult
}

/** The settings a text book opens with: the reader's defaults (books keep no settings of their own yet). */
internal fun resolvedDesktopReaderSettings(book: BookItem, readerDefaultSettings: ReaderSettings): ReaderSettings =
    readerDefaultSettings

/** Paragraph blocks are only built for the scrolling view, which lays a chapter out as blocks. */
internal fun desktopEpubBookLoadSemanticMode(settings: ReaderSettings): SharedJvmBookLoadSemanticMode =
    if (settings.readingMode == ReaderReadingMode.SCROLL) SharedJvmBookLoadSemanticMode.FULL else SharedJvmBookLoadSemanticMode.SKIP

// Open and close traces: on stderr when the JVM runs with -Dzenrivia.reader.log=true.
private val readerLogEnabled: Boolean = System.getProperty("zenrivia.reader.log") == "true"

internal fun logDesktopReaderOpenTrace(message: () -> String) {
    if (readerLogEnabled) System.err.println("[reader.open] ${message()}")
}

internal fun logDesktopPositionTrace(message: () -> String) {
    if (readerLogEnabled) System.err.println("[reader.position] ${message()}")
}

internal fun logDesktopReaderClose(message: String) {
    if (readerLogEnabled) System.err.println("[reader.close] $message")
}

/** At most maxLength characters of text on one line, for log lines. */
internal fun logPreview(text: String, maxLength: Int): String {
    val oneLine = text.replace('\n', ' ').replace('\r', ' ')
    return if (oneLine.length <= maxLength) oneLine else oneLine.take(maxLength) + "..."
}

internal fun openTracePrefix(opening: DesktopReaderOpening, event: String): String =
    "$event request=${opening.requestId} bookId=${logPreview(opening.bookId, 80)}"

internal fun elapsedOpenTraceMs(startedAtNanos: Long): Long = (System.nanoTime() - startedAtNanos) / 1_000_000

internal fun openTraceKind(result: DesktopReaderOpenResult): String = result::class.simpleName.orEmpty()

internal fun desktopPositionTraceSummary(locator: ReaderLocator?, maxLength: Int = 120): String =
    logPreview(locator?.toString() ?: "null", maxLength)

internal fun readerCloseContentLabel(window: DesktopReaderWindowState): String = window.content::class.simpleName.orEmpty()
