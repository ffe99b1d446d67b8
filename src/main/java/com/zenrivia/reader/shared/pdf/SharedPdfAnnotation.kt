package com.zenrivia.reader.shared.pdf

enum class PdfInkTool {
    NONE,
    PEN,
    HIGHLIGHTER,
    ERASER,
    TEXT,
}

enum class PdfAnnotationKind {
    INK,
    HIGHLIGHT,
    TEXT,
}

/**
 * One annotation the reader made: an ink stroke (points), a text highlight (bounds, one per line,
 * with the selected text and its character range) or a text box (rect, text and font size).
 */
data class SharedPdfAnnotation(
    val id: String,
    val pageIndex: Int,
    val kind: PdfAnnotationKind,
    val tool: PdfInkTool,
    val points: List<PdfPagePoint> = emptyList(),
    val rect: PdfPageBounds? = null,
    val bounds: List<PdfPageBounds> = emptyList(),
    val text: String = "",
    val colorArgb: Int,
    val strokeWidth: Float = 0f,
    val fontSize: Float = 0f,
    val sourceStartIndex: Int = -1,
    val sourceEndIndex: Int = -1,
    val createdAt: Long,
)

/** A match of a text search; matchIndex and matchLength count characters of the page's text. */
data class SharedPdfSearchResult(
    val pageIndex: Int,
    val matchIndex: Int,
    val matchLength: Int,
)

/** An annotation stored in the PDF file itself (a comment, a note), read but not edited. */
data class SharedPdfEmbeddedAnnotation(
    val id: String,
    val pageIndex: Int,
    val subtype: String,
    val bounds: PdfPageBounds,
    val author: String,
    val contents: String,
    val colorArgb: Int?,
)

/** An image of a reflowed page, placed by its vertical position on the page. */
data class SharedPdfReflowImageElement(
    val yPos: Float,
    val dataUri: String,
)
