/*
 * Builds the reader's navigation panel as one lazy column of three headed sections, bookmarks,
 * highlights and pages, and each row hands its target back through a callback. Deleting a
 * highlight goes through a confirmation dialog: the highlight rows are given a pending-delete
 * state, the dialog is shown while that state holds a highlight, and only its confirm button calls
 * onDeleteHighlight. Page rows are plain text rows, and the current page gets the secondary
 * container background.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfBookmark
import com.zenrivia.reader.shared.ui.readerString

/**
 * The reader's side panel: the pages (the current one marked), the highlights and the bookmarks.
 * A page, highlight or bookmark opens where it points; a highlight's menu selects it, or deletes it
 * once the dialog confirms.
 */
@Composable
internal fun DesktopPdfNavigationSidebar(
    document: DesktopPdfDocument,
    pageIndex: Int,
    highlights: List<SharedPdfAnnotation>,
    bookmarks: List<SharedPdfBookmark>,
    onPage: (Int) -> Unit,
    onHighlight: (SharedPdfAnnotation) -> Unit,
    onSelectHighlight: (SharedPdfAnnotation?) -> Unit,
    onBookmark: (SharedPdfBookmark) -> Unit,
    onDeleteHighlight: (SharedPdfAnnotation) -> Unit,
) {
    // Holds the highlight awaiting confirmation; null means no dialog. It is remembered, so it
    // survives recomposition but lasts only while the sidebar is in composition.
    val deleteHighlightConfirmFor = remember { mutableStateOf<SharedPdfAnnotation?>(null) }
    Surface(tonalElevation = 1.dp, modifier = Modifier.width(240.dp).fillMaxHeight()) {
        LazyColumn(Modifier.fillMaxHeight()) {
            item { SidebarHeading(readerString("desktop_pdf_bookmarks", "Bookmarks")) }
            // Bookmark and highlight rows come from builders that take the whole list and are then
            // called with this item scope and the row index.
            items(bookmarks.size) { BookmarkItemContent(bookmarks, pageIndex, onBookmark)(this, it) }
            item { SidebarHeading(readerString("desktop_pdf_highlights", "Highlights")) }
            items(highlights.size) { HighlightItemContent(highlights, onHighlight, onSelectHighlight, deleteHighlightConfirmFor)(this, it) }
            item { SidebarHeading(readerString("desktop_pdf_pages", "Pages")) }
            // Keys like "page-3" keep page rows stable across recomposition; the label is 1-based,
            // so index 0 reads as Page 1.
            items(document.pageCount, key = { "page-$it" }) { page ->
                SidebarRow(readerString("pdf_page_short", "Page %1\$d", page + 1), selected = page == pageIndex) { onPage(page) }
            }
        }
    }
    // On confirm the state is cleared before onDeleteHighlight runs, so the dialog closes whatever
    // the callback does; dismissing or Cancel only clears it and deletes nothing.
    deleteHighlightConfirmFor.value?.let { highlight ->
        AlertDialog(
            onDismissRequest = { deleteHighlightConfirmFor.value = null },
            title = { Text(readerString("desktop_pdf_delete_highlight_title", "Delete highlight?")) },
            text = { Text(highlight.text, maxLines = 4) },
            confirmButton = {
                TextButton(onClick = { deleteHighlightConfirmFor.value = null; onDeleteHighlight(highlight) }) { Text(readerString("delete", "Delete")) }
            },
            dismissButton = { TextButton(onClick = { deleteHighlightConfirmFor.value = null }) { Text(readerString("cancel", "Cancel")) } },
        )
    }
}

@Composable
private fun SidebarHeading(text: String) {
    // The bottom padding (4dp) is smaller than the rest, which keeps a heading close to the rows
    // below it.
    Text(text, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(12.dp, 12.dp, 12.dp, 4.dp))
}

@Composable
private fun SidebarRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
