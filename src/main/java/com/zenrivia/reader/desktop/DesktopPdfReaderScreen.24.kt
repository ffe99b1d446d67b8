package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation

// Callbacks of the PDF reader screen that pass text draft, annotation and selection
// changes on to the shared state and the document.

private fun onActiveTextDraftChanged(
    pageCanvasSize: MutableState<IntSize>,
    activeTextDraft: MutableState<ActiveTextDraftState?>,
    textStyleConfig: MutableState<DesktopPdfTextStyleConfig>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<DesktopPdfDocumentState?>,
    activeStroke: MutableState<ActiveStrokeState?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<DesktopPdfSelectionIndex?>,
    selectionEndIndex: MutableState<DesktopPdfSelectionIndex?>,
    selectionStartHit: MutableState<DesktopPdfTextHit?>,
    selectionEndHit: MutableState<DesktopPdfTextHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<SelectionHandle?>,
    text: String,
) {
    // The canvas size is read at call time and passed as a plain value. The draft update uses the
    // size current when the text changes, not a later one.
    updateActiveTextDraft(
        activeTextDraft = activeTextDraft,
        textStyleConfig = textStyleConfig,
        zoomSpec = zoomSpec,
        document = document,
        documentHandleId = documentHandleId,
        pdfState = pdfState,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        text = text,
        pageSize = pageCanvasSize.value,
    )
}

/**
 * Applies edited text to an existing annotation. All changes go through updateAnnotation with the
 * same shared state as a bounds change.
 */
private fun onAnnotationTextChanged(
    annotation: SharedPdfAnnotation,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<DesktopPdfDocumentState?>,
    activeStroke: MutableState<ActiveStrokeState?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<DesktopPdfSelectionIndex?>,
    selectionEndIndex: MutableState<DesktopPdfSelectionIndex?>,
    selectionStartHit: MutableState<DesktopPdfTextHit?>,
    selectionEndHit: MutableState<DesktopPdfTextHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<SelectionHandle?>,
    text: String,
) {
    // Only the text is replaced. The caller's annotation object stays unchanged, and its copy
    // keeps all other fields, including the bounds.
    updateAnnotation(
        zoomSpec = zoomSpec,
        document = document,
        documentHandleId = documentHandleId,
        pdfState = pdfState,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        annotation = annotation.copy(text = text),
    )
}

/**
 * Applies new page bounds to an existing annotation, as when it is moved or resized.
 */
private fun onAnnotationBoundsChanged(
    annotation: SharedPdfAnnotation,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<DesktopPdfDocumentState?>,
    activeStroke: MutableState<ActiveStrokeState?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<DesktopPdfSelectionIndex?>,
    selectionEndIndex: MutableState<DesktopPdfSelectionIndex?>,
    selectionStartHit: MutableState<DesktopPdfTextHit?>,
    selectionEndHit: MutableState<DesktopPdfTextHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<SelectionHandle?>,
    nextBounds: PdfPageBounds,
) {
    // Only the bounds are replaced. The copy keeps the annotation's text and other fields, so a
    // move or resize does not touch its content.
    updateAnnotation(
        zoomSpec = zoomSpec,
        document = document,
        documentHandleId = documentHandleId,
        pdfState = pdfState,
        activeStroke = activeStroke,
        eraserPosition = eraserPosition,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        textSelection = textSelection,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
        annotation = annotation.copy(bounds = nextBounds),
    )
}

/**
 * Highlights the current text selection with the picked ARGB color, then clears the selection.
 */
private fun onHighlightColorPicked(
    textSelection: MutableState<DesktopPdfTextSelection?>,
    pageIndex: Int,
    pageCanvasSize: MutableState<IntSize>,
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<DesktopPdfDocumentState?>,
    activeStroke: MutableState<ActiveStrokeState?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<DesktopPdfSelectionIndex?>,
    selectionEndIndex: MutableState<DesktopPdfSelectionIndex?>,
    selectionStartHit: MutableState<DesktopPdfTextHit?>,
    selectionEndHit: MutableState<DesktopPdfTextHit?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<SelectionHandle?>,
    colorArgb: Int,
) {
    // Nothing is highlighted when no text is selected. The selection is read here, before it is
    // cleared below, because clearing first would always leave it null.
    textSelection.value?.let { selection ->
        highlightSelection(
            selection = selection,
            pageIndex = pageIndex,
            pageSize = pageCanvasSize.value,
            document = document,
            zoomSpec = zoomSpec,
            pdfState = pdfState,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            colorArgb = colorArgb,
        )
    }
    // Runs whether or not a highlight was made, so picking a color always ends with the selection
    // state reset, even with no selection.
    clearSelection(
        textSelection = textSelection,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
        selectionStartHit = selectionStartHit,
        selectionEndHit = selectionEndHit,
        selectionMenuOffset = selectionMenuOffset,
        activeSelectionHandle = activeSelectionHandle,
    )
}
