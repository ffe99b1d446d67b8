/*
 * Saves a window-state snapshot after a 450 ms debounce, but only if persistence is enabled and
 * the transform returns a non-null snapshot.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun persistWindowState(
    snapshot: DesktopWindowStateSnapshot?,
    persistenceEnabled: State<Boolean>,
    latestTransformSnapshot: State<(DesktopWindowStateSnapshot) -> DesktopWindowStateSnapshot?>,
    store: DesktopWindowStateStore,
    latestOnSnapshotSaved: State<(DesktopWindowStateSnapshot) -> Unit>,
) {
    if (!persistenceEnabled.value || snapshot == null) return
    val persistableSnapshot = latestTransformSnapshot.value(snapshot) ?: return
    // Debounce rapid successive window state changes before saving.
    delay(450L)
    // The flag is read again because persistence may be switched off during the wait.
    if (!persistenceEnabled.value) return
    // The write runs on the IO dispatcher, and the callback then runs back on the caller's
    // context.
    withContext(Dispatchers.IO) { store.save(persistableSnapshot) }
    latestOnSnapshotSaved.value(persistableSnapshot)
}
