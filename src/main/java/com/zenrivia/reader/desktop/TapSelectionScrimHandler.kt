/*
 * Installs a tap detector over the selection menu's scrim. A tap logs the page, then sets the menu
 * position, the text selection and both endpoint hits to null.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Tap scrim that dismisses the selection menu and clears the text selection.
internal class TapSelectionScrimHandler(
    private val pageIndex: Int,
    private val selectionMenuOffsetDelegate: MutableState<Offset?>,
    private val textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    private val selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps handling gestures until the pointer-input coroutine is cancelled, so
     * the handler runs once for each tap.
     */
    override suspend fun PointerInputScope.invoke() {
        // The log shows pageIndex + 1, so index 0 appears as page=1; the start and end index
        // states are left as they are.
        detectTapGestures(
            onTap = { _ ->
                logPdfChromeTap {
                    "selection_menu_scrim_tap source=paginated_inline_page " +
                        "page=${pageIndex + 1} consumedByScrim=true"
                }
                selectionMenuOffsetDelegate.value = null
                textSelectionDelegate.value = null
                selectionStartHitDelegate.value = null
                selectionEndHitDelegate.value = null
            },
        )
    }
}
