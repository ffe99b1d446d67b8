/*
 * Lays out the reader's top bar as one row: fixed library and contents buttons, a title that takes
 * the leftover width and is cut with an ellipsis, then a strip of actions that scrolls sideways.
 * The bar keeps no state of its own, and each button calls back. The caller's flags decide labels
 * and availability: isPageBookmarked picks the bookmark label, displayMode picks the layout
 * toggle, and isPdfFileActionLoading disables the file actions while one runs.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ui.readerString

/**
 * The bar above the PDF: back to the library, the side panel, the title, and the reader's actions
 * (search, bookmark the page, page layout, fullscreen, save a copy (a PDF book only: onSaveCopy is null otherwise), print,
 * reflowed HTML, the AI hub, the inspector's settings).
 */
@Composable
internal fun DesktopPdfReaderTopBar(
    title: String,
    displayMode: PdfDisplayMode,
    isPdfFileActionLoading: Boolean,
    isPageBookmarked: Boolean,
    onReturnToLibrary: () -> Unit,
    onDisplayModeChange: (PdfDisplayMode) -> Unit,
    onFullscreen: () -> Unit,
    onSaveCopy: (() -> Unit)?,
    onPrint: () -> Unit,
    onReflow: () -> Unit,
    onSearch: () -> Unit,
    onToggleBookmark: () -> Unit,
    onToggleSidebar: () -> Unit,
    onToggleInspector: () -> Unit,
    onShowAiHub: () -> Unit,
) {
    Surface(tonalElevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onReturnToLibrary) { Text(readerString("desktop_library", "Library")) }
            TextButton(onClick = onToggleSidebar) { Text(readerString("desktop_pdf_contents", "Contents")) }
            // weight(1f) gives the title whatever width the buttons leave, so a long title shrinks
            // to one line ending in an ellipsis instead of pushing the buttons aside.
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            // The actions scroll sideways when the window is too narrow for all of them.
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onSearch) { Text(readerString("desktop_search", "Search")) }
            TextButton(onClick = onToggleBookmark) {
                Text(if (isPageBookmarked) readerString("desktop_pdf_remove_bookmark", "Unbookmark") else readerString("desktop_pdf_bookmark", "Bookmark"))
            }
            // The toggle always offers the other mode. In pagination it switches to vertical
            // scroll and reads Scroll; otherwise it switches to pagination and reads Pages.
            val nextMode = if (displayMode == PdfDisplayMode.PAGINATION) PdfDisplayMode.VERTICAL_SCROLL else PdfDisplayMode.PAGINATION
            TextButton(onClick = { onDisplayModeChange(nextMode) }) {
                Text(
                    if (nextMode == PdfDisplayMode.VERTICAL_SCROLL) {
                        readerString("desktop_pdf_vertical_scroll", "Scroll")
                    } else {
                        readerString("desktop_pdf_pagination", "Pages")
                    },
                )
            }
            TextButton(onClick = onFullscreen) { Text(readerString("desktop_fullscreen", "Fullscreen")) }
            // A null onSaveCopy leaves the button out entirely rather than showing it disabled.
            if (onSaveCopy != null) TextButton(onClick = onSaveCopy, enabled = !isPdfFileActionLoading) {
                Text(readerString("desktop_pdf_save_copy", "Save a copy"))
            }
            // Print and Reflow are disabled while a file action runs, as Save a copy is; search,
            // bookmark, fullscreen, the AI hub and settings stay usable.
            TextButton(onClick = onPrint, enabled = !isPdfFileActionLoading) { Text(readerString("action_print", "Print")) }
            TextButton(onClick = onReflow, enabled = !isPdfFileActionLoading) { Text(readerString("desktop_pdf_reflow_action", "Reflow")) }
            TextButton(onClick = onShowAiHub) { Text(readerString("desktop_ai_hub", "AI hub")) }
            TextButton(onClick = onToggleInspector) { Text(readerString("desktop_settings", "Settings")) }
            }
        }
    }
}
