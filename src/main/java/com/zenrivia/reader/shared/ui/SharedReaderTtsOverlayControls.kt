/*
 * Renders the read-aloud panel from a ReaderCloudTtsState, which readerCloudTtsControlsModel first
 * turns into the position, status and flags that decide which buttons show. The panel holds no
 * state of its own: collapse belongs to the caller through isCollapsed and onCollapsedChange, and
 * every button only calls back. model.isActive chooses the row: an active reading gets back,
 * pause, next, stop and, if given, locate, while an idle one gets the read-scope buttons and
 * retry. The cache button shows in both cases when onClearCache is given.
 */
package com.zenrivia.reader.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderCloudTtsState
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.readerCloudTtsControlsModel

/**
 * The read-aloud controls over a reader's bottom edge: status and chunk position, play/pause, skip,
 * stop, locate, clear the voice cache; when idle, where to read from. Collapsed, only the status shows.
 */
@Composable
fun SharedReaderTtsOverlayControls(
    aiByokSettings: ReaderAiByokSettings,
    cloudTts: ReaderCloudTtsState,
    credits: Int,
    showPaidCredits: Boolean,
    isCollapsed: Boolean,
    onCollapsedChange: (Boolean) -> Unit,
    onPlayPause: () -> Unit,
    onSkipBackward: () -> Unit,
    onSkipForward: () -> Unit,
    onStop: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onLocate: (() -> Unit)? = null,
    onClearCache: (() -> Unit)? = null,
    onReadScope: ((ReaderTtsReadScope) -> Unit)? = null,
) {
    // The model is derived afresh from cloudTts on each composition, so the buttons follow the
    // state the caller passes in.
    val model = readerCloudTtsControlsModel(cloudTts)
    Surface(modifier, tonalElevation = 3.dp, shape = MaterialTheme.shapes.medium) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // listOfNotNull drops missing parts before joining, so a null position, status or
                // hidden credits leaves no stray separator, e.g. "Read aloud (Kore) · Credits: 5"
                // when position and status are null. The voice id shown comes from the sanitized
                // settings.
                Text(
                    listOfNotNull(
                        readerString("desktop_read_aloud", "Read aloud") + " (" + aiByokSettings.sanitized().voiceId + ")",
                        model.position,
                        model.status,
                        if (showPaidCredits) readerString("desktop_credits", "Credits: %1\$d", credits) else null,
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The button only reports the flipped value; the panel collapses once the caller
                // passes it back as isCollapsed.
                TextButton(onClick = { onCollapsedChange(!isCollapsed) }) { Text(if (isCollapsed) "Show" else "Hide") }
            }
            // When collapsed the column ends here, leaving only the header row with its status and
            // the Show button.
            if (isCollapsed) return@Column
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (model.isActive) {
                    OutlinedButton(onClick = onSkipBackward) { Text("Back") }
                    // The label follows cloudTts.isPaused, but whether the button can be pressed
                    // is up to model.canPauseResume, so it can show while disabled.
                    OutlinedButton(onClick = onPlayPause, enabled = model.canPauseResume) { Text(if (cloudTts.isPaused) "Resume" else "Pause") }
                    OutlinedButton(onClick = onSkipForward) { Text("Next") }
                    OutlinedButton(onClick = onStop) { Text("Stop") }
                    // Locate is offered only when the caller supplies a handler.
                    onLocate?.let { OutlinedButton(onClick = it) { Text("Locate") } }
                } else {
                    // The three read-scope buttons appear only when onReadScope is given, and each
                    // passes its own scope: page, chapter or book.
                    onReadScope?.let { read ->
                        OutlinedButton(onClick = { read(ReaderTtsReadScope.PAGE) }) { Text("Page") }
                        OutlinedButton(onClick = { read(ReaderTtsReadScope.CHAPTER) }) { Text("To chapter end") }
                        OutlinedButton(onClick = { read(ReaderTtsReadScope.BOOK) }) { Text("To book end") }
                    }
                    // Retry shows only when the model asks for it, and only while idle.
                    if (model.showRetry) OutlinedButton(onClick = onRetry) { Text("Retry") }
                }
                onClearCache?.let {
                    // The label shows how many chunks are cached, taken from
                    // cloudTts.cacheSummary.chunkCount.
                    TextButton(onClick = it) { Text("Clear voice cache (${cloudTts.cacheSummary.chunkCount})") }
                }
            }
        }
    }
}
