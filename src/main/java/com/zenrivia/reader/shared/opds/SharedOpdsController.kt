package com.zenrivia.reader.shared.opds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory

private const val ATOM_NS = "http://www.w3.org/2005/Atom"
private const val PSE_NS = "http://vaemendis.net/opds-pse/ns"
private const val ACQUISITION_REL = "http://opds-spec.org/acquisition"
private const val PSE_STREAM_REL = "http://vaemendis.net/opds-pse/stream"

/** One parsed OPDS 1.x feed, its links resolved against the address it was fetched from. */
internal data class OpdsFeed(
    val title: String?,
    val entries: List<OpdsEntry>,
    val nextPageUrl: String?,
    val searchUrl: String?,
)

/**
 * Browses OPDS catalogs: fetches and parses their Atom feeds, follows navigation, search and
 * next-page links, keeps a back stack of the feeds left, and tracks the downloads of entries. Each
 * call returns the new screen state, which is also kept in [state]; a failed fetch gives a state
 * with [SharedOpdsScreenState.error] set.
 */
class SharedOpdsController(
    catalogs: List<OpdsCatalog> = emptyList(),
    private val onCatalogsChanged: (List<OpdsCatalog>) -> Unit = {},
) {
    private val http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()
    private val backStack = ArrayDeque<SharedOpdsScreenState>()

    @Volatile
    var state = SharedOpdsScreenState(catalogs = catalogs)
        private set

    private fun update(change: (SharedOpdsScreenState) -> SharedOpdsScreenState): SharedOpdsScreenState =
        synchronized(this) { change(state).also { state = it } }

    fun addCatalog(title: String, url: String): SharedOpdsScreenState = update {
        val name = title.trim().ifEmpty { runCatching { URI(url.trim()).host }.getOrNull() ?: url.trim() }
        it.copy(catalogs = it.catalogs + OpdsCatalog(UUID.randomUUID().toString(), name, url.trim()))
    }.also { onCatalogsChanged(it.catalogs) }

    /** Drops a saved catalog; when it is the open one, its feed and back stack go too. */
    fun removeCatalog(catalog: OpdsCatalog): SharedOpdsScreenState = update {
        val remaining = it.copy(catalogs = it.catalogs.filterNot { saved -> saved.id == catalog.id })
        if (it.catalog?.id != catalog.id) return@update remaining
        backStack.clear()
        SharedOpdsScreenState(catalogs = remaining.catalogs, downloadingState = it.downloadingState)
    }.also { onCatalogsChanged(it.catalogs) }

    fun startLoading(): SharedOpdsScreenState = update { it.copy(isLoading = true, error = null) }

    suspend fun openCatalog(catalog: OpdsCatalog): SharedOpdsScreenState {
        synchronized(this) { backStack.clear() }
        return loadFeed(catalog.url, catalog, pushCurrent = false)
    }

    suspend fun openFeed(url: String): SharedOpdsScreenState = loadFeed(url, state.catalog, pushCurrent = true)

    /** Runs the query through the feed's search link: an Atom URL template or an OpenSearch description. */
    suspend fun search(query: String): SharedOpdsScreenState {
        val searchUrl = state.searchUrl ?: return update { it.copy(isLoading = false, error = "This catalog has no search.") }
        val url = runCatching { searchResultsUrl(searchUrl, query) }
            .getOrElse { error -> return update { it.copy(isLoading = false, error = failureMessage(searchUrl, error)) } }
        return loadFeed(url, state.catalog, pushCurrent = true)
    }

    /** Appends the entries of the feed's next page. */
    suspend fun loadNextPage(): SharedOpdsScreenState {
        val nextUrl = state.nextPageUrl ?: return update { it.copy(isLoading = false) }
        val feed = runCatching { fetchFeed(nextUrl) }
            .getOrElse { error -> return update { it.copy(isLoading = false, error = failureMessage(nextUrl, error)) } }
        return update {
            it.copy(entries = it.entries + feed.entries, nextPageUrl = feed.nextPageUrl, isLoading = false, error = null)
        }
    }

    /** Returns to the feed shown before the last browse or search, keeping catalogs and downloads as they are now. */
    fun navigateBack(): SharedOpdsScreenState = update {
        val previous = backStack.removeLastOrNull() ?: return@update it
        previous.copy(catalogs = it.catalogs, downloadingState = it.downloadingState, canGoBack = backStack.isNotEmpty())
    }

    fun updateDownloadState(id: String, downloadState: SharedOpdsDownloadState): SharedOpdsScreenState =
        update { it.copy(downloadingState = it.downloadingState + (id to downloadState)) }

    /** Saves an acquisition's file to target, reporting the fraction done (null while the size is unknown). */
    suspend fun download(acquisition: OpdsAcquisition, target: File, onProgress: (Float?) -> Unit) {
        val response = http.sendAsync(request(acquisition.href), HttpResponse.BodyHandlers.ofInputStream()).await()
        withContext(Dispatchers.IO) { response.body().use { input ->
            check(response.statusCode() in 200..299) { "HTTP ${response.statusCode()} for ${acquisition.href}" }
            val total = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    onProgress(if (total > 0) (done.toFloat() / total).coerceAtMost(1f) else null)
                }
            }
        } }
    }

    private suspend fun loadFeed(url: String, catalog: OpdsCatalog?, pushCurrent: Boolean): SharedOpdsScreenState {
        val feed = runCatching { fetchFeed(url) }
            .getOrElse { error -> return update { it.copy(isLoading = false, error = failureMessage(url, error)) } }
        return update {
            if (pushCurrent && it.feedUrl != null) backStack.addLast(it.copy(isLoading = false, error = null))
            it.copy(
                catalog = catalog,
                feedUrl = url,
                feedTitle = feed.title ?: catalog?.title,
                entries = feed.entries,
                nextPageUrl = feed.nextPageUrl,
                searchUrl = feed.searchUrl ?: it.searchUrl.takeIf { pushCurrent },
                canGoBack = backStack.isNotEmpty(),
                isLoading = false,
                error = null,
            )
        }
    }

    private fun failureMessage(url: String, error: Throwable) =
        "Could not load $url: ${error.message ?: error::class.simpleName}"

    private fun request(url: String) = HttpRequest.newBuilder(URI(url))
        .timeout(Duration.ofSeconds(60))
        .header("Accept", "application/atom+xml, application/xml;q=0.9, */*;q=0.8")
        .GET().build()

    private suspend fun fetchXml(url: String): Pair<Element, String> {
        val response = http.sendAsync(request(url), HttpResponse.BodyHandlers.ofByteArray()).await()
        check(response.statusCode() in 200..299) { "HTTP ${response.statusCode()}" }
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val root = withContext(Dispatchers.IO) { factory.newDocumentBuilder().parse(response.body().inputStream()).documentElement }
        return root to response.uri().toString()
    }

    private suspend fun fetchFeed(url: String): OpdsFeed {
        val (root, baseUrl) = fetchXml(url)
        return parseOpdsFeed(root, baseUrl)
    }

    private suspend fun searchResultsUrl(searchUrl: String, query: String): String {
        if ("{searchTerms}" in searchUrl) return fillSearchTemplate(searchUrl, query)
        val (description, baseUrl) = fetchXml(searchUrl)
        val templates = description.getElementsByTagNameNS("*", "Url").let { urls ->
            (0 until urls.length).map { urls.item(it) as Element }
        }
        val template = (templates.firstOrNull { it.getAttribute("type").startsWith("application/atom+xml") } ?: templates.firstOrNull())
            ?.getAttribute("template")?.takeIf { it.isNotBlank() }
            ?: error("the search description has no URL template")
        return fillSearchTemplate(resolveOpdsUrl(baseUrl, template), query)
    }
}

/** The template with the query in {searchTerms} and every other (optional) parameter left empty. */
internal fun fillSearchTemplate(template: String, query: String): String =
    template.replace("{searchTerms}", URLEncoder.encode(query.trim(), Charsets.UTF_8).replace("+", "%20"))
        .replace(Regex("\\{[^}]*\\}"), "")

/**
 * href resolved against base (RFC 3986: a bare "?query" keeps the base's path, which URI.resolve
 * drops); template braces ({searchTerms}, {pageNumber}) are kept as they are.
 */
internal fun resolveOpdsUrl(base: String, href: String): String {
    val reference = href.trim().replace("{", "%7B").replace("}", "%7D").replace(" ", "%20")
    val resolved = if (reference.startsWith("?")) URI(base.substringBefore('#').substringBefore('?') + reference) else URI(base).resolve(reference)
    return resolved.toString().replace("%7B", "{").replace("%7D", "}")
}

private fun Element.children(localName: String): List<Element> =
    (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }
        .filter { it.namespaceURI == ATOM_NS && it.localName == localName }

private fun Element.childText(localName: String): String? =
    children(localName).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }

/**
 * The feed's entries and its next and search links. A link whose rel starts with the acquisition
 * rel is an acquisition, the page-streaming rel gives the page template and count, and another Atom
 * feed link (not a single entry's) is where a navigation entry leads.
 */
internal fun parseOpdsFeed(root: Element, baseUrl: String): OpdsFeed {
    val feedLinks = root.children("link")
    fun feedLink(rel: String) = feedLinks.firstOrNull { it.getAttribute("rel") == rel }
        ?.getAttribute("href")?.takeIf { it.isNotBlank() }?.let { resolveOpdsUrl(baseUrl, it) }
    val entries = root.children("entry").map { entry ->
        var navigationUrl: String? = null
        var streamTemplate: String? = null
        var streamCount: Int? = null
        val acquisitions = mutableListOf<OpdsAcquisition>()
        for (link in entry.children("link")) {
            val rel = link.getAttribute("rel")
            val type = link.getAttribute("type")
            val href = link.getAttribute("href").takeIf { it.isNotBlank() }?.let { resolveOpdsUrl(baseUrl, it) } ?: continue
            when {
                rel.startsWith(ACQUISITION_REL) -> acquisitions += OpdsAcquisition(href, type, rel)
                rel == PSE_STREAM_REL -> {
                    streamTemplate = href
                    streamCount = link.getAttributeNS(PSE_NS, "count").toIntOrNull()
                }
                navigationUrl == null && type.startsWith("application/atom+xml") && "type=entry" !in type -> navigationUrl = href
            }
        }
        val title = entry.childText("title") ?: ""
        OpdsEntry(
            id = entry.childText("id") ?: navigationUrl ?: acquisitions.firstOrNull()?.href ?: title,
            title = title,
            author = entry.children("author").firstOrNull()?.childText("name"),
            summary = entry.childText("summary") ?: entry.childText("content"),
            navigationUrl = navigationUrl,
            acquisitions = acquisitions,
            streamUrlTemplate = streamTemplate,
            streamPageCount = streamCount,
        )
    }
    return OpdsFeed(root.childText("title"), entries, feedLink("next"), feedLink("search"))
}
