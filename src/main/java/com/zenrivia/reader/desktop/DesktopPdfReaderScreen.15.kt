package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextLog
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import kotlinx.coroutines.CoroutineScope

/**
 * Pan mode is the inert baseline: any active editor is committed and all
 * interaction state is cleared before the mode changes.
 */
private fun selectPdfPanMode(
    isRichTextMode: MutableState<Boolean>,
    pdfState: MutableState<SharedPdfReaderState>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument?,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) {
    // Logged before any state changes, so richMode and page show the values in effect when pan was
    // chosen.
    SharedPdfRichTextLog.d(
        "desktop.tool.select tool=${PdfInkTool.NONE} richMode=${isRichTextModeActive(isRichTextMode)} " +
            "page=${currentPdfState(pdfState).pageIndex}",
    )
    // Rich-text mode is left first, before the draft commit and the tool change, so nothing later
    // in this sequence runs with it still on.
    deactivateRichTextMode(richTextController, pdfScope, isRichTextMode, pdfState)
    // The open text draft is committed rather than discarded, so switching to pan keeps typed
    // text.
    commitActiveTextDraft(
        activeTextDraft = activeTextDraft,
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
    // Stroke, eraser and selection state are reset before any action is dispatched, so the
    // following dispatches never see leftover interaction from the previous tool.
    clearPdfInteractionState(
        activeStroke,
        eraserPosition,
        selectionStartIndex,
        selectionEndIndex,
        selectionStartHit,
        selectionEndHit,
        textSelection,
        selectionMenuOffset,
        activeSelectionHandle,
    )
    // Turned off only when currently on, so an already-off mode gets no redundant action.
    if (currentPdfState(pdfState).isTextSelectionMode) {
        dispatchPdf(
            zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
            selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
            textSelection, selectionMenuOffset, activeSelectionHandle,
            SharedPdfReaderAction.TextSelectionModeChanged(false),
        )
    }
    // Dispatched last, after every other mode has been left and all state cleared, so the tool
    // change to NONE lands on a settled state.
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.ToolSelected(PdfInkTool.NONE),
    )
}

/**
 * Flips text selection mode relative to the caller's isTextSelectionMode, not a value read from
 * pdfState. Entering it closes rich-text mode and commits any draft first; leaving it clears
 * interaction state afterwards.
 */
private fun togglePdfTextSelectionMode(
    isTextSelectionMode: Boolean,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    isRichTextMode: MutableState<Boolean>,
    pdfState: MutableState<SharedPdfReaderState>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument?,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) {
    val nextIsTextSelectionMode = !isTextSelectionMode
    // Only entering closes the editor and commits the draft; leaving skips this and leaves
    // rich-text mode as it is.
    if (nextIsTextSelectionMode) {
        deactivateRichTextMode(richTextController, pdfScope, isRichTextMode, pdfState)
        commitActiveTextDraft(
            activeTextDraft = activeTextDraft,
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
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.TextSelectionModeChanged(nextIsTextSelectionMode),
    )
    // Cleared after the dispatch and only on leaving, so selection indices, hits, handle and menu
    // offset are dropped once the mode is off; when entering they are kept.
    if (!nextIsTextSelectionMode) {
        clearPdfInteractionState(
            activeStroke,
            eraserPosition,
            selectionStartIndex,
            selectionEndIndex,
            selectionStartHit,
            selectionEndHit,
            textSelection,
            selectionMenuOffset,
            activeSelectionHandle,
        )
    }
}

/**
 * Forwards the picked color unchanged as a ColorSelected action; no mode or tool is switched here.
 */
private fun onMarkupDockColorSelected(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument?,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    color: Int,
) {
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.ColorSelected(color),
    )
}

private fun onMarkupDockStrokeWidthChanged(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument?,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    width: Float,
) {
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.StrokeWidthChanged(width),
    )
}

/**
 * Clears annotations on the caller's pageIndex, which need not be the current page in pdfState.
 */
private fun onMarkupDockClearPage(
    pageIndex: Int,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument?,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) {
    dispatchPdf(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle,
        SharedPdfReaderAction.ClearPageAnnotations(pageIndex),
    )
}

/**
 * Updates only the local snap flag; unlike the other dock handlers, no reader action is
 * dispatched.
 */
private fun onMarkupDockHighlighterSnapChanged(
    isHighlighterSnapEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    setHighlighterSnapEnabled(isHighlighterSnapEnabled, enabled)
}

private fun onMarkupDockHighlighterPaletteChanged(
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    colors: List<Int>,
) {
    // The palette is sanitized before the callback, so the callback never receives the raw colors
    // list.
    onPdfHighlighterPaletteChange(SharedPdfHighlighterPalette(colors).sanitized())
}

/**
 * The pen palette goes through the reader as a PenPaletteChanged action, while the highlighter
 * palette is handed to a callback instead.
 */
private fun onMarkupDockPenPaletteChanged(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument?,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    colors: List<Int>,
) {
    dispatchPdf(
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
        SharedPdfReaderAction.PenPaletteChanged(colors),
    )
}
