/*
 * Decides whether a text reader window's rendering surface must be rebuilt after its reading mode
 * may have changed, and requests the rebuild if so. The last seen mode lives in
 * previousTextReaderMode and is replaced on every call, so each call compares against the mode
 * from the call before. The decision also depends on whether the native SWT browser is in use. A
 * reset saves the window geometry when not fullscreen, logs the request, then bumps the window's
 * reset and focus counters.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import com.zenrivia.reader.shared.reader.ReaderReadingMode
import kotlinx.coroutines.CoroutineScope

internal suspend fun resetReaderWindowSurface(
    content: DesktopReaderWindowContent.Text,
    readerWindow: DesktopReaderWindowState,
    windowState: WindowState,
    previousTextReaderMode: MutableState<ReaderReadingMode>,
    scope: CoroutineScope,
    savedReaderWindowState: MutableState<DesktopWindowStateSnapshot?>,
    readerWindowStateStore: DesktopWindowStateStore,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
) {
    val previousMode = previousTextReaderMode.value
    val currentMode = content.session.reader.settings.readingMode
    // Stored before the check so the next call compares against this mode even when no reset
    // happens.
    previousTextReaderMode.value = currentMode
    if (
        shouldResetDesktopTextReaderWindowSurface(
            previousMode = previousMode,
            currentMode = currentMode,
            usesNativeBrowser = desktopEpubWebViewUsesNativeSwtBrowser(),
        )
    ) {
        // Fullscreen geometry is not saved, so the last windowed snapshot is left as it is.
        if (!readerWindow.fullscreen) {
            saveReaderWindowStateSnapshot(
                scope = scope,
                savedReaderWindowState = savedReaderWindowState,
                readerWindowStateStore = readerWindowStateStore,
                snapshot = DesktopWindowStateSnapshot.fromWindowState(windowState),
            )
        }
        logReaderModeSwitch(
            "window_surface_reset_request windowId=${logPreview(readerWindow.id)} " +
                "bookId=${logPreview(readerWindow.bookId)} previousMode=$previousMode " +
                "currentMode=$currentMode surfaceResetId=${readerWindow.surfaceResetId} " +
                "fullscreen=${readerWindow.fullscreen} " +
                "windowState=${formatLogFloat(windowState.size.width.value)}x${formatLogFloat(windowState.size.height.value)} " +
                "placement=${windowState.placement}",
        )
        // Bumping the reset id recreates the reader surface; the focus id re-focuses it afterwards.
        readerWindows.updateReaderWindow(readerWindow.id) {
            it.copy(
                surfaceResetId = it.surfaceResetId + 1L,
                focusRequestId = it.focusRequestId + 1L,
            )
        }
    }
}
