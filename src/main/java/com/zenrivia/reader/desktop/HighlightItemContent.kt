/*
 * Draws one highlight row for a lazy list, with a divider below it. invoke takes the annotation at
 * index and shows it as a clickable ListItem whose headline, supporting and trailing slots come
 * from helper composables. A click opens the annotation through onAnnotationOpened. The trailing
 * slot gets onAnnotationSelected and the deleteHighlightConfirmFor state that the caller passes
 * in.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation

internal class HighlightItemContent(
    private val items: List<SharedPdfAnnotation>,
    private val onAnnotationOpened: (SharedPdfAnnotation) -> Unit,
    private val onAnnotationSelected: (SharedPdfAnnotation?) -> Unit,
    private val deleteHighlightConfirmFor: MutableState<SharedPdfAnnotation?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val highlight = items[index]
        // Keyed on the callback and the highlight, so the click lambda stays the same across
        // recompositions.
        val onOpenedHighlight = remember(onAnnotationOpened, highlight) { { onAnnotationOpened(highlight) } }
        ListItem(
            modifier = Modifier.clickable(onClick = onOpenedHighlight),
            headlineContent = { HighlightHeadline(highlight) },
            supportingContent = { HighlightSupporting(highlight) },
            trailingContent = { HighlightTrailing(highlight, onAnnotationSelected, deleteHighlightConfirmFor) }
        )
        // Every row gets a divider, the last one included.
        HorizontalDivider()
    }
}
