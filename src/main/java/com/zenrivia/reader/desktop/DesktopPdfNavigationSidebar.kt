package com.zenrivia.reader.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfBookmark
import com.zenrivia.reader.shared.ui.readerString

/**
 * The reader's side panel: the pages (the current one marked), the highlights and the bookmarks.
 * A page, highlight or bookmark opens where it points; a highlight can also be deleted.
 */
@Composable
internal fun DesktopPdfNavigationSidebar(
    document: DesktopPdfDocument,
    pageIndex: Int,
    highlights: List<SharedPdfAnnotation>,
    bookmarks: List<SharedPdfBookmark>,
    onPage: (Int) -> Unit,
    onHighlight: (SharedPdfAnnotation) -> Unit,
    onBookmark: (SharedPdfBookmark) -> Unit,
    onAnnotation: (SharedPdfAnnotation) -> Unit,
) {
    Surface(tonalElevation = 1.dp, modifier = Modifier.width(240.dp).fillMaxHeight()) {
        LazyColumn(Modifier.fillMaxHeight()) {
            item { SidebarHeading(readerString("desktop_pdf_bookmarks", "Bookmarks")) }
            items(bookmarks, key = { "bookmark-${it.pageIndex}" }) { bookmark ->
                SidebarRow(bookmark.label, selected = bookmark.pageIndex == pageIndex) { onBookmark(bookmark) }
            }
            item { SidebarHeading(readerString("desktop_pdf_highlights", "Highlights")) }
            items(highlights, key = { "highlight-${it.id}" }) { highlight ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f)) {
                        SidebarRow(
                            readerString("pdf_page_short", "Page %1\$d", highlight.pageIndex + 1) + "  " + highlight.text,
                            selected = false,
                        ) { onHighlight(highlight) }
                    }
                    TextButton(onClick = { onAnnotation(highlight) }) { Text(readerString("delete", "Delete")) }
                }
            }
            item { SidebarHeading(readerString("desktop_pdf_pages", "Pages")) }
            items(document.pageCount, key = { "page-$it" }) { page ->
                SidebarRow(readerString("pdf_page_short", "Page %1\$d", page + 1), selected = page == pageIndex) { onPage(page) }
            }
        }
    }
}

@Composable
private fun SidebarHeading(text: String) {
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
