package com.zenrivia.reader.shared

/** A position in a text book. */
data class ReaderLocator(
    val chapterIndex: Int? = null,
)
