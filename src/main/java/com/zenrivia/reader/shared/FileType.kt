package com.zenrivia.reader.shared

/** The kinds of book file the reader opens: PDF, PPTX and comics (CBZ) in the PDF viewer, EPUB and plain text in the text reader. */
enum class FileType {
    PDF,
    EPUB,
    TXT,
    PPTX,
    CBZ,
}
