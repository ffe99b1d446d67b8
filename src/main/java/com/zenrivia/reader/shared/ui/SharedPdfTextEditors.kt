/*
 * Shows a movable, resizable text field over a PDF page for a text annotation, either a new draft
 * or an existing box. Bounds are page fractions: atPageBounds turns them into a pixel offset and a
 * dp size, and drags turn pixel deltas back into fractions before reporting new bounds through
 * onBoundsChange. The editor keeps no bounds of its own, so a move or resize shows only once the
 * caller passes the new bounds back in. The inline draft editor wraps the box editor, adding its
 * own text state and the keys that commit or drop the draft.
 */
package com.zenrivia.reader.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import com.zenrivia.reader.shared.pdf.withText
import kotlin.math.roundToInt

/**
 * Used for the editor's border and for the resize grip.
 */
private val EditorOutline = Color(0xFF1E88E5)

/** The frame around the text that a drag takes hold of. */
private val EditorFrame = 6.dp

/** A box at [bounds] (page fractions) of a canvas of [canvasSize], with the frame outside them. */
private fun Modifier.atPageBounds(bounds: PdfPageBounds, canvasSize: IntSize, density: Float): Modifier =
    offset { IntOffset((bounds.left * canvasSize.width - EditorFrame.toPx()).roundToInt(), (bounds.top * canvasSize.height - EditorFrame.toPx()).roundToInt()) }
        .size(
            (((bounds.right - bounds.left) * canvasSize.width) / density).coerceAtLeast(48f).dp + EditorFrame * 2,
            (((bounds.bottom - bounds.top) * canvasSize.height) / density).coerceAtLeast(24f).dp + EditorFrame * 2,
        )

/**
 * style.fontSize is taken as pixels and turned into sp with the current density, e.g. 32 px at
 * density 2 and font scale 1 gives 16 sp, so the text keeps its pixel size on the page.
 */
@Composable
private fun PdfTextField(text: String, style: SharedPdfTextStyleConfig, onTextChange: (String) -> Unit, modifier: Modifier, fontFamily: FontFamily) {
    val focusRequester = remember { FocusRequester() }
    val fontSize = with(LocalDensity.current) { style.fontSize.toSp() }
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        textStyle = TextStyle(color = Color(style.colorArgb), fontSize = fontSize, fontFamily = fontFamily),
        modifier = modifier.focusRequester(focusRequester),
    )
    // Focus is asked for once, when the field first composes, so typing can start without a click.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

/**
 * The text box being typed. Enter commits the text (Shift+Enter starts a new line), Escape drops
 * the draft; dragging the frame moves it and the corner grip resizes it (onBoundsChange). With no
 * draft nothing is shown.
 */
@Composable
fun SharedPdfInlineTextEditorOverlay(
    draft: SharedPdfTextDraft?,
    canvasSize: IntSize,
    onCommit: (String) -> Unit,
    onDismiss: () -> Unit,
    onBoundsChange: (PdfPageBounds) -> Unit,
    fontFamily: FontFamily,
) {
    if (draft == null) return
    // The typed text is keyed by draft.id: a new draft starts from its own text, while
    // recompositions of the same draft keep what has been typed.
    var text by remember(draft.id) { mutableStateOf(draft.text) }
    // The box grows with the text as it is typed.
    SharedPdfTextBoxEditorOverlay(
        draft.id, text, draft.style, draft.withText(text, canvasSize).bounds, canvasSize, { text = it }, onBoundsChange, fontFamily,
        Modifier.background(Color(0x22FFFFFF)).onPreviewKeyEvent { event ->
            when {
                // Only key-down events count, so a single press cannot commit twice.
                // onPreviewKeyEvent on the outer box sees keys before the inner text field does.
                // Returning true for Enter keeps the newline out of the text, while Shift+Enter
                // falls through to the field.
                event.type != KeyEventType.KeyDown -> false
                event.key == Key.Enter && !event.isShiftPressed -> { onCommit(text); true }
                // Escape is consumed as well, so it does not reach any handler further out after
                // the draft is dropped.
                event.key == Key.Escape -> { onDismiss(); true }
                else -> false
            }
        },
    )
}

/**
 * An existing text box, selected for editing: its text is edited in place, dragging the frame
 * moves it and dragging the corner grip resizes it.
 */
@Composable
fun SharedPdfTextBoxEditorOverlay(
    id: String,
    text: String,
    style: SharedPdfTextStyleConfig,
    bounds: PdfPageBounds,
    canvasSize: IntSize,
    onTextChange: (String) -> Unit,
    onBoundsChange: (PdfPageBounds) -> Unit,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    // Returning on an empty canvas also keeps the drag code below from dividing by a zero width or
    // height.
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return
    // The gesture coroutines below restart only when id or canvasSize changes. Reading bounds and
    // the callback through these updated states lets each drag delta build on the latest bounds
    // from the caller, not the bounds from when the gesture began.
    val latestBounds by rememberUpdatedState(bounds)
    val latestOnBoundsChange by rememberUpdatedState(onBoundsChange)
    // The order is position and size, then the border, then the caller's modifier (the draft's
    // background and keys), then a drag handler that covers the whole box, frame included.
    Box(
        Modifier
            .atPageBounds(bounds, canvasSize, LocalDensity.current.density)
            .border(2.dp, EditorOutline)
            .then(modifier)
            .pointerInput(id, canvasSize) {
                // The drag is consumed so handlers further out do not also act on it.
                detectDragGestures { change, drag ->
                    change.consume()
                    // Pixel deltas become fractions, e.g. 20 px on a 1000 px wide canvas is 0.02.
                    // The same delta is added to both left and right, and to top and bottom, so a
                    // move keeps the box's size.
                    val dx = drag.x / canvasSize.width
                    val dy = drag.y / canvasSize.height
                    val b = latestBounds
                    latestOnBoundsChange(b.copy(left = b.left + dx, top = b.top + dy, right = b.right + dx, bottom = b.bottom + dy))
                }
            },
    ) {
        // The text field is inset by the frame width, so the strip around the text is where a move
        // drag takes hold.
        PdfTextField(text, style, onTextChange, Modifier.align(Alignment.TopStart).padding(EditorFrame), fontFamily)
        // The grip's drag handler is nearer the pointer than the box's, so it sees the drag first
        // and consumes it, and a resize does not also move the box.
        Box(
            Modifier.align(Alignment.BottomEnd).size(12.dp).background(EditorOutline)
                .pointerInput(id, canvasSize) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        val b = latestBounds
                        // Only right and bottom move. They stay at least 0.02 and 0.01 of the page
                        // beyond left and top: with left 0.2 and right 0.3 on a 1000 px canvas, a
                        // 300 px drag to the left gives 0.0, which is raised to 0.22. atPageBounds
                        // still shows at least 48 by 24 dp.
                        latestOnBoundsChange(
                            b.copy(
                                right = (b.right + drag.x / canvasSize.width).coerceAtLeast(b.left + 0.02f),
                                bottom = (b.bottom + drag.y / canvasSize.height).coerceAtLeast(b.top + 0.01f),
                            ),
                        )
                    }
                },
        )
    }
}
