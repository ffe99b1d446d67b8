package com.zenrivia.reader.shared

/** A file chosen for import: where it is, and the name it was chosen under. */
data class ImportedBookFile(
    val path: String,
    val name: String,
)
