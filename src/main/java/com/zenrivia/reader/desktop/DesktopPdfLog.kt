/*
 * Writes tagged diagnostic lines for the PDF reader, switched on by a flag read once from a system
 * property. Every log function tests the flag first, and those taking a lambda build no message at
 * all when logging is off. The helpers turn floats, offsets, sizes, text previews and link targets
 * into short, locale-independent text for these lines.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.util.Locale

// Diagnostic log lines of the PDF reader (zoom settling, selection, links, read-aloud). They go to
// stderr when the JVM runs with -Dzenrivia.pdf.log=true; otherwise the message is never built.
private val pdfLogEnabled: Boolean = System.getProperty("zenrivia.pdf.log") == "true"

private fun pdfLog(tag: String, message: String) {
    System.err.println("[$tag] $message")
}

internal fun logPdfZoomSettle(message: () -> String) {
    if (pdfLogEnabled) pdfLog("pdf.zoom.settle", message())
}

internal fun logPdfZoomPerf(message: () -> String) {
    if (pdfLogEnabled) pdfLog("pdf.zoom.perf", message())
}

internal fun logPdfLink(message: String) {
    if (pdfLogEnabled) pdfLog("pdf.link", message)
}

internal fun logPdfSelection(message: String) {
    if (pdfLogEnabled) pdfLog("pdf.selection", message)
}

internal fun logDesktopTts(message: String) {
    if (pdfLogEnabled) pdfLog("pdf.tts", message)
}

/** At most 60 characters of [text] on one line, for log lines. */
internal fun logPreview(text: String): String {
    val oneLine = text.replace('\n', ' ').replace('\r', ' ')
    // A 75-character line keeps its first 60 characters and gains "...", 63 in all; 60 or fewer
    // come back unchanged.
    return if (oneLine.length <= 60) oneLine else oneLine.take(60) + "..."
}

@JvmName("logPreviewOf")
internal fun String.logPreview(): String = logPreview(this)

/**
 * Locale.ROOT keeps the decimal separator a dot whatever the system locale, so 1.5f gives "1.50".
 */
internal fun formatLogFloat(value: Float): String = String.format(Locale.ROOT, "%.2f", value)

@JvmName("formatLogFloatOf")
internal fun Float.formatLogFloat(): String = formatLogFloat(this)

internal fun formatLogOffset(offset: Offset?): String =
    if (offset == null) "null" else "(${formatLogFloat(offset.x)},${formatLogFloat(offset.y)})"

@JvmName("formatLogOffsetOf")
internal fun Offset?.formatLogOffset(): String = formatLogOffset(this)

internal fun formatLogIntOffset(offset: IntOffset?): String =
    if (offset == null) "null" else "(${offset.x},${offset.y})"

internal fun IntSize.formatLogSize(): String = "${width}x$height"

internal fun logPdfChromeTap(message: () -> String) {
    if (pdfLogEnabled) pdfLog("pdf.chrome.tap", message())
}

/**
 * A page target wins over the URI and is shown 1-based, so destPageIndex 0 logs "page:1"; with no
 * page and no URI, an empty quoted string is logged.
 */
internal fun formatLogTarget(target: DesktopPdfLinkTarget): String =
    target.destPageIndex?.let { "page:${it + 1}" } ?: "uri:\"${logPreview(target.uri.orEmpty())}\""
