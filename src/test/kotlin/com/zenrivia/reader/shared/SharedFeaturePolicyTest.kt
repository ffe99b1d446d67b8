/*
 * Checks that the feature policy passes an external-lookup URL to its opener callback only when
 * externalLookup is on, with the query trimmed first.
 */
package com.zenrivia.reader.shared

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SharedFeaturePolicyTest {
    @Test
    fun externalLookupOpensTheEncodedQueryOnlyWhenOffered() {
        val opened = mutableListOf<String>()
        SharedFeaturePolicy(externalLookup = true) { opened += it }.openReaderExternalLookup(ReaderExternalLookupAction.SEARCH, " a&b ")
        SharedFeaturePolicy(externalLookup = false) { opened += it }.openReaderExternalLookup(ReaderExternalLookupAction.SEARCH, "c")
        assertEquals(listOf(externalLookupUrl(ReaderExternalLookupAction.SEARCH, "a&b")), opened)
        // The ampersand must arrive as %26, so it stays part of the query instead of splitting it.
        assertEquals(true, opened.single().endsWith("a%26b"))
    }
}
