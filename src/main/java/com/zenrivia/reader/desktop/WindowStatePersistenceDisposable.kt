/*
 * Disposable-effect result that saves the current window state once when the effect is disposed,
 * without the debounce used by persistWindowState.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.window.WindowState

internal class WindowStatePersistenceDisposable(
    private val windowState: WindowState,
    private val persistenceEnabled: State<Boolean>,
    private val latestTransformSnapshot: State<(DesktopWindowStateSnapshot) -> DesktopWindowStateSnapshot?>,
    private val scope: DisposableEffectScope,
    private val store: DesktopWindowStateStore,
    private val latestOnSnapshotSaved: State<(DesktopWindowStateSnapshot) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Unlike the debounced path, this save runs immediately on the disposing thread, with no
        // delay or IO dispatcher.
        if (persistenceEnabled.value) {
            // Nothing is saved or reported if the window state cannot be captured or the transform
            // returns null.
            val snapshot = DesktopWindowStateSnapshot.fromWindowState(windowState) ?: return
            val persistableSnapshot = latestTransformSnapshot.value(snapshot) ?: return
            // A failed save is ignored; the saved callback still runs.
            with(scope) { runCatching { store.save(persistableSnapshot) } }
            latestOnSnapshotSaved.value(persistableSnapshot)
        }
    }
}
