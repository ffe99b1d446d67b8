package com.zenrivia.reader.shared

/** A position in a text book: a chapter and a character offset into its text. */
data class ReaderLocator(
    val chapterIndex: Int? = null,
    val chapterOffset: Int = 0,
)
