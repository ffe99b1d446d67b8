/*
 * Pairs a zero-based page index with that page's rendered bitmap and size.
 */
package com.zenrivia.reader.desktop

internal data class DesktopPdfPaginatedPageDisplay(
    val pageIndex: Int,
    val render: DesktopPdfPageRender
)
