/*
 * Passes the book snapshot and enabled source folders to
 * DesktopFolderMetadataExtractor.enrichFolderBooks, returning its extraction result unchanged.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem

suspend fun extractFolderMetadata(
    snapshotBooks: List<BookItem>,
    enabledSourceFolders: Set<String>
): DesktopFolderMetadataExtractionResult =
    DesktopFolderMetadataExtractor.enrichFolderBooks(snapshotBooks, enabledSourceFolders)
