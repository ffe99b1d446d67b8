/*
 * Prepares imported book files by handing the whole list to the desktop book importer.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.ImportedBookFile

internal fun prepareImportedFiles(
    desktopBookImporter: DesktopBookImporter,
    files: List<ImportedBookFile>,
): DesktopPreparedImport = desktopBookImporter.prepareImports(files)
