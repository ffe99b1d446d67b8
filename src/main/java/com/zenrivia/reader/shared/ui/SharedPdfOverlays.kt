/*
 * Draws the reader's annotation layers over a PDF page canvas and holds the hidden text field used
 * in rich-text mode. All page geometry arrives as fractions of the page, from 0 to 1, and
 * drawBounds and drawStroke multiply it by the canvas size at draw time, so the same annotation
 * lands in place at any canvas size. Each overlay paints with a single Canvas that fills the page.
 * The rich-text layer reads the controller's per-page layout text, while the hidden input writes
 * into the controller's one text field value through updateValue, so the two meet only through the
 * controller. The two overlays and the rich-text layer draw nothing when the canvas or page has no
 * area.
 */
package com.zenrivia.reader.shared.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController

/**
 * Outline colour for the selected annotation in both overlays, so a selection looks the same
 * whether it is the reader's own or stored in the file.
 */
private val SelectionOutline = Color(0xFF1E88E5)

/**
 * Scales the fractional box to pixels, e.g. left 0.1 and right 0.5 on a 1000 px wide canvas give x
 * 100 and width 400. With outline the box is a 2 px stroke; otherwise it is filled.
 */
private fun DrawScope.drawBounds(bounds: PdfPageBounds, canvasSize: IntSize, color: Color, outline: Boolean = false) {
    val topLeft = Offset(bounds.left * canvasSize.width, bounds.top * canvasSize.height)
    val size = Size((bounds.right - bounds.left) * canvasSize.width, (bounds.bottom - bounds.top) * canvasSize.height)
    if (outline) drawRect(color, topLeft, size, style = Stroke(width = 2f)) else drawRect(color, topLeft, size)
}

/**
 * Builds one path through the scaled points, moving to the first point and drawing lines to the
 * rest.
 */
private fun DrawScope.drawStroke(points: List<PdfPagePoint>, canvasSize: IntSize, color: Color, width: Float) {
    // An empty list draws nothing, so the live stroke below can be passed in unconditionally even
    // when no stroke is in progress.
    if (points.isEmpty()) return
    val path = Path()
    points.forEachIndexed { index, point ->
        val x = point.x * canvasSize.width
        val y = point.y * canvasSize.height
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // A path with only a moveTo has no length and would not show, so a single tap is drawn as a
    // dot whose diameter is the stroke width.
    if (points.size == 1) {
        drawCircle(color, width / 2f, Offset(points[0].x * canvasSize.width, points[0].y * canvasSize.height))
    } else {
        drawPath(path, color, style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * The reader's annotations on one page: ink strokes, highlights and text boxes, the stroke being
 * drawn, an outline round the selected annotation, and the eraser's reach while erasing.
 */
@Composable
fun SharedPdfAnnotationOverlay(
    annotations: List<SharedPdfAnnotation>,
    activeStroke: List<PdfPagePoint>,
    canvasSize: IntSize,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    strokeWidth: Float,
    selectedAnnotationId: String?,
    eraserPosition: Offset?,
    showEraser: Boolean,
    eraserRadius: Float,
    fontFamily: FontFamily,
) {
    // The early return also means no text measurer is created for a page that has not been laid
    // out yet.
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return
    val textMeasurer = rememberTextMeasurer()
    Canvas(Modifier.fillMaxSize()) {
        // Annotations paint in list order, so later ones cover earlier ones. Each selection
        // outline is drawn right after its own annotation and can be covered by annotations drawn
        // after it.
        annotations.forEach { annotation ->
            val color = Color(annotation.colorArgb)
            when (annotation.kind) {
                // Highlighter ink is drawn at 40% alpha so the page text shows through it; pen ink
                // keeps the annotation's own alpha.
                PdfAnnotationKind.INK -> drawStroke(
                    annotation.points, canvasSize,
                    if (annotation.tool == PdfInkTool.HIGHLIGHTER) color.copy(alpha = 0.4f) else color,
                    annotation.strokeWidth,
                )
                // A highlight draws one translucent filled box for each entry in its bounds list,
                // and nothing if the list is empty.
                PdfAnnotationKind.HIGHLIGHT -> annotation.bounds.forEach { drawBounds(it, canvasSize, color.copy(alpha = 0.35f)) }
                // A text annotation draws only when it has a rect, starting at the rect's top
                // left. A font size of 0 or less falls back to 16 sp.
                PdfAnnotationKind.TEXT -> annotation.rect?.let { rect ->
                    drawText(
                        textMeasurer,
                        annotation.text,
                        Offset(rect.left * canvasSize.width, rect.top * canvasSize.height),
                        TextStyle(color = color, fontSize = (annotation.fontSize.takeIf { it > 0f } ?: 16f).sp, fontFamily = fontFamily),
                    )
                }
            }
            // The outline uses the rect if there is one, otherwise the first of the bounds. An
            // annotation with neither, such as ink with empty bounds, gets no outline.
            if (annotation.id == selectedAnnotationId) {
                (annotation.rect ?: annotation.bounds.firstOrNull())?.let { drawBounds(it, canvasSize, SelectionOutline, outline = true) }
            }
        }
        // The stroke being drawn shows only for the pen and highlighter tools, in the currently
        // chosen colour and width rather than any stored annotation's.
        if (selectedTool == PdfInkTool.PEN || selectedTool == PdfInkTool.HIGHLIGHTER) {
            val color = Color(selectedColor)
            drawStroke(activeStroke, canvasSize, if (selectedTool == PdfInkTool.HIGHLIGHTER) color.copy(alpha = 0.4f) else color, strokeWidth)
        }
        // The eraser ring's radius is kept at 4 px or more so it stays visible at very small
        // eraser widths.
        if (showEraser && eraserPosition != null) {
            drawCircle(Color.Gray, eraserRadius.coerceAtLeast(4f), eraserPosition, style = Stroke(width = 1.5f))
        }
    }
}

/** Comments and notes stored in the PDF file, outlined on the page; the selected one stands out. */
@Composable
fun SharedPdfEmbeddedAnnotationOverlay(
    annotations: List<SharedPdfEmbeddedAnnotation>,
    canvasSize: IntSize,
    selectedAnnotationId: String?,
) {
    // An empty list skips creating the Canvas altogether.
    if (annotations.isEmpty() || canvasSize.width <= 0 || canvasSize.height <= 0) return
    Canvas(Modifier.fillMaxSize()) {
        annotations.forEach { annotation ->
            val color = annotation.colorArgb?.let { Color(it) } ?: Color(0xFFFFB300)
            // Each box is filled at 20% alpha and then outlined. For the selected box only the
            // outline changes colour; the fill keeps the annotation's colour.
            drawBounds(annotation.bounds, canvasSize, color.copy(alpha = 0.2f))
            drawBounds(annotation.bounds, canvasSize, if (annotation.id == selectedAnnotationId) SelectionOutline else color, outline = true)
        }
    }
}

/** The rich text typed on a page, drawn over it at the page's top left. */
@Composable
fun SharedPdfRichTextLayer(
    pageIndex: Int,
    richTextController: SharedPdfRichTextController,
    width: Float,
    height: Float,
    isRichTextMode: Boolean,
    onEditingPageChange: (Int) -> Unit,
) {
    // A page index outside the controller's layouts yields empty text, and the layer then draws
    // nothing.
    val text = richTextController.pageLayouts.getOrNull(pageIndex)?.text.orEmpty()
    if (text.isEmpty() || width <= 0f || height <= 0f) return
    // This callback runs on every composition of this page while it is the active page in
    // rich-text mode, not just once. Because of the return above, it never runs for a page with no
    // text.
    if (isRichTextMode && richTextController.activePageIndex == pageIndex) onEditingPageChange(pageIndex)
    val textMeasurer = rememberTextMeasurer()
    Canvas(Modifier.fillMaxSize()) {
        // The text starts 5% in from the top and left edges, in a fixed navy colour at 16 sp,
        // whatever the page's own fonts.
        drawText(textMeasurer, text, Offset(width * 0.05f, height * 0.05f), TextStyle(color = Color(0xFF1A237E), fontSize = 16.sp))
    }
}

/**
 * The text field that takes the typing of rich-text mode. It is kept out of sight; the typed text
 * shows on the pages through [SharedPdfRichTextLayer].
 */
@Composable
fun SharedPdfRichTextHiddenInput(
    richTextController: SharedPdfRichTextController,
    isRichTextMode: Boolean,
    modifier: Modifier = Modifier,
) {
    // Outside rich-text mode the field leaves composition entirely, so it can no longer hold focus
    // or take keys.
    if (!isRichTextMode) return
    val focusRequester = remember { FocusRequester() }
    // The field sits in a 1 dp box so it takes almost no room in the layout while it is still
    // composed and able to hold focus and receive typing.
    Box(modifier.size(1.dp)) {
        BasicTextField(
            value = richTextController.globalTextFieldValue,
            onValueChange = richTextController::updateValue,
            modifier = Modifier.focusRequester(focusRequester),
        )
    }
    // Focus is asked for once, when the field enters composition. runCatching drops the
    // IllegalStateException that requestFocus throws if the requester is not yet attached to a
    // node.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
}
