package com.zenrivia.reader.desktop

import java.io.File

// Progress updates from the generator are ignored.
internal fun generatePdfReflowHtml(document: DesktopPdfDocument, destination: File): Boolean = DesktopPdfReflowGenerator.generateHtmlFile(
    document = document,
    destination = destination,
    startPage = 1,
) {}
