/*
 * Forwards a download progress value for an OPDS entry to the controller and publishes the
 * returned screen state.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.opds.OpdsEntry
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsDownloadState
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState

internal fun reportOpdsDownloadProgress(
    opdsController: SharedOpdsController,
    entry: OpdsEntry,
    progress: Float?,
    opdsState: MutableState<SharedOpdsScreenState>,
) {
    // Only an entry the controller still marks as downloading is updated; a missing entry or
    // isDownloading false leaves state untouched, so a late progress report can't set it back to
    // downloading.
    if (opdsController.state.downloadingState[entry.id]?.isDownloading == true) {
        emitOpds(
            opdsState,
            opdsController.updateDownloadState(
                entry.id,
                SharedOpdsDownloadState(isDownloading = true, progress = progress),
            ),
        )
    }
}
