/*
 * Compose disposable-effect result that, when disposed, queues the fullscreen exit on the AWT
 * event thread instead of running it inline.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.EventQueue
import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

internal class FullscreenExitDisposable(
    private val awtWindow: Window,
    private val fullscreenSnapshot: AtomicReference<DesktopReaderFullscreenSnapshot?>,
) : DisposableEffectResult {
    override fun dispose() {
        EventQueue.invokeLater(FullscreenExitRunnable(awtWindow, fullscreenSnapshot))
    }
}
