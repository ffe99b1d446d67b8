/*
 * Draws one bookmark row for a lazy list. invoke takes the bookmark at index from items and tints
 * the row when its page equals pageIndex. It puts BookmarkContent inside a full-width, clickable,
 * rounded Surface, and a click reports the bookmark through onPageSelected.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.pdf.SharedPdfBookmark

internal class BookmarkItemContent(
    private val items: List<SharedPdfBookmark>,
    private val pageIndex: Int,
    private val onPageSelected: (SharedPdfBookmark) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val bookmark = items[index]
        val isCurrentPage = bookmark.pageIndex == pageIndex
        // Only an exact match picks primaryContainer: with pageIndex 4, a bookmark on page 4 is
        // tinted and one on page 5 is not.
        val containerColor = if (isCurrentPage)
            MaterialTheme.colorScheme.primaryContainer
        else
            MaterialTheme.colorScheme.surfaceVariant

        val itemShape = RoundedCornerShape(6.dp)
        // Keyed on the callback and the bookmark, so recompositions reuse one click lambda until
        // either changes.
        val onSelectedPage = remember(onPageSelected, bookmark) { { onPageSelected(bookmark) } }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onSelectedPage),
            shape = itemShape,
            color = containerColor,
        ) {
            BookmarkContent(bookmark)
        }
    }
}
