/*
 * Checks that Compose key events and AWT key events both map to the same PDF viewer commands
 * through the same-named extension. Only presses count, and Ctrl chords drive search and zoom. A
 * right-to-left flag swaps only the arrow keys, and while editing text plain keys are left alone
 * but chords still work. When the first flag is true, Escape maps to leaving fullscreen.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import java.awt.event.KeyEvent as AwtKeyEvent
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DesktopPdfKeyCommandsTest {
    private val source = JPanel()

    /**
     * A key press from a dummy Swing source, with Ctrl held only when asked and no typed
     * character.
     */
    private fun awt(code: Int, ctrl: Boolean = false, id: Int = AwtKeyEvent.KEY_PRESSED) = AwtKeyEvent(
        source, id, 0L, if (ctrl) AwtKeyEvent.CTRL_DOWN_MASK else 0, code, AwtKeyEvent.CHAR_UNDEFINED,
    )

    /**
     * The Compose key-event constructor used here is internal, hence the opt-in.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun compose(key: Key, ctrl: Boolean = false, type: KeyEventType = KeyEventType.KeyDown) =
        KeyEvent(key = key, type = type, isCtrlPressed = ctrl)

    @Test
    fun keysMapToViewerCommandsInBothForms() {
        assertEquals(DesktopPdfKeyCommand.NEXT_PAGE, compose(Key.PageDown).desktopPdfKeyCommandOrNull(false, false))
        assertEquals(DesktopPdfKeyCommand.ZOOM_IN, compose(Key.Equals, ctrl = true).desktopPdfKeyCommandOrNull(false, false))
        // A key release of PageDown gives no command; only key-down maps.
        assertNull(compose(Key.PageDown, type = KeyEventType.KeyUp).desktopPdfKeyCommandOrNull(false, false))
        assertEquals(DesktopPdfKeyCommand.SEARCH, awt(AwtKeyEvent.VK_F, ctrl = true).desktopPdfKeyCommandOrNull(false, false))
        // The numpad minus key with Ctrl also zooms out.
        assertEquals(DesktopPdfKeyCommand.ZOOM_OUT, awt(AwtKeyEvent.VK_SUBTRACT, ctrl = true).desktopPdfKeyCommandOrNull(false, false))
        // F without Ctrl is not search.
        assertNull(awt(AwtKeyEvent.VK_F).desktopPdfKeyCommandOrNull(false, false))
        assertNull(awt(AwtKeyEvent.VK_RIGHT, id = AwtKeyEvent.KEY_RELEASED).desktopPdfKeyCommandOrNull(false, false))
    }

    @Test
    fun rightToLeftSwapsOnlyTheArrows() {
        // Right-to-left makes the right arrow go back a page and the left arrow forward, while
        // PageDown still moves forward.
        assertEquals(DesktopPdfKeyCommand.PREVIOUS_PAGE, compose(Key.DirectionRight).desktopPdfKeyCommandOrNull(false, false, true))
        assertEquals(DesktopPdfKeyCommand.NEXT_PAGE, awt(AwtKeyEvent.VK_LEFT).desktopPdfKeyCommandOrNull(false, false, true))
        assertEquals(DesktopPdfKeyCommand.NEXT_PAGE, awt(AwtKeyEvent.VK_PAGE_DOWN).desktopPdfKeyCommandOrNull(false, false, true))
    }

    @Test
    fun editingKeepsPlainKeysButEscapeStillLeavesFullscreen() {
        // While text is being edited, Home goes to the text field and not to the viewer.
        assertNull(compose(Key.MoveHome).desktopPdfKeyCommandOrNull(false, editingText = true))
        // Ctrl+Plus still zooms while editing.
        assertEquals(DesktopPdfKeyCommand.ZOOM_IN, awt(AwtKeyEvent.VK_PLUS, ctrl = true).desktopPdfKeyCommandOrNull(false, editingText = true))
        assertEquals(DesktopPdfKeyCommand.EXIT_FULLSCREEN, compose(Key.Escape).desktopPdfKeyCommandOrNull(true, editingText = true))
        // With the first flag false, Escape maps to nothing.
        assertNull(awt(AwtKeyEvent.VK_ESCAPE).desktopPdfKeyCommandOrNull(false, false))
    }
}
