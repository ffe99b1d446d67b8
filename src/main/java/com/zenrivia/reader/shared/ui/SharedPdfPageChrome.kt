/*
 * Draws the chrome around the PDF page list: a scrollbar driven by the list's LazyListState and a
 * page-number badge. Both take a zero-based pageIndex and show it one-based, so pageIndex 0 with
 * pageCount 12 reads as page 1 of 12. Neither keeps any state of its own; the scrollbar reads and
 * moves the list only through the shared LazyListState.
 */
package com.zenrivia.reader.shared.ui

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The scrollbar of the vertical page list. [darkBackground] picks a light thumb on a dark
 * viewport and a dark one on a light viewport.
 */
@Composable
fun SharedPdfVerticalScrollbar(
    listState: LazyListState,
    pageCount: Int,
    pageIndex: Int,
    darkBackground: Boolean,
    modifier: Modifier = Modifier,
) {
    // Only the base colour is chosen here. Its alpha is then set to 0.3 when not hovered and 0.6
    // when hovered, so the thumb stays faint over the pages.
    val thumb = if (darkBackground) Color.White else Color.Black
    // The adapter scrolls the same LazyListState the page list uses, so dragging the thumb scrolls
    // the pages and scrolling the pages moves the thumb. The semantics description gives screen
    // readers the page position instead of a scroll fraction.
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(listState),
        modifier = modifier
            .fillMaxHeight()
            .semantics { contentDescription = "Page ${pageIndex + 1} of $pageCount" },
        style = LocalScrollbarStyle.current.copy(
            unhoverColor = thumb.copy(alpha = 0.3f),
            hoverColor = thumb.copy(alpha = 0.6f),
        ),
    )
}

/** The "N / total" page number shown at the foot of a page. */
@Composable
fun SharedPdfPageNumberOverlay(pageIndex: Int, pageCount: Int) {
    // The badge is aligned to the bottom centre of a box that fills the page.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Modifier order matters here: the padding before background is a margin off the page
        // edge, and the padding after it spaces the text inside the dark rounded pill.
        Text(
            text = "${pageIndex + 1} / $pageCount",
            color = Color.White,
            fontSize = 12.sp,
            modifier = Modifier
                .padding(8.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}
