/*
 * Passes the given state's raw library books, with the target book ids, to the folder metadata
 * extractor's import enrichment.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.SharedReaderScreenState

internal fun enrichMetadataForImport(
    next: SharedReaderScreenState,
    targetBookIds: Set<String>,
): DesktopFolderMetadataExtractionResult = DesktopFolderMetadataExtractor.enrichImportedBooks(
    next.rawLibraryBooks,
    targetBookIds,
)
