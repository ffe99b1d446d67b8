package com.zenrivia.reader.shared.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/** The look of a text box: font size in pixels of the page canvas and the text colour. */
data class SharedPdfTextStyleConfig(
    val fontSize: Float = 16f,
    val colorArgb: Int = 0xFF212121.toInt(),
)

/** A text box being typed, before it becomes a TEXT annotation. bounds are page fractions. */
data class SharedPdfTextDraft(
    val id: String,
    val pageIndex: Int,
    val bounds: PdfPageBounds,
    val text: String,
    val style: SharedPdfTextStyleConfig,
    val createdAt: Long,
) {
    fun containsOffset(pageIndex: Int, offset: Offset, canvasSize: IntSize): Boolean {
        if (pageIndex != this.pageIndex || canvasSize.width <= 0 || canvasSize.height <= 0) return false
        val x = offset.x / canvasSize.width
        val y = offset.y / canvasSize.height
        return x in bounds.left..bounds.right && y in bounds.top..bounds.bottom
    }
}

object SharedPdfTextAnnotationDefaults {
    /** The smallest box, in characters across, so a new box has room for the first word. */
    private const val MIN_COLUMNS = 8

    fun createDraft(
        id: String,
        pageIndex: Int,
        position: PdfPagePoint,
        canvasSize: IntSize,
        config: SharedPdfTextStyleConfig,
        timestamp: Long,
    ): SharedPdfTextDraft = SharedPdfTextDraft(
        id = id,
        pageIndex = pageIndex,
        bounds = PdfPageBounds(position.x, position.y, position.x, position.y),
        text = "",
        style = config,
        createdAt = timestamp,
    ).withText("", canvasSize)

    /**
     * The box keeps its top-left corner and grows to fit the text: an average glyph is 0.6 of the
     * font size wide and a line 1.3 of it high, measured against the canvas the box is shown on.
     */
    internal fun fitBounds(bounds: PdfPageBounds, text: String, style: SharedPdfTextStyleConfig, canvasSize: IntSize): PdfPageBounds {
        if (canvasSize.width <= 0 || canvasSize.height <= 0) return bounds
        val lines = text.split('\n')
        val columns = maxOf(MIN_COLUMNS, lines.maxOf { it.length } + 1)
        val width = columns * style.fontSize * 0.6f / canvasSize.width
        val height = lines.size * style.fontSize * 1.3f / canvasSize.height
        return bounds.copy(
            right = maxOf(bounds.right, (bounds.left + width).coerceAtMost(1f)),
            bottom = maxOf(bounds.bottom, (bounds.top + height).coerceAtMost(1f)),
        )
    }
}

fun SharedPdfTextDraft.withText(text: String, canvasSize: IntSize): SharedPdfTextDraft =
    copy(text = text, bounds = SharedPdfTextAnnotationDefaults.fitBounds(bounds, text, style, canvasSize))

fun SharedPdfTextDraft.withBounds(bounds: PdfPageBounds): SharedPdfTextDraft = copy(bounds = bounds)

/** A new style lays the box out again: it shrinks back to the top-left corner and fits the text. */
fun SharedPdfTextDraft.withStyle(style: SharedPdfTextStyleConfig, canvasSize: IntSize): SharedPdfTextDraft =
    copy(style = style, bounds = bounds.copy(right = bounds.left, bottom = bounds.top)).withText(text, canvasSize)

fun SharedPdfTextDraft.toAnnotation(): SharedPdfAnnotation = SharedPdfAnnotation(
    id = id,
    pageIndex = pageIndex,
    kind = PdfAnnotationKind.TEXT,
    tool = PdfInkTool.TEXT,
    rect = bounds,
    text = text,
    colorArgb = style.colorArgb,
    fontSize = style.fontSize,
    createdAt = createdAt,
)

fun SharedPdfAnnotation.sharedPdfTextStyle(): SharedPdfTextStyleConfig =
    SharedPdfTextStyleConfig(fontSize = fontSize, colorArgb = colorArgb)

fun SharedPdfAnnotation.withSharedPdfTextStyle(style: SharedPdfTextStyleConfig): SharedPdfAnnotation =
    copy(fontSize = style.fontSize, colorArgb = style.colorArgb)

/** The colour and width a tool starts with. */
data class SharedPdfInkConfig(
    val colorArgb: Int,
    val strokeWidth: Float,
)

object SharedPdfAnnotationDefaults {
    fun configFor(tool: PdfInkTool): SharedPdfInkConfig = when (tool) {
        PdfInkTool.HIGHLIGHTER -> SharedPdfInkConfig(SharedPdfHighlighterPalette().sanitized().colors.first(), 14f)
        PdfInkTool.ERASER -> SharedPdfInkConfig(0, 16f)
        PdfInkTool.TEXT -> SharedPdfInkConfig(SharedPdfTextStyleConfig().colorArgb, 0f)
        PdfInkTool.NONE, PdfInkTool.PEN -> SharedPdfInkConfig(0xFF1E88E5.toInt(), 3f)
    }
}

/** The highlighter colours offered in the markup dock. */
data class SharedPdfHighlighterPalette(
    val colors: List<Int> = listOf(0xFFFFEB3B, 0xFF8BC34A, 0xFF4FC3F7, 0xFFF48FB1).map { it.toInt() },
) {
    /** Every colour gets the highlighter's translucency; repeats of one colour and colours past the last slot go. */
    fun sanitized(): SharedPdfHighlighterPalette = SharedPdfHighlighterPalette(
        colors.map { (it and 0x00FFFFFF) or HIGHLIGHT_ALPHA }.distinct().take(MAX_COLORS),
    )

    private companion object {
        const val HIGHLIGHT_ALPHA = 0x66 shl 24
        const val MAX_COLORS = 6
    }
}
