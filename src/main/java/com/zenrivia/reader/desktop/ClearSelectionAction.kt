/*
 * Bundles the seven text-selection state holders into a () -> Unit, so a single object can be
 * passed wherever a callback is expected; invoking it forwards them to clearSelection.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class ClearSelectionAction(
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by position, so their order must match clearSelection's parameter
        // list.
        clearSelection(
            textSelection,
            selectionStartIndex,
            selectionEndIndex,
            selectionStartHit,
            selectionEndHit,
            selectionMenuOffset,
            activeSelectionHandle
        )
    }
}
