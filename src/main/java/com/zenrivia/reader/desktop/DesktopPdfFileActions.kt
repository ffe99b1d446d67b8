package com.zenrivia.reader.desktop

/**
 * The file name the save dialog suggests for a copy of [sourceName] (a file name or the book's
 * title): its name without the .pdf extension and with characters no file name may hold replaced,
 * "-annotated" added for the annotated copy, and .pdf. The save dialog is chooseDesktopSaveFile, and
 * savePdfCopy (SavePdfCopy.kt) writes the copy.
 */
internal fun desktopSuggestedPdfFilename(sourceName: String, annotated: Boolean): String {
    val base = sourceName.trim().removeSuffix(".pdf").removeSuffix(".PDF")
        .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_")
        .ifBlank { "document" }
    return if (annotated) "$base-annotated.pdf" else "$base.pdf"
}
