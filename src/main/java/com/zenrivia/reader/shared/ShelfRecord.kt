package com.zenrivia.reader.shared

/** A named shelf of the library. */
data class ShelfRecord(
    val id: String,
    val name: String,
)

/** One book placed on one shelf. */
data class BookShelfRef(
    val shelfId: String,
    val bookId: String,
)
