package com.zenrivia.reader.shared.reader

enum class ReaderReadingMode {
    PAGINATED,
    SCROLL,
}

/**
 * The reader's settings. pdfTwoPageSpread shows two pages side by side in PDF pagination.
 */
data class ReaderSettings(
    val readingMode: ReaderReadingMode = ReaderReadingMode.PAGINATED,
    val pdfTwoPageSpread: Boolean = false,
    val pdfVerticalPageGapVisible: Boolean = true,
    val pdfPageNumberOverlayVisible: Boolean = false,
)
