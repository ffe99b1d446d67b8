/*
 * Disposable-effect result that unregisters a key-event dispatcher from its focus manager on
 * disposal, so the dispatcher no longer receives key events.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

internal class ReaderKeyDispatcherRemoval(
    private val focusManager: KeyboardFocusManager,
    private val dispatcher: KeyEventDispatcher,
) : DisposableEffectResult {
    override fun dispose() {
        focusManager.removeKeyEventDispatcher(dispatcher)
    }
}
