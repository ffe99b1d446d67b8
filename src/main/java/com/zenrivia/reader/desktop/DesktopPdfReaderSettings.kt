package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.reader.ReaderReadingMode
import com.zenrivia.reader.shared.reader.ReaderSettings

/** The reader setting that remembers a PDF display mode. */
internal fun PdfDisplayMode.toDesktopReaderReadingMode(): ReaderReadingMode = when (this) {
    PdfDisplayMode.PAGINATION -> ReaderReadingMode.PAGINATED
    PdfDisplayMode.VERTICAL_SCROLL -> ReaderReadingMode.SCROLL
}

/** The settings the desktop PDF reader keeps; every shared reader setting applies to it as it is. */
internal fun ReaderSettings.toDesktopPdfReaderSettings(): ReaderSettings = this
