package com.zenrivia.reader.shared

import java.net.URLEncoder

enum class ReaderExternalLookupAction {
    SEARCH,
}

/** The web address that looks the text up, with the text encoded as a query parameter. */
fun externalLookupUrl(action: ReaderExternalLookupAction, text: String): String {
    val query = URLEncoder.encode(text, Charsets.UTF_8)
    return when (action) {
        ReaderExternalLookupAction.SEARCH -> "https://duckduckgo.com/?q=$query"
    }
}

/**
 * What this build of the app offers. openUrl is how the host opens a web address (the desktop app
 * hands the system browser in).
 */
class SharedFeaturePolicy(
    val externalLookup: Boolean,
    private val openUrl: (String) -> Unit,
) {
    fun openReaderExternalLookup(action: ReaderExternalLookupAction, query: String) {
        val text = query.trim()
        if (!externalLookup || text.isEmpty()) return
        openUrl(externalLookupUrl(action, text))
    }
}
