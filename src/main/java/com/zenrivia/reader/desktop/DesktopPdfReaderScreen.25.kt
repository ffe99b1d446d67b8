package com.zenrivia.reader.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import com.zenrivia.reader.shared.ReaderAiResultState
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette

/**
 * Bottom-sheet content for the selected text highlight. It wires the editor's edit, done, dismiss,
 * copy, color and look-up actions to the shared PDF selection and ink state.
 */
@Composable
private fun TextHighlightSheetContent(
    selectedTextHighlight: SharedPdfAnnotation,
    pdfState: MutableState<DesktopPdfState?>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPoint>>,
    eraserPosition: MutableState<PdfPoint?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfTextHit?>,
    selectionEndHit: MutableState<DesktopPdfTextHit?>,
    textSelection: MutableState<PdfTextSelection?>,
    selectionMenuOffset: MutableState<IntOffset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    pdfReaderFocusRestoreRequest: MutableIntState,
    clipboardManager: ClipboardManager,
    featurePolicy: SharedFeaturePolicy,
    pdfHighlighterColors: List<PdfHighlighterColor>,
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    selectedColor: Int,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    selectedTool: PdfInkTool,
) {
    // Rebuilt only when one of these keys changes, so the editor receives the same callback
    // instance across recompositions otherwise. Adding a new captured value without adding it as a
    // key would leave the callback using the old one.
    val onSelectedTextHighlightChange = remember(
        zoomSpec,
        document,
        documentHandleId,
        pdfState,
        activeStroke,
        eraserPosition,
        selectionStartIndex,
        selectionEndIndex,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
    ) {
        { updatedAnnotation: SharedPdfAnnotation ->
            updateAnnotation(
                annotation = updatedAnnotation,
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
            )
        }
    }
    // Not remembered, so a new lambda is created on every recomposition and always captures the
    // selectedTextHighlight passed to this call.
    val onUpdateSelectedTextHighlight = {
        updateSelectedTextHighlight(
            selectedTextHighlight = selectedTextHighlight,
            zoomSpec = zoomSpec,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            pdfState = pdfState,
            document = document,
            documentHandleId = documentHandleId,
            pdfReaderFocusRestoreRequest = pdfReaderFocusRestoreRequest,
        )
    }
    // Unlike the change callback, dismissal does not depend on the highlight, document or handle
    // id. It also carries pdfReaderFocusRestoreRequest, which the change callback does not pass.
    val onDismiss = remember(
        zoomSpec,
        activeStroke,
        eraserPosition,
        selectionStartIndex,
        selectionEndIndex,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
        pdfState,
        pdfReaderFocusRestoreRequest,
    ) {
        {
            dismissSelectedTextHighlightSheet(
                zoomSpec = zoomSpec,
                activeStroke = activeStroke,
                eraserPosition = eraserPosition,
                selectionStartIndex = selectionStartIndex,
                selectionEndIndex = selectionEndIndex,
                selectionStartHit = selectionStartHit,
                selectionEndHit = selectionEndHit,
                textSelection = textSelection,
                selectionMenuOffset = selectionMenuOffset,
                activeSelectionHandle = activeSelectionHandle,
                pdfState = pdfState,
                pdfReaderFocusRestoreRequest = pdfReaderFocusRestoreRequest,
            )
        }
    }
    // The text goes to the clipboard before the sheet is dismissed, and the dismissal uses the
    // same reset arguments as onDismiss.
    val onCopy = {
        clipboardManager.setText(AnnotatedString(selectedTextHighlight.text))
        dismissSelectedTextHighlightSheet(
            zoomSpec = zoomSpec,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            pdfState = pdfState,
            pdfReaderFocusRestoreRequest = pdfReaderFocusRestoreRequest,
        )
    }
    // This flag only decides whether the look-up action is shown; onLookUp is built either way.
    val externalLookup = featurePolicy.externalLookup
    val list = pdfHighlighterColors
    // The keys include the palette, selected color, tool and change callback along with the
    // selection state, so a palette edit or tool switch yields a new action. Without them a color
    // tap would act on the palette as it was when first remembered.
    val onPdfHighlighterPaletteAction = remember(
        pdfHighlighterPalette,
        selectedColor,
        onPdfHighlighterPaletteChange,
        selectedTool,
        pdfState,
        zoomSpec,
        document,
        documentHandleId,
        activeStroke,
        eraserPosition,
        selectionStartIndex,
        selectionEndIndex,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
    ) {
        { color: PdfHighlighterColor ->
            pdfHighlighterPaletteAction(
                color = color,
                pdfHighlighterPalette = pdfHighlighterPalette,
                onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
                selectedTool = selectedTool,
                selectedColor = selectedColor,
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
            )
        }
    }
    // Also not remembered, so it reads the current highlight and featurePolicy each time this
    // function runs.
    val onLookUp = {
        lookUpSelectedTextHighlight(
            selectedTextHighlight = selectedTextHighlight,
            featurePolicy = featurePolicy,
            zoomSpec = zoomSpec,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            pdfState = pdfState,
            pdfReaderFocusRestoreRequest = pdfReaderFocusRestoreRequest,
        )
    }
    DesktopPdfAnnotationEditor(
        annotation = selectedTextHighlight,
        onAnnotationChange = onSelectedTextHighlightChange,
        onDone = onUpdateSelectedTextHighlight,
        onDismiss = onDismiss,
        onCopy = onCopy,
        showLookUp = externalLookup,
        highlighterColors = list,
        onHighlighterAction = onPdfHighlighterPaletteAction,
        onLookUp = onLookUp,
    )
}

/**
 * Panel for an annotation embedded in the PDF file. It offers only copy and dismiss.
 */
@Composable
private fun EmbeddedAnnotationPanelContent(
    selectedEmbeddedAnnotation: SharedPdfEmbeddedAnnotation,
    clipboardManager: ClipboardManager,
    selectedEmbeddedAnnotationId: MutableState<String?>,
) {
    // Copies the string built by threadText, not a single field of the annotation.
    val onCopy = {
        clipboardManager.setText(AnnotatedString(threadText(selectedEmbeddedAnnotation)))
    }
    // Clearing the selected id is the whole dismissal here. There is no focus-restore request,
    // unlike the highlight sheet.
    val onDismiss = {
        selectedEmbeddedAnnotationId.value = null
    }
    DesktopPdfEmbeddedAnnotationPanel(
        annotation = selectedEmbeddedAnnotation,
        onCopy = onCopy,
        onDismiss = onDismiss,
    )
}

// Marks the current AI request as dismissed and clears the shown AI result.
private fun resetPdfAiResult(
    pdfAiResultRequestId: MutableState<Long>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
) {
    // Copies the current request id into the dismissed slot. The two ids then compare equal until
    // pdfAiResultRequestId changes.
    dismissedPdfAiResultRequestId.value = pdfAiResultRequestId.value
    // copy keeps every other extras field and resets only aiResultState to its default.
    pdfExtrasState.value = pdfExtrasState.value.copy(
        aiResultState = ReaderAiResultState(),
    )
}
