/*
 * Reads the whole annotation sidecar as text and decodes it; a missing file makes readText throw.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotationSerializer
import java.io.File

internal fun loadDesktopPdfAnnotations(annotationFile: File): List<SharedPdfAnnotation> =
    SharedPdfAnnotationSerializer.decode(annotationFile.readText())
