package com.zenrivia.reader.shared

/** What the app does with each kind of file: which reader opens it, its name, its extensions. */
object SharedFileCapabilities {
    fun surfaceFor(type: FileType): ReaderFeatureSurface = when (type) {
        FileType.PDF, FileType.PPTX, FileType.CBZ -> ReaderFeatureSurface.PDF_VIEWER
        FileType.EPUB -> ReaderFeatureSurface.EPUB_READER
        FileType.TXT -> ReaderFeatureSurface.TEXT_READER
    }

    fun displayNameFor(type: FileType): String = when (type) {
        FileType.PDF -> "PDF"
        FileType.EPUB -> "EPUB"
        FileType.TXT -> "Text"
        FileType.PPTX -> "PowerPoint"
        FileType.CBZ -> "Comic"
    }

    /** The type a file name's extension names, or null for a file the app doesn't read. */
    fun fileTypeFor(fileName: String): FileType? = when (fileName.substringAfterLast('.', "").lowercase()) {
        "pdf" -> FileType.PDF
        "epub" -> FileType.EPUB
        "txt" -> FileType.TXT
        "pptx" -> FileType.PPTX
        "cbz" -> FileType.CBZ
        else -> null
    }
}
