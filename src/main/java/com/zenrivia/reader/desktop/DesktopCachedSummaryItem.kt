/*
 * Immutable record pairing an index with a title and summary.
 */
package com.zenrivia.reader.desktop

/**
 * Equality and hashing compare all three fields, including index.
 */
data class DesktopCachedSummaryItem(
    val index: Int,
    val title: String,
    val summary: String
)
