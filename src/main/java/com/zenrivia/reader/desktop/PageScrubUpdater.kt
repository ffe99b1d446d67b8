/*
 * Binds the fixed inputs of updatePdfPageScrub into a (Float) -> Unit object, so each call
 * supplies only the new Float value.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.reader.ReaderSettings

private class PageScrubUpdater(
    private val document: DesktopPdfDocument,
    private val displayMode: PdfDisplayMode,
    private val pageScrubStartPageDelegate: MutableState<Int?>,
    private val pdfStateDelegate: MutableState<SharedPdfReaderState>,
    private val pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    private val pageScrubPreviewDelegate: MutableState<Int?>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // The value goes through unchanged, with no range check here. The four state holders are
        // passed whole, so the callee sees and updates their contents at call time rather than at
        // construction.
        updatePdfPageScrub(document = document,
            displayMode = displayMode,
            pageScrubStartPage = pageScrubStartPageDelegate,
            pdfState = pdfStateDelegate,
            pdfReaderSettings = pdfReaderSettingsDelegate,
            pageScrubPreview = pageScrubPreviewDelegate,
            value = value)
    }
}
