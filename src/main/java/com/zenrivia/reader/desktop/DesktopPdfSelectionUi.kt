/*
 * Supports text selection and annotation on a rendered PDF page: it hit-tests text boxes, draws
 * the tinted selection and its drag grips, places and draws the selection menu, grows ink strokes
 * while dragging, and renders rows for highlights and bookmarks. Page geometry such as selection
 * lines and annotation rects is held as fractions of the page from 0 to 1, and it is multiplied by
 * the canvas size in pixels to draw or compared after dividing pointer positions by it. The menu
 * anchor comes from the same fractional line bounds the overlay draws. The helpers keep no state;
 * the selection, the active handle and the dialog state all belong to the caller.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfBookmark
import com.zenrivia.reader.shared.ui.readerString
import com.zenrivia.reader.shared.ui.toSharedPdfPoint
import kotlin.math.roundToInt

/** Where the selection menu opens: under the last selected line, else at the fallback point. */
internal fun menuAnchor(selection: DesktopPdfTextSelection, canvasSize: IntSize, fallbackPoint: Offset?): Offset? =
    selection.lineBounds.lastOrNull()?.let { Offset(it.left * canvasSize.width, it.bottom * canvasSize.height) }
        ?: fallbackPoint

/**
 * Builds a log fragment: a null hit gives "label=none", and a hit gives the label with the hit's
 * index and source, then "labelAt=" with its formatted point.
 */
internal fun formatLogHit(hit: DesktopPdfCharHit?, label: String): String =
    if (hit == null) "$label=none" else "$label=${hit.index}(${hit.source}) ${label}At=${hit.point.formatLogOffset()}"

/** The topmost text box on the page under the point. */
internal fun List<SharedPdfAnnotation>.textAnnotationHitAt(pageIndex: Int, point: Offset, canvasSize: IntSize): SharedPdfAnnotation? {
    // An empty canvas returns null rather than dividing by zero. Otherwise the pixel point becomes
    // a page fraction: (150, 300) on a 600×1200 canvas is (0.25, 0.25), which is then compared
    // with the fractional rect, edges included.
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return null
    val x = point.x / canvasSize.width
    val y = point.y / canvasSize.height
    // When text boxes overlap, the last matching entry in the list wins.
    return lastOrNull { annotation ->
        val rect = annotation.rect
        annotation.pageIndex == pageIndex && annotation.kind == PdfAnnotationKind.TEXT && rect != null &&
            x in rect.left..rect.right && y in rect.top..rect.bottom
    }
}

/** Waits for long presses on the page and hands on the press point. */
internal suspend fun PointerInputScope.detectDesktopPdfTextSelectionLongPress(
    source: String,
    pageIndex: Int,
    onLongPress: (Offset) -> Unit,
) {
    // Only a long press is handled. The point is logged and passed on in canvas pixels,
    // unconverted, and the call suspends while gestures are detected.
    detectTapGestures(onLongPress = { point ->
        logPdfSelection("long_press_detected source=$source page=${pageIndex + 1} at=${point.formatLogOffset()}")
        onLongPress(point)
    })
}

/** The stroke with one more point; a snapped highlighter keeps a straight line at the first point's height. */
internal fun List<PdfPagePoint>.withDesktopPdfDragPoint(
    point: Offset,
    size: IntSize,
    tool: PdfInkTool,
    highlighterSnapEnabled: Boolean,
    timestamp: Long,
): List<PdfPagePoint> {
    val next = point.toSharedPdfPoint(size, timestamp)
    val first = firstOrNull()
    // When snapping, the stroke is always two points: the first point and the newest one with its
    // y set to the first's. For example, a first point of (0.1, 0.4) dragged to (0.6, 0.45) gives
    // [(0.1, 0.4), (0.6, 0.4)], and the points in between are dropped. An empty stroke has no
    // first point, so the first drag point is simply appended.
    return if (tool == PdfInkTool.HIGHLIGHTER && highlighterSnapEnabled && first != null) {
        listOf(first, next.copy(y = first.y))
    } else {
        this + next
    }
}

/**
 * The plain form compiles to the same JVM signature as the extension, whose receiver becomes its
 * first parameter, so it needs its own JVM name to avoid a clash.
 */
@JvmName("withDesktopPdfDragPointOf")
internal fun withDesktopPdfDragPoint(
    existingPoints: List<PdfPagePoint>,
    position: Offset,
    pageSize: IntSize,
    tool: PdfInkTool,
    highlighterSnapEnabled: Boolean,
    timestampMillis: Long,
): List<PdfPagePoint> = existingPoints.withDesktopPdfDragPoint(position, pageSize, tool, highlighterSnapEnabled, timestampMillis)

/** The selected lines, tinted. */
@Composable
internal fun PdfTextSelectionOverlay(selection: DesktopPdfTextSelection?, canvasSize: IntSize) {
    // A null selection draws nothing.
    if (selection == null) return
    Canvas(Modifier.fillMaxSize()) {
        // Each fractional line is scaled to pixels: (0.1, 0.2, 0.5, 0.23) on a 1000×1400 canvas
        // draws a translucent rect at (100, 280) that is 400×42 in size.
        selection.lineBounds.forEach { line ->
            drawRect(
                color = Color(0x553D7BFF),
                topLeft = Offset(line.left * canvasSize.width, line.top * canvasSize.height),
                size = Size((line.right - line.left) * canvasSize.width, (line.bottom - line.top) * canvasSize.height),
            )
        }
    }
}

/** A grip at the start of the first line and at the end of the last; the one being dragged is drawn larger. */
@Composable
internal fun PdfTextSelectionHandles(
    selection: DesktopPdfTextSelection?,
    canvasSize: IntSize,
    activeHandle: DesktopPdfSelectionHandle?,
) {
    // This returns when there is no selection or it has no lines, so last() on the next line
    // cannot throw on an empty list.
    val first = selection?.lineBounds?.firstOrNull() ?: return
    val last = selection.lineBounds.last()
    Canvas(Modifier.fillMaxSize()) {
        val grips = listOf(
            DesktopPdfSelectionHandle.START to Offset(first.left * canvasSize.width, first.top * canvasSize.height),
            DesktopPdfSelectionHandle.END to Offset(last.right * canvasSize.width, last.bottom * canvasSize.height),
        )
        // The START grip sits at the top-left of the first line and the END grip at the
        // bottom-right of the last. The dragged grip is drawn with a 10dp radius and the other
        // with 7dp.
        grips.forEach { (handle, center) ->
            drawCircle(Color(0xFF1E5BD8), radius = if (handle == activeHandle) 10.dp.toPx() else 7.dp.toPx(), center = center)
        }
    }
}

/**
 * The menu over a selection: a swatch per highlighter colour, then highlight, copy, search, define,
 * read aloud and close. Define and read aloud show only when available.
 */
@Composable
internal fun PdfSelectionMenu(
    selection: DesktopPdfTextSelection?,
    menuOffset: Offset?,
    canvasSize: IntSize,
    highlighterColors: List<Int>,
    onHighlightColor: (Int) -> Unit,
    onCopy: () -> Unit,
    onHighlight: (Int) -> Unit,
    onWebSearch: () -> Unit,
    onDefine: () -> Unit,
    onSpeak: () -> Unit,
    aiFeaturesAvailable: Boolean,
    cloudTtsAvailable: Boolean,
    externalLookupAvailable: Boolean,
    onClose: () -> Unit,
) {
    // Without both a selection and an anchor, no menu is shown.
    if (selection == null || menuOffset == null) return
    val density = LocalDensity.current
    val menuWidthPx = with(density) { 320.dp.toPx() }
    // x is clamped so the 320dp-wide menu stays inside the canvas. At density 1 on an 800px
    // canvas, an anchor at x 700 becomes 480. When the canvas is narrower than the menu, the upper
    // bound is 0 and the menu is pinned to the left edge.
    val x = menuOffset.x.coerceIn(0f, (canvasSize.width - menuWidthPx).coerceAtLeast(0f))
    // The menu opens 8dp below the anchor. y is not clamped, so near the bottom the menu can
    // extend past the canvas.
    val y = menuOffset.y + with(density) { 8.dp.toPx() }
    Surface(
        modifier = Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) },
        shape = RoundedCornerShape(8.dp),
        tonalElevation = 4.dp,
        shadowElevation = 4.dp,
    ) {
        Column(Modifier.padding(4.dp)) {
            Row(Modifier.padding(4.dp)) {
                // Swatches are drawn fully opaque whatever alpha the colour holds, but the click
                // passes the stored colour int on unchanged.
                highlighterColors.forEach { color ->
                    Box(
                        Modifier.padding(2.dp).size(24.dp).background(Color(color).copy(alpha = 1f), CircleShape)
                            .clickable { onHighlightColor(color) },
                    )
                }
            }
            Row {
                // The Highlight button uses the first colour and is left out when the colour list
                // is empty.
                highlighterColors.firstOrNull()?.let { color ->
                    TextButton(onClick = { onHighlight(color) }) { Text(readerString("desktop_pdf_selection_highlight", "Highlight")) }
                }
                TextButton(onClick = onCopy) { Text(readerString("desktop_pdf_selection_copy", "Copy")) }
                if (externalLookupAvailable) {
                    TextButton(onClick = onWebSearch) { Text(readerString("desktop_pdf_selection_search", "Search")) }
                }
            }
            Row {
                // Define shows only when AI features are available, and Read aloud only when cloud
                // TTS is, while Close is always present.
                if (aiFeaturesAvailable) {
                    TextButton(onClick = onDefine) { Text(readerString("desktop_pdf_selection_define", "Define")) }
                }
                if (cloudTtsAvailable) {
                    TextButton(onClick = onSpeak) { Text(readerString("desktop_pdf_selection_speak", "Read aloud")) }
                }
                TextButton(onClick = onClose) { Text(readerString("desktop_pdf_selection_close", "Close")) }
            }
        }
    }
}

/** The highlighted text, or the kind of annotation when it holds none. */
@Composable
internal fun HighlightHeadline(highlight: SharedPdfAnnotation) {
    // With blank text, the kind name is used in its capitalised form, so TEXT becomes "Text"; the
    // text is cut to two lines.
    Text(highlight.text.ifBlank { highlight.kind.name.lowercase().replaceFirstChar { it.uppercase() } }, maxLines = 2)
}

@Composable
internal fun HighlightSupporting(highlight: SharedPdfAnnotation) {
    // pageIndex is 0-based, so 0 reads "Page 1".
    Text(readerString("desktop_pdf_page_label_short", "Page %1\$d", highlight.pageIndex + 1))
}

/** The highlight's colour and its menu. */
@Composable
internal fun HighlightTrailing(
    highlight: SharedPdfAnnotation,
    onAnnotationSelected: (SharedPdfAnnotation) -> Unit,
    deleteHighlightConfirmFor: MutableState<SharedPdfAnnotation?>,
) {
    Row {
        // This swatch draws colorArgb with its own alpha, unlike the menu swatches, which force it
        // opaque.
        Box(Modifier.padding(12.dp).size(16.dp).background(Color(highlight.colorArgb), CircleShape))
        HighlightRow(highlight, onAnnotationSelected, deleteHighlightConfirmFor)
    }
}

@Composable
internal fun HighlightMenuIcon() {
    Icon(Icons.Filled.MoreVert, contentDescription = readerString("desktop_pdf_highlight_menu", "Highlight actions"))
}

@Composable
internal fun HighlightMenuItemLabel(annotation: SharedPdfAnnotation) {
    Text(readerString("desktop_pdf_highlight_select", "Select on page %1\$d", annotation.pageIndex + 1))
}

@Composable
internal fun DeleteHighlightLabel() {
    Text(readerString("desktop_pdf_highlight_delete", "Delete"), color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun BookmarkContent(bookmark: SharedPdfBookmark) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        // A blank label falls back to the page label, so that row then shows the same page text
        // twice.
        Text(bookmark.label.ifBlank { readerString("desktop_pdf_page_label_short", "Page %1\$d", bookmark.pageIndex + 1) })
        Text(
            readerString("desktop_pdf_page_label_short", "Page %1\$d", bookmark.pageIndex + 1),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
