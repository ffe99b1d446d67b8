/*
 * Document title, author and description, each defaulting to null.
 */
package com.zenrivia.reader.desktop

internal data class DesktopPdfMetadata(
    val title: String? = null,
    val author: String? = null,
    val description: String? = null
)
