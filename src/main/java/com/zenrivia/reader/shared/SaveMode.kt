package com.zenrivia.reader.shared

/** What "save a copy" writes: the file as it is, or a PDF with the reader's annotations written into it. */
enum class SaveMode {
    ORIGINAL,
    ANNOTATED,
}
