/*
 * Opens an external search for selected text by passing the feature policy, the SEARCH action and
 * only the selection's text to openPdfExternalLookup.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.ReaderExternalLookupAction
import com.zenrivia.reader.shared.SharedFeaturePolicy

internal class SearchLookupHandler(
    private val featurePolicy: SharedFeaturePolicy,
) : (DesktopPdfTextSelection) -> Unit {
    override fun invoke(selection: DesktopPdfTextSelection) {
        openPdfExternalLookup(featurePolicy, ReaderExternalLookupAction.SEARCH, selection.text)
    }
}
