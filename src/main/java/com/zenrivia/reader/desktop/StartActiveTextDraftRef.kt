/*
 * Binds a document, its handle id, a zoom spec, the active draft, the text style and the
 * selection-related Compose state holders into a function of page index, screen position and
 * viewport size. Each call forwards all of these to startActiveTextDraft. Because holders rather
 * than snapshots are captured, every call sees current state. Any writes made by the callee land
 * in the shared holders.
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
 * The holders are shared references, not copies. A change the callee makes through one of them is
 * visible to anything else holding the same MutableState.
 */
internal class StartActiveTextDraftRef(
    private val activeTextDraft: MutableState<SharedPdfTextDraft?>,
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
    private val textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
) : (Int, Offset, IntSize) -> Unit {
    /**
     * Here textStyleConfig is passed after activeSelectionHandle, while UpdateActiveTextDraftRef
     * passes it second. Keep each call aligned with its own callee, since same-typed neighbours
     * would swap without a compile error.
     */
    override fun invoke(pageIndex: Int, screenPosition: Offset, viewportSize: IntSize) =
        startActiveTextDraft(
            activeTextDraft, zoomSpec, document, documentHandleId, pdfState, activeStroke,
            eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
            textSelection, selectionMenuOffset, activeSelectionHandle, textStyleConfig,
            pageIndex, screenPosition, viewportSize
        )
}
