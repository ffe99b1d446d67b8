package com.zenrivia.reader.shared.opds

/** A saved OPDS catalog: the address of its root feed under a name the user sees. */
data class OpdsCatalog(
    val id: String,
    val title: String,
    val url: String,
)

/**
 * One acquisition link of an entry (rel http://opds-spec.org/acquisition or one of its kinds), with
 * the address resolved against the feed's.
 */
data class OpdsAcquisition(
    val href: String,
    val type: String,
    val rel: String,
) {
    /** The file extension a downloaded copy gets, from the MIME type, else from the link's path. */
    val fileExtension: String?
        get() = MIME_EXTENSIONS[type.substringBefore(';').trim().lowercase()]
            ?: href.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase()
                .takeIf { it in MIME_EXTENSIONS.values }

    private companion object {
        val MIME_EXTENSIONS = mapOf(
            "application/pdf" to "pdf",
            "application/epub+zip" to "epub",
            "application/vnd.comicbook+zip" to "cbz",
            "application/x-cbz" to "cbz",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "pptx",
        )
    }
}

/**
 * An entry of a feed. A navigation entry has navigationUrl (the feed it leads to); a book has
 * acquisitions, and, when the server streams its pages (OPDS page streaming), a page URL template
 * with {pageNumber} and the page count.
 */
data class OpdsEntry(
    val id: String,
    val title: String,
    val author: String? = null,
    val summary: String? = null,
    val navigationUrl: String? = null,
    val acquisitions: List<OpdsAcquisition> = emptyList(),
    val streamUrlTemplate: String? = null,
    val streamPageCount: Int? = null,
)

/** An entry's download: running with its progress (null while the size is unknown), or done with what came of it. */
data class SharedOpdsDownloadState(
    val isDownloading: Boolean,
    val progress: Float?,
    val message: String? = null,
)

/**
 * What the catalog screen shows: the saved catalogs, the open catalog's current feed (its entries,
 * next page and search link), whether a step back exists, loading and error, and each entry's download.
 */
data class SharedOpdsScreenState(
    val catalogs: List<OpdsCatalog> = emptyList(),
    val catalog: OpdsCatalog? = null,
    val feedUrl: String? = null,
    val feedTitle: String? = null,
    val entries: List<OpdsEntry> = emptyList(),
    val nextPageUrl: String? = null,
    val searchUrl: String? = null,
    val canGoBack: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val downloadingState: Map<String, SharedOpdsDownloadState> = emptyMap(),
)
