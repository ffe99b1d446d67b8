/*
 * Draws the PDF reader's bottom bar. Both public entry points forward every argument to one
 * private bar; the fullscreen one passes null for progress, and that null is what hides the
 * percentage. The bar keeps no page state except the slider's drag position: the current page
 * comes in as pageIndex, and every change goes out through callbacks. controlsEnabled disables
 * every button and the slider at once. Page numbers come in 0-based, and every label the bar
 * builds from them shows them 1-based.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.ui.readerString
import kotlin.math.roundToInt

/**
 * The reader's bottom bar: the extras [content] (read-aloud controls, markup dock) above a row
 * with previous/next, the page label and reading progress, the page scrubber, and the jump
 * history (back, forward, clear).
 */
@Composable
internal fun DesktopPdfBottomChrome(
    pageIndex: Int,
    pageCount: Int,
    pageLabel: String,
    progressPercent: Float,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    controlsEnabled: Boolean,
    backPage: Int?,
    forwardPage: Int?,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onScrub: (Int) -> Unit,
    onScrubFinished: () -> Unit,
    onJumpBack: () -> Unit,
    onJumpForward: () -> Unit,
    onClearJumps: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The arguments are positional, so their order must match PdfBottomChromeBar's parameters.
    // Several neighbours share a type (two Int?, many () -> Unit), so a swapped pair still
    // compiles.
    PdfBottomChromeBar(
        pageIndex, pageCount, pageLabel, progressPercent, canGoPrevious, canGoNext, controlsEnabled,
        backPage, forwardPage, onPrevious, onNext, onScrub, onScrubFinished, onJumpBack, onJumpForward,
        onClearJumps, content,
    )
}

/** The same bar in fullscreen, without the progress figure. */
@Composable
internal fun DesktopPdfFullscreenBottomChrome(
    pageIndex: Int,
    pageCount: Int,
    pageLabel: String,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    controlsEnabled: Boolean,
    backPage: Int?,
    forwardPage: Int?,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onScrub: (Int) -> Unit,
    onScrubFinished: () -> Unit,
    onJumpBack: () -> Unit,
    onJumpForward: () -> Unit,
    onClearJumps: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The null here fills the progressPercent slot.
    PdfBottomChromeBar(
        pageIndex, pageCount, pageLabel, null, canGoPrevious, canGoNext, controlsEnabled,
        backPage, forwardPage, onPrevious, onNext, onScrub, onScrubFinished, onJumpBack, onJumpForward,
        onClearJumps, content,
    )
}

/**
 * A null progressPercent leaves the percentage out of the row. The other arguments are used the
 * same way in windowed and fullscreen mode.
 */
@Composable
private fun PdfBottomChromeBar(
    pageIndex: Int,
    pageCount: Int,
    pageLabel: String,
    progressPercent: Float?,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    controlsEnabled: Boolean,
    backPage: Int?,
    forwardPage: Int?,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onScrub: (Int) -> Unit,
    onScrubFinished: () -> Unit,
    onJumpBack: () -> Unit,
    onJumpForward: () -> Unit,
    onClearJumps: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(tonalElevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            // The extras content is drawn first, above the controls row, in the column's scope.
            content()
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A button works only when controls are enabled and the caller allows that step.
                TextButton(onClick = onPrevious, enabled = controlsEnabled && canGoPrevious) {
                    Text(readerString("desktop_previous_page", "Previous"))
                }
                Text(pageLabel, style = MaterialTheme.typography.bodyMedium)
                if (progressPercent != null) {
                    // The percentage is rounded to the nearest whole number, so 42.6 shows as
                    // "43%". The doubled percent sign in the format prints a literal "%".
                    Text(
                        readerString("desktop_pdf_progress_percent", "%1\$d%%", progressPercent.roundToInt()),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The slider follows the page until it is dragged; while dragging it shows the
                // scrubbed page, and the page changes only when the drag ends.
                var scrubbing by remember { mutableStateOf<Float?>(null) }
                // onScrub may fire many times per drag, often with the same rounded page: with 10
                // pages the range is 0..9, and dragging to 3.6 calls onScrub(4). With one page or
                // none, the end of the range is raised to 1 so the range is not empty, and the
                // slider is disabled.
                Slider(
                    value = scrubbing ?: pageIndex.toFloat(),
                    onValueChange = { value ->
                        scrubbing = value
                        onScrub(value.roundToInt())
                    },
                    onValueChangeFinished = {
                        scrubbing = null
                        onScrubFinished()
                    },
                    valueRange = 0f..(pageCount - 1).coerceAtLeast(1).toFloat(),
                    enabled = controlsEnabled && pageCount > 1,
                    modifier = Modifier.weight(1f),
                )
                // Next follows the same rule as Previous: controls enabled and the caller's
                // canGoNext.
                TextButton(onClick = onNext, enabled = controlsEnabled && canGoNext) {
                    Text(readerString("desktop_next_page", "Next"))
                }
                // Jump targets are 0-based, so a backPage of 4 is labelled "Back to page 5".
                if (backPage != null) {
                    TextButton(onClick = onJumpBack, enabled = controlsEnabled) {
                        Text(readerString("desktop_pdf_jump_back", "Back to page %1\$d", backPage + 1))
                    }
                }
                if (forwardPage != null) {
                    TextButton(onClick = onJumpForward, enabled = controlsEnabled) {
                        Text(readerString("desktop_pdf_jump_forward", "Forward to page %1\$d", forwardPage + 1))
                    }
                }
                // Clear appears whenever either direction of the jump history has a target.
                if (backPage != null || forwardPage != null) {
                    TextButton(onClick = onClearJumps, enabled = controlsEnabled) {
                        Text(readerString("desktop_pdf_clear_jumps", "Clear"))
                    }
                }
            }
        }
    }
}
