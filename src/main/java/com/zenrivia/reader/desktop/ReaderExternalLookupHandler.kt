/*
 * Forwards an external lookup action and its query text unchanged to the feature policy, acting as
 * a two-argument callback.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.ReaderExternalLookupAction
import com.zenrivia.reader.shared.SharedFeaturePolicy

internal class ReaderExternalLookupHandler(
    private val featurePolicy: SharedFeaturePolicy,
) : (ReaderExternalLookupAction, String) -> Unit {
    override fun invoke(action: ReaderExternalLookupAction, query: String) {
        featurePolicy.openReaderExternalLookup(action, query)
    }
}
