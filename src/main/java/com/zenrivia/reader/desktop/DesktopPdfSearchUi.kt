/*
 * Draws the search bar and the floating search card; everything they show comes in as parameters
 * and every change goes out through callbacks. The only state kept here is a focus requester for
 * the query field and the scroll state of the results list. The bar and the card both use the same
 * private toggle, so either one can flip the same showResultsPanel flag. Whenever the active hit
 * changes, the results panel scrolls to it, which keeps the list in step with the previous and
 * next buttons.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.zenrivia.reader.shared.SearchHighlightMode
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import com.zenrivia.reader.shared.ui.readerString

/** A search hit as the overlay lists it: the engine's result (page, character index and length). */
typealias DesktopPdfSearchResult = SharedPdfSearchResult

/**
 * The search bar above the pages: the query field (focused when the bar opens, Escape closes it),
 * clear, the results-panel toggle and close.
 */
@Composable
internal fun DesktopPdfSearchTopBar(
    query: String,
    showResultsPanel: Boolean,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
    onToggleResultsPanel: () -> Unit,
) {
    // remember keeps one FocusRequester across recompositions. The effect is keyed on that
    // requester, so it runs once each time the bar enters composition and not on every keystroke.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    Surface(tonalElevation = 2.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The trailing icon is null while the query is empty, so the clear button appears only
            // when there is text. The preview handler sees keys before the field does: it returns
            // true only for an Escape key-down, which consumes the key and closes the bar, and
            // false for anything else, so typing still reaches the field.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                placeholder = DesktopPdfSearchChrome.searchPlaceholder,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { onQueryChange("") }, content = DesktopPdfSearchChrome.clearSearchIcon) }
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { event ->
                        (event.type == KeyEventType.KeyDown && event.key == Key.Escape).also { if (it) onClose() }
                    },
            )
            // This is the same toggle the overlay card shows, and both flip one shared flag
            // through their callbacks.
            DesktopPdfSearchResultsToggle(showResultsPanel, onToggleResultsPanel)
            IconButton(onClick = onClose, content = DesktopPdfSearchChrome.closeSearchIcon)
        }
    }
}

/**
 * The search card at the top end of the viewport while a query is typed: the focused hit and the
 * count, previous/next, the highlight mode, the indexing progress, and the results panel.
 */
@Composable
internal fun BoxScope.DesktopPdfSearchOverlay(
    isActive: Boolean,
    showResultsPanel: Boolean,
    query: String,
    results: List<DesktopPdfSearchResult>,
    activeIndex: Int,
    highlightMode: SearchHighlightMode,
    isIndexing: Boolean,
    indexedPageCount: Int,
    pageCount: Int,
    onResultSelected: (Int) -> Unit,
    onTogglePanel: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToggleHighlightMode: () -> Unit,
) {
    // A query of only spaces counts as blank and hides the card. This matches the search effect,
    // which trims the query and reports no results for it.
    if (!isActive || query.isBlank()) return
    // zIndex 5 draws the card above siblings in the same Box that keep the default zIndex of 0.
    Card(Modifier.align(Alignment.TopEnd).padding(12.dp).width(300.dp).zIndex(5f)) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (results.isEmpty()) {
                        readerString("desktop_no_search_results", "No results")
                    } else {
                        // activeIndex is 0-based and shown 1-based: activeIndex 0 with 3 results
                        // reads "1 of 3". Nothing here clamps activeIndex to the list size.
                        readerString("desktop_search_result_position", "%1\$d of %2\$d", activeIndex + 1, results.size)
                    },
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // With no results both buttons are disabled, so onPrevious and onNext are never
                // called on an empty list.
                IconButton(onClick = onPrevious, enabled = results.isNotEmpty(), content = DesktopPdfSearchChrome.previousResultIcon)
                IconButton(onClick = onNext, enabled = results.isNotEmpty(), content = DesktopPdfSearchChrome.nextResultIcon)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label names the mode that is current now, and a click asks the caller to
                // switch it.
                TextButton(onClick = onToggleHighlightMode) {
                    Text(
                        when (highlightMode) {
                            SearchHighlightMode.ALL -> readerString("desktop_search_highlight_all", "Highlighting all")
                            SearchHighlightMode.FOCUSED -> readerString("desktop_search_highlight_focused", "Highlighting focused")
                        },
                    )
                }
                DesktopPdfSearchResultsToggle(showResultsPanel, onTogglePanel)
            }
            // The pageCount > 0 check also guards the division below. For example, 45 of 180 pages
            // indexed gives a progress of 0.25, and coerceIn keeps the bar within range if the
            // indexed count ever exceeds pageCount.
            if (isIndexing && pageCount > 0) {
                Text(
                    readerString("desktop_search_indexing", "Indexing pages %1\$d / %2\$d", indexedPageCount, pageCount),
                    style = MaterialTheme.typography.bodySmall,
                )
                LinearProgressIndicator(
                    progress = { (indexedPageCount.toFloat() / pageCount).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                )
            }
            // The panel sits inside the card and is capped at 320dp tall, scrolling beyond that.
            if (showResultsPanel) {
                DesktopPdfSearchResultsPanel(results, activeIndex, onResultSelected)
            }
        }
    }
}

/** Shows or hides the results panel; its label names what a click does. */
@Composable
private fun DesktopPdfSearchResultsToggle(showResultsPanel: Boolean, onToggle: () -> Unit) {
    // The label describes what the click will do, not the current state.
    TextButton(onClick = onToggle) {
        Text(
            if (showResultsPanel) {
                readerString("desktop_hide_search_results", "Hide results")
            } else {
                readerString("desktop_show_search_results", "Show results")
            },
        )
    }
}

/** Every hit in page order, the focused one marked; a click focuses that hit. */
@Composable
private fun DesktopPdfSearchResultsPanel(
    results: List<DesktopPdfSearchResult>,
    activeIndex: Int,
    onResultSelected: (Int) -> Unit,
) {
    val listState = rememberLazyListState()
    // The effect is keyed on activeIndex only, so it scrolls when the focused hit moves but not
    // when a new result list keeps the same index. The range check skips -1 and any index past a
    // list that has shrunk.
    LaunchedEffect(activeIndex) {
        if (activeIndex in results.indices) listState.animateScrollToItem(activeIndex)
    }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp), state = listState) {
        // Page and character are shown 1-based: matchIndex 0 on pageIndex 4 reads "Page 5 ·
        // character 1". The active row uses the secondary container colours.
        itemsIndexed(results) { index, result ->
            Text(
                readerString(
                    "desktop_search_result_item",
                    "Page %1\$d · character %2\$d",
                    result.pageIndex + 1,
                    result.matchIndex + 1,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (index == activeIndex) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
                    )
                    .clickable { onResultSelected(index) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = if (index == activeIndex) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
