/*
 * Clears the hub summary, then the hub recap, of the reader window with the given id.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

private suspend fun clearReaderHub(
    readerWindow: DesktopReaderWindowState,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
) {
    readerWindows.clearReaderHubSummary(readerWindow.id)
    readerWindows.clearReaderHubRecap(readerWindow.id)
}
