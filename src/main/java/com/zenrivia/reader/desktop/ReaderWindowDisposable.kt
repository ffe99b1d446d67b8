/*
 * Logs and releases one reader window when its effect is disposed, reading the State at dispose
 * time so the newest window value is used.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class ReaderWindowDisposable(
    private val latestReaderWindow: State<DesktopReaderWindowState>,
) : DisposableEffectResult {
    override fun dispose() {
        // Ids go through logPreview with a limit of 80, and the log line is written before
        // resources are closed.
        logDesktopReaderClose(
            "window_dispose_effect windowId=${logPreview(latestReaderWindow.value.id, 80)} " +
                "bookId=${logPreview(latestReaderWindow.value.bookId, 80)} " +
                "content=${readerCloseContentLabel(latestReaderWindow.value)}",
        )
        // Release this reader window's resources when it leaves composition.
        closeReaderResources(latestReaderWindow.value)
    }
}
