/*
 * Adds long-press word selection to a paginated page shown inline. It runs only for the current
 * page in text-selection mode with rich-text mode off. It asks the document for the word under the
 * press and logs every attempt. On a hit it replaces any drag-built selection with the word
 * selection and positions the selection menu.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class PdfReaderPageLongPressHandler(
    private val displayPageIsCurrent: Boolean,
    private val isTextSelectionMode: Boolean,
    private val pageIndex: Int,
    private val isRichTextMode: MutableState<Boolean>,
    private val document: DesktopPdfDocument,
    private val pageCanvasSize: MutableState<IntSize>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // All three conditions must hold; with text-selection mode off, for example, no long-press
        // detection is installed.
        if (displayPageIsCurrent && !isRichTextMode.value && isTextSelectionMode) {
            detectDesktopPdfTextSelectionLongPress(
                source = "paginated_inline_page",
                pageIndex = pageIndex,
            ) { point ->
                val selection = document.wordSelectionAt(
                    pageIndex = pageIndex,
                    position = point,
                    pageSize = pageCanvasSize.value,
                )
                // This is logged for hits and misses alike. Page numbers in logs are one-based, so
                // pageIndex 0 logs as page=1.
                logPdfChromeTap {
                    "long_press_selection source=paginated_inline_page page=${pageIndex + 1} selectionFound=${selection != null} x=${point.x.formatLogFloat()} y=${point.y.formatLogFloat()}"
                }
                // A miss changes nothing and leaves any existing selection and menu in place.
                if (selection != null) {
                    // Drag endpoints and the active handle are cleared first, so the new word
                    // selection is not combined with an earlier drag's indices or hits.
                    selectionStartIndex.value = null
                    selectionEndIndex.value = null
                    selectionStartHit.value = null
                    selectionEndHit.value = null
                    activeSelectionHandle.value = null
                    textSelection.value = selection
                    // The menu anchor comes from the new selection, the current canvas size and
                    // the press point.
                    selectionMenuOffset.value = menuAnchor(selection, pageCanvasSize.value, point)
                    logPdfSelection(
                        "long_press page=${pageIndex + 1} x=${point.x.formatLogFloat()} y=${point.y.formatLogFloat()} " +
                            "range=${selection.startIndex}..${selection.endIndex} chars=${selection.text.length} " +
                            "text=\"${selection.text.logPreview()}\"",
                    )
                }
            }
        }
    }
}
