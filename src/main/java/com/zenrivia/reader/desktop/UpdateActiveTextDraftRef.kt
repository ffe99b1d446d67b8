/*
 * Bundles the active draft, text style, document, handle id, zoom spec and selection-related state
 * holders into a function of text and viewport size. Each call forwards them to
 * updateActiveTextDraft. The captured set equals StartActiveTextDraftRef's, so both can be built
 * from the same holders, but the order of the forwarded arguments differs.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig

/**
 * The document, handle id and zoom spec stay fixed for the object's lifetime. Every MutableState
 * lets the callee read and change live values on each call.
 */
internal class UpdateActiveTextDraftRef(
    private val activeTextDraft: MutableState<SharedPdfTextDraft?>,
    private val textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    private val zoomSpec: PdfZoomSpec,
    private val document: DesktopPdfDocument,
    private val documentHandleId: Long,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val activeStroke: MutableState<List<PdfPagePoint>>,
    private val eraserPosition: MutableState<Offset?>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) : (String, IntSize) -> Unit {
    /**
     * textStyleConfig sits second here, right after activeTextDraft, to match this callee, and the
     * text and viewport size come last. Reordering the same-typed index or hit holders would
     * compile yet mix up start and end state.
     */
    override fun invoke(text: String, viewportSize: IntSize) = updateActiveTextDraft(
        activeTextDraft, textStyleConfig, zoomSpec, document, documentHandleId, pdfState, activeStroke,
        eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle, text, viewportSize
    )
}
