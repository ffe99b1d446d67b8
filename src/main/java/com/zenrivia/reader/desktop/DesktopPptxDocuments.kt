/*
 * Passes loading of a file straight to DesktopPptxDocument.load, adding nothing.
 */
package com.zenrivia.reader.desktop

import java.io.File

internal object DesktopPptxDocuments {
    fun load(file: File): DesktopPptxDocument {
        return DesktopPptxDocument.load(file)
    }
}
