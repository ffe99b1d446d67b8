/*
 * Bundles seven selection-related states into a function object whose invocation hands all of them
 * to clearSelection, so callers can pass a plain no-argument callback that resets text selection.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Because it implements () -> Unit, an instance can be passed wherever a lambda is expected while
 * holding references to the same caller-owned states.
 */
internal class DesktopVerticalPdfPageClearSelection(
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
) : () -> Unit {
    override fun invoke() {
        clearSelection(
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
