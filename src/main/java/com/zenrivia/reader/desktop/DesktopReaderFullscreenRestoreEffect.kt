package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Holds State wrappers so dispose sees the latest fullscreen flag and callback, not values
 * captured at creation.
 */
class DesktopReaderFullscreenRestoreEffect(
    private val fullscreenState: State<Boolean>,
    private val onFullscreenChangeState: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    // Leave fullscreen when the reader goes away while still in it.
    override fun dispose() {
        if (fullscreenState.value) {
            onFullscreenChangeState.value(false)
        }
    }
}
