package com.zenrivia.reader.shared

/** How the PDF reader lays out pages: one page (or spread) at a time, or all pages in a scrolling list. */
enum class PdfDisplayMode {
    PAGINATION,
    VERTICAL_SCROLL,
}

/** Which search matches the page shows: every match, or only the focused one. */
enum class SearchHighlightMode {
    ALL,
    FOCUSED,
}
