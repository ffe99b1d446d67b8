/*
 * Runnable posted to the AWT event queue that calls the window's fullscreen-exit routine with the
 * shared snapshot reference.
 */
package com.zenrivia.reader.desktop

import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

internal class FullscreenExitRunnable(
    private val awtWindow: Window,
    private val fullscreenSnapshot: AtomicReference<DesktopReaderFullscreenSnapshot?>,
) : Runnable {
    override fun run() {
        awtWindow.beginDesktopReaderFullscreenExit(fullscreenSnapshot)
    }
}
