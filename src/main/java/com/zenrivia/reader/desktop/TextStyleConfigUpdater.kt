/*
 * Binds the inputs of updateTextStyleConfig into a (SharedPdfTextStyleConfig) -> Unit object, so
 * the caller supplies only the new style. The current style, the active text draft, the page
 * canvas size and the selection and stroke state travel as MutableState holders. The callee
 * therefore works on their values at call time, and its writes are visible to everything holding
 * the same holders.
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
 * Only zoomSpec, document and documentHandleId are fixed values here. If any of them changes, a
 * new instance has to be built, while the thirteen holders stay live.
 */
internal class TextStyleConfigUpdater(
    private val textStyleConfigDelegate: MutableState<SharedPdfTextStyleConfig>,
    private val activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
    private val pdfStateDelegate: MutableState<SharedPdfReaderState>,
    private val pageCanvasSizeDelegate: MutableState<IntSize>,
    private val zoomSpec: PdfZoomSpec,
    private val document: DesktopPdfDocument,
    private val documentHandleId: Long,
    private val activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    private val eraserPositionDelegate: MutableState<Offset?>,
    private val selectionStartIndexDelegate: MutableState<Int?>,
    private val selectionEndIndexDelegate: MutableState<Int?>,
    private val selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffsetDelegate: MutableState<Offset?>,
    private val activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>
) : (SharedPdfTextStyleConfig) -> Unit {
    override fun invoke(config: SharedPdfTextStyleConfig) {
        // The argument is renamed to style on the way through. The current config travels only
        // inside textStyleConfigDelegate, not as a separate value.
        updateTextStyleConfig(textStyleConfig = textStyleConfigDelegate,
            activeTextDraft = activeTextDraftDelegate,
            pdfState = pdfStateDelegate,
            pageCanvasSize = pageCanvasSizeDelegate,
            zoomSpec = zoomSpec,
            document = document,
            documentHandleId = documentHandleId,
            activeStroke = activeStrokeDelegate,
            eraserPosition = eraserPositionDelegate,
            selectionStartIndex = selectionStartIndexDelegate,
            selectionEndIndex = selectionEndIndexDelegate,
            selectionStartHit = selectionStartHitDelegate,
            selectionEndHit = selectionEndHitDelegate,
            textSelection = textSelectionDelegate,
            selectionMenuOffset = selectionMenuOffsetDelegate,
            activeSelectionHandle = activeSelectionHandleDelegate,
            style = config)
    }
}
