/*
 * Wraps a tap detector in a reusable pointer-input handler. Each tap first logs a chrome event,
 * then passes all seven caller-owned MutableState holders to clearSelection. Any composable
 * reading those holders sees the reset.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Clears the current text selection when the scrim behind the selection menu is tapped.
 */
internal class PageTapScrimHandler(
    private val pageIndex: Int,
    private val selectionStartIndex: androidx.compose.runtime.MutableState<Int?>,
    private val selectionEndIndex: androidx.compose.runtime.MutableState<Int?>,
    private val selectionStartHit: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: androidx.compose.runtime.MutableState<DesktopPdfCharHit?>,
    private val textSelection: androidx.compose.runtime.MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: androidx.compose.runtime.MutableState<Offset?>,
    private val activeSelectionHandle: androidx.compose.runtime.MutableState<DesktopPdfSelectionHandle?>
) : PointerInputEventHandler {
    /**
     * This suspends for as long as the pointer input modifier keeps the handler, because
     * detectTapGestures loops until it is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is supplied, so there is no double-tap wait before a tap fires. The log
        // reports pages one-based: pageIndex 0 is logged as page=1.
        detectTapGestures(
            onTap = {
                logPdfChromeTap {
                    "selection_menu_scrim_tap source=vertical_page page=${pageIndex + 1} consumedByScrim=true"
                }
                clearSelection(
                    selectionStartIndex = selectionStartIndex,
                    selectionEndIndex = selectionEndIndex,
                    selectionStartHit = selectionStartHit,
                    selectionEndHit = selectionEndHit,
                    textSelection = textSelection,
                    selectionMenuOffset = selectionMenuOffset,
                    activeSelectionHandle = activeSelectionHandle
                )
            }
        )
    }
}
