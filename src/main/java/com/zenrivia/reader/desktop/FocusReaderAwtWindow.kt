/*
 * Raises a reader window and gives it focus on the AWT event thread.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.awt.ComposeWindow
import java.awt.EventQueue
import java.awt.Frame

internal suspend fun focusReaderAwtWindow(readerAwtWindow: ComposeWindow?) {
    // invokeLater only queues the task, so this returns before the window moves; with a null
    // window the queued task does nothing.
    EventQueue.invokeLater {
        readerAwtWindow?.let { awtWindow ->
            // Restore a minimized frame before bringing it to the front.
            if (awtWindow.extendedState and Frame.ICONIFIED != 0) {
                awtWindow.extendedState = awtWindow.extendedState and Frame.ICONIFIED.inv()
            }
            awtWindow.toFront()
            awtWindow.requestFocus()
            awtWindow.requestFocusInWindow()
        }
    }
}
