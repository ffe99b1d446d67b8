/*
 * Holds the actions behind the highlight sheet, plus the panels for a tapped highlight and for a
 * comment embedded in the PDF. The actions pass the reader's selection, stroke and eraser state on
 * to shared helpers. Done saves the highlight through updateAnnotation and then closes the sheet,
 * look-up opens an external search and then closes it, and the palette action builds the next
 * palette and hands it to updatePdfHighlighterPalette. The two composables hold no state; every
 * choice goes back through their callbacks, so the caller decides what changes.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.ReaderExternalLookupAction
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState

// The highlight sheet's and the embedded-comment panel's actions and views, and the inspector's
// read-aloud request.

/** The sheet's "done": the highlight as the sheet shows it is kept, and the sheet closes. */
internal fun updateSelectedTextHighlight(
    selectedTextHighlight: SharedPdfAnnotation,
    zoomSpec: PdfZoomSpec,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfState: MutableState<SharedPdfReaderState>,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfReaderFocusRestoreRequest: MutableIntState,
) {
    // The annotation is saved before the sheet is dismissed, so updateAnnotation sees the
    // selection, stroke and eraser states as they stood while the sheet was open, before
    // dismissSelectedTextHighlightSheet gets the same states.
    updateAnnotation(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, selectedTextHighlight,
    )
    // Only this closing step receives the focus restore counter; the save above does not.
    dismissSelectedTextHighlightSheet(
        zoomSpec, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
        selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfState, pdfReaderFocusRestoreRequest,
    )
}

/** The sheet's palette action: the highlight's colour joins the highlighter palette. */
internal fun pdfHighlighterPaletteAction(
    color: Int,
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) {
    // The next palette is the current colours with this colour appended at the end; the selected
    // tool and colour are passed on unchanged for the helper to use.
    updatePdfHighlighterPalette(
        pdfHighlighterPalette, onPdfHighlighterPaletteChange, selectedTool, selectedColor, zoomSpec, document,
        documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
        nextPalette = SharedPdfHighlighterPalette(pdfHighlighterPalette.colors + color),
    )
}

/** The sheet's look-up: the highlighted text is searched on the web, and the sheet closes. */
internal fun lookUpSelectedTextHighlight(
    selectedTextHighlight: SharedPdfAnnotation,
    featurePolicy: SharedFeaturePolicy,
    zoomSpec: PdfZoomSpec,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfReaderFocusRestoreRequest: MutableIntState,
) {
    // The search uses the highlight's stored text, not a fresh read of the page, and the feature
    // policy goes along for the lookup helper to consult.
    openPdfExternalLookup(featurePolicy, ReaderExternalLookupAction.SEARCH, selectedTextHighlight.text)
    dismissSelectedTextHighlightSheet(
        zoomSpec, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
        selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfState, pdfReaderFocusRestoreRequest,
    )
}

/** A comment embedded in the PDF as one text: its author, then its contents. */
internal fun threadText(annotation: SharedPdfEmbeddedAnnotation): String =
    if (annotation.author.isBlank()) annotation.contents else "${annotation.author}: ${annotation.contents}"

/** The sheet of a tapped highlight: its text, its colour (one swatch per palette colour) and its actions. */
@Composable
internal fun DesktopPdfAnnotationEditor(
    annotation: SharedPdfAnnotation,
    onAnnotationChange: (SharedPdfAnnotation) -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    showLookUp: Boolean,
    highlighterColors: List<Int>,
    onHighlighterAction: (Int) -> Unit,
    onLookUp: () -> Unit,
    onDelete: () -> Unit,
) {
    Surface(tonalElevation = 6.dp, shape = MaterialTheme.shapes.medium) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A long highlighted passage is cut at six lines, so the sheet keeps a bounded height.
            Text(annotation.text, style = MaterialTheme.typography.bodyMedium, maxLines = 6)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One round swatch per palette colour. Alpha is forced to 1 so that a translucent
                // highlight colour still shows as a solid circle, while the copy sent to
                // onAnnotationChange keeps the colour's full ARGB value, its own alpha included.
                highlighterColors.forEach { color ->
                    Box(
                        Modifier.size(28.dp).background(Color(color).copy(alpha = 1f), CircleShape)
                            .clickable { onAnnotationChange(annotation.copy(colorArgb = color)) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onCopy) { Text("Copy") }
                // Sends the annotation's current colorArgb, the value pdfHighlighterPaletteAction
                // takes as its color.
                TextButton(onClick = { onHighlighterAction(annotation.colorArgb) }) { Text("Add colour to palette") }
                // Look up shows only when showLookUp is true; every other button is always shown.
                if (showLookUp) TextButton(onClick = onLookUp) { Text("Look up") }
                TextButton(onClick = onDelete) { Text("Delete", color = MaterialTheme.colorScheme.error) }
                TextButton(onClick = onDismiss) { Text("Close") }
                TextButton(onClick = onDone) { Text("Done") }
            }
        }
    }
}

/** The panel of a comment embedded in the PDF: its kind, its thread, copy and close. */
@Composable
internal fun DesktopPdfEmbeddedAnnotationPanel(
    annotation: SharedPdfEmbeddedAnnotation,
    onCopy: () -> Unit,
    onDismiss: () -> Unit,
) {
    Surface(tonalElevation = 6.dp, shape = MaterialTheme.shapes.medium) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The annotation's subtype string labels the panel as it is.
            Text(annotation.subtype, style = MaterialTheme.typography.labelMedium)
            // A blank author drops the prefix: author "" with contents "Note" shows "Note", while
            // author "Reviewer" gives "Reviewer: Note".
            Text(threadText(annotation), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onCopy) { Text("Copy") }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        }
    }
}
