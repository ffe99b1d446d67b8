/*
 * Draws the OPDS Catalogs tab as two panes: a fixed 300 dp column of saved catalogs with an add
 * form, and a feed pane that fills the rest of the width. Every catalog and feed action goes
 * through the one shared controller and writes its result back into opdsState. Each recomposition
 * reads opdsState.value once and draws both panes from that snapshot. Opening, feed navigation,
 * search, paging and back are helper objects built once with remember and called like functions.
 * Removing a catalog, downloading and streaming are passed up to the caller. Each entry row gets
 * the whole screen state so it can look up its own download status by entry id.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.opds.OpdsAcquisition
import com.zenrivia.reader.shared.opds.OpdsCatalog
import com.zenrivia.reader.shared.opds.OpdsEntry
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import kotlinx.coroutines.CoroutineScope

/**
 * The Catalogs tab: the saved catalogs (add by URL, open, remove) beside the open catalog's feed
 * (browse, search, load more, back, and download or stream a book).
 */
@Composable
internal fun DesktopOpdsCatalogsTab(
    featurePolicy: SharedFeaturePolicy,
    scope: CoroutineScope,
    opdsController: SharedOpdsController,
    opdsState: MutableState<SharedOpdsScreenState>,
    removeCatalog: (OpdsCatalog) -> Unit,
    downloadBook: (OpdsEntry, OpdsAcquisition) -> Unit,
    streamBook: (OpdsEntry, OpdsCatalog?) -> Unit,
) {
    // The remember calls have no keys, so each helper keeps the policy, scope, controller and
    // state it got in the first composition, even if the tab is later called with different
    // arguments.
    val openCatalog = remember { OpenOpdsCatalogAction(featurePolicy, scope, opdsController, opdsState) }
    val openFeedUrl = remember { OpenOpdsFeedUrlRef(featurePolicy, scope, opdsController, opdsState) }
    val search = remember { SearchOpdsRef(featurePolicy, scope, opdsController, opdsState) }
    val loadNextPage = remember { LoadNextOpdsPageRef(featurePolicy, scope, opdsController, opdsState) }
    // Unlike the other four helpers, back navigation is built without the feature policy.
    val navigateBack = remember { NavigateOpdsBackRef(scope, opdsController, opdsState) }
    // Because opdsState is a MutableState, a write from any helper or from emitOpds recomposes the
    // tab and this snapshot is taken again.
    val state = opdsState.value
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(300.dp).fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The form fields are remembered inside this column, so they survive recomposition but
            // start empty again once the tab leaves composition.
            var title by remember { mutableStateOf("") }
            var url by remember { mutableStateOf("") }
            Text("Catalogs", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(url, { url = it }, label = { Text("Catalog URL") }, singleLine = true)
            OutlinedTextField(title, { title = it }, label = { Text("Name (optional)") }, singleLine = true)
            // Only the URL must be non-blank, and the name may stay empty. On click the
            // controller's result goes to emitOpds, and both fields are cleared whatever that
            // result was.
            Button(enabled = url.isNotBlank(), onClick = {
                emitOpds(opdsState, opdsController.addCatalog(title, url))
                title = ""
                url = ""
            }) { Text("Add catalog") }
            HorizontalDivider()
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Rows are keyed by catalog id so each row follows its catalog when the list
                // changes. Compose rejects duplicate keys, so ids must be unique within
                // state.catalogs.
                items(state.catalogs, key = { it.id }) { catalog ->
                    Column {
                        // The open catalog is marked by borrowing titleSmall's font weight. Every
                        // other row passes null, which keeps the default weight.
                        Text(catalog.title, fontWeight = if (catalog.id == state.catalog?.id) MaterialTheme.typography.titleSmall.fontWeight else null)
                        Text(catalog.url, style = MaterialTheme.typography.bodySmall)
                        Row {
                            TextButton(onClick = { openCatalog(catalog) }) { Text("Open") }
                            // Removal goes through the caller's removeCatalog rather than the
                            // controller, so any update to state.catalogs comes from that side.
                            TextButton(onClick = { removeCatalog(catalog) }) { Text("Remove") }
                        }
                    }
                }
            }
        }
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(enabled = state.canGoBack, onClick = navigateBack) { Text("Back") }
                // While no feed is open, feedTitle is null and the placeholder is shown instead.
                Text(state.feedTitle ?: "Open a catalog", style = MaterialTheme.typography.titleMedium)
            }
            // The search box appears only when the open feed has a searchUrl.
            if (state.searchUrl != null) {
                // Because query is remembered inside this branch, it is lost when searchUrl turns
                // null, and the box starts empty when it comes back.
                var query by remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(query, { query = it }, label = { Text("Search this catalog") }, singleLine = true)
                    Button(enabled = query.isNotBlank(), onClick = { search(query) }) { Text("Search") }
                }
            }
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Entries have no key, so row state follows list position rather than entry
                // identity.
                items(state.entries) { entry ->
                    OpdsEntryRow(entry, state, openFeedUrl, downloadBook) { streamBook(entry, state.catalog) }
                }
                // "Load more" is the last list item and exists only while there is a next page. It
                // is disabled during loading so a second page request can't start on top of the
                // first.
                if (state.nextPageUrl != null) {
                    item { OutlinedButton(enabled = !state.isLoading, onClick = loadNextPage) { Text("Load more") } }
                }
            }
        }
    }
}

/**
 * Draws one feed entry: its title, an optional author, and a row of actions. Open appears for a
 * navigation link, Download for each acquisition with a file extension, and Stream for a
 * streamable book, followed by that entry's download status.
 */
@Composable
private fun OpdsEntryRow(
    entry: OpdsEntry,
    state: SharedOpdsScreenState,
    openFeedUrl: (String) -> Unit,
    downloadBook: (OpdsEntry, OpdsAcquisition) -> Unit,
    streamBook: () -> Unit,
) {
    Column {
        Text(entry.title, style = MaterialTheme.typography.titleSmall)
        entry.author?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Download status is looked up by entry id. A null result means this state holds no
        // download for the entry, so no status text is shown.
        val download = state.downloadingState[entry.id]
        Row(verticalAlignment = Alignment.CenterVertically) {
            entry.navigationUrl?.let { url -> TextButton(onClick = { openFeedUrl(url) }) { Text("Open") } }
            // Acquisitions without a file extension get no button. While this entry is
            // downloading, every one of its Download buttons is disabled, not only the one that
            // was clicked.
            entry.acquisitions.filter { it.fileExtension != null }.forEach { acquisition ->
                TextButton(enabled = download?.isDownloading != true, onClick = { downloadBook(entry, acquisition) }) {
                    Text("Download ${acquisition.fileExtension?.uppercase()}")
                }
            }
            // A missing page count counts as 0, so Stream needs both a URL template and at least
            // one page.
            if (entry.streamUrlTemplate != null && (entry.streamPageCount ?: 0) > 0) {
                TextButton(onClick = streamBook) { Text("Stream") }
            }
            when {
                // Progress is a fraction that is scaled and truncated, so 0.456 shows as "45%".
                // When progress is null, an ellipsis is shown instead.
                download?.isDownloading == true -> Text("Downloading ${download.progress?.let { "${(it * 100).toInt()}%" } ?: "…"}")
                // A status that is not downloading shows its message, or "Downloaded" if there is
                // none.
                download != null -> Text(download.message ?: "Downloaded")
            }
        }
    }
}
