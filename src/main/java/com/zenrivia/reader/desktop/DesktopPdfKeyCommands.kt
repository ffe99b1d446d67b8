/*
 * Translates keyboard events into viewer commands, with one overload for Compose events and one
 * for AWT events that run the same checks in the same order. Only key-down or key-pressed events
 * count, Escape in fullscreen is handled first, text editing blocks keys pressed without Ctrl, and
 * then a key table picks a command or null. Callers pass the current fullscreen, editing and
 * pagination-direction state on every call.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** The viewer commands that keys map to. */
enum class DesktopPdfKeyCommand {
    PREVIOUS_PAGE,
    NEXT_PAGE,
    SCROLL_UP,
    SCROLL_DOWN,
    FIRST_PAGE,
    LAST_PAGE,
    SEARCH,
    ZOOM_IN,
    ZOOM_OUT,
    EXIT_FULLSCREEN,
}

/**
 * Returns null for key-up events, for unmapped keys and, while text is being edited, for any key
 * pressed without Ctrl; right-to-left pagination swaps only the Left and Right arrows.
 */
internal fun KeyEvent.desktopPdfKeyCommandOrNull(
    fullscreen: Boolean,
    editingText: Boolean,
    rightToLeftPagination: Boolean = false
): DesktopPdfKeyCommand? {
    if (type != KeyEventType.KeyDown) return null
    // Checked before the editing guard so Escape leaves fullscreen even while a text field has
    // focus.
    if (fullscreen && key == Key.Escape) return DesktopPdfKeyCommand.EXIT_FULLSCREEN
    if (editingText && !isCtrlPressed) return null

    // Arrow and paging keys need no modifier, and with editingText true they still map while Ctrl
    // is held, so Ctrl+PageDown gives NEXT_PAGE.
    return when {
        key == Key.DirectionLeft -> {
            if (rightToLeftPagination) DesktopPdfKeyCommand.NEXT_PAGE else DesktopPdfKeyCommand.PREVIOUS_PAGE
        }
        key == Key.DirectionRight -> {
            if (rightToLeftPagination) DesktopPdfKeyCommand.PREVIOUS_PAGE else DesktopPdfKeyCommand.NEXT_PAGE
        }
        key == Key.DirectionUp -> DesktopPdfKeyCommand.SCROLL_UP
        key == Key.DirectionDown -> DesktopPdfKeyCommand.SCROLL_DOWN
        // PageUp and PageDown keep their direction whatever rightToLeftPagination is.
        key == Key.PageUp -> DesktopPdfKeyCommand.PREVIOUS_PAGE
        key == Key.PageDown -> DesktopPdfKeyCommand.NEXT_PAGE
        key == Key.MoveHome -> DesktopPdfKeyCommand.FIRST_PAGE
        key == Key.MoveEnd -> DesktopPdfKeyCommand.LAST_PAGE
        isCtrlPressed && key == Key.F -> DesktopPdfKeyCommand.SEARCH
        isCtrlPressed && key == Key.Equals -> DesktopPdfKeyCommand.ZOOM_IN
        isCtrlPressed && key == Key.Minus -> DesktopPdfKeyCommand.ZOOM_OUT
        else -> null
    }
}

/**
 * Follows the Compose overload for AWT events, and also accepts VK_PLUS and numpad VK_ADD for zoom
 * in and numpad VK_SUBTRACT for zoom out.
 */
internal fun java.awt.event.KeyEvent.desktopPdfKeyCommandOrNull(
    fullscreen: Boolean,
    editingText: Boolean,
    rightToLeftPagination: Boolean = false
): DesktopPdfKeyCommand? {
    if (id != java.awt.event.KeyEvent.KEY_PRESSED) return null
    if (fullscreen && keyCode == java.awt.event.KeyEvent.VK_ESCAPE) {
        return DesktopPdfKeyCommand.EXIT_FULLSCREEN
    }
    if (editingText && !isControlDown) return null

    return when (keyCode) {
        java.awt.event.KeyEvent.VK_LEFT -> {
            if (rightToLeftPagination) DesktopPdfKeyCommand.NEXT_PAGE else DesktopPdfKeyCommand.PREVIOUS_PAGE
        }
        java.awt.event.KeyEvent.VK_RIGHT -> {
            if (rightToLeftPagination) DesktopPdfKeyCommand.PREVIOUS_PAGE else DesktopPdfKeyCommand.NEXT_PAGE
        }
        java.awt.event.KeyEvent.VK_UP -> DesktopPdfKeyCommand.SCROLL_UP
        java.awt.event.KeyEvent.VK_DOWN -> DesktopPdfKeyCommand.SCROLL_DOWN
        java.awt.event.KeyEvent.VK_PAGE_UP -> DesktopPdfKeyCommand.PREVIOUS_PAGE
        java.awt.event.KeyEvent.VK_PAGE_DOWN -> DesktopPdfKeyCommand.NEXT_PAGE
        java.awt.event.KeyEvent.VK_HOME -> DesktopPdfKeyCommand.FIRST_PAGE
        java.awt.event.KeyEvent.VK_END -> DesktopPdfKeyCommand.LAST_PAGE
        // Ctrl is tested in each branch because, outside text editing, a bare F, plus or minus
        // reaches this switch and must give null.
        java.awt.event.KeyEvent.VK_F -> {
            if (isControlDown) DesktopPdfKeyCommand.SEARCH else null
        }
        java.awt.event.KeyEvent.VK_PLUS,
        java.awt.event.KeyEvent.VK_ADD,
        java.awt.event.KeyEvent.VK_EQUALS -> {
            if (isControlDown) DesktopPdfKeyCommand.ZOOM_IN else null
        }
        java.awt.event.KeyEvent.VK_MINUS,
        java.awt.event.KeyEvent.VK_SUBTRACT -> {
            if (isControlDown) DesktopPdfKeyCommand.ZOOM_OUT else null
        }
        else -> null
    }
}
