package com.zenrivia.reader.shared

/** The reader a book opens in. */
enum class ReaderFeatureSurface {
    PDF_VIEWER,
    EPUB_READER,
    TEXT_READER,
}
