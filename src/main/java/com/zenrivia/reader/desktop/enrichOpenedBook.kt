/*
 * Delegates enrichment of one opened book to DesktopFolderMetadataExtractor and returns its
 * result.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem

suspend fun enrichOpenedBook(book: BookItem): BookItem =
    DesktopFolderMetadataExtractor.enrichOpenedBook(book)
