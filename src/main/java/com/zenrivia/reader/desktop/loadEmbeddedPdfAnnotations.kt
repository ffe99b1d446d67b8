/*
 * Delegates loading a PDF document's embedded annotations to DesktopPdfium, returning them as
 * shared annotation objects.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation

suspend fun loadEmbeddedPdfAnnotations(document: DesktopPdfDocument): List<SharedPdfEmbeddedAnnotation> =
    DesktopPdfium.loadEmbeddedAnnotations(document)
