/*
 * Turns a scrub position into a call to updatePdfPageScrub, so a page scrubber can take a plain
 * (Float) -> Unit callback while the reader state stays captured here.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.reader.ReaderSettings

/** Forwards a scrub position to updatePdfPageScrub with the captured reader screen state. */
internal class UpdatePdfPageScrubAction(
    private val document: DesktopPdfDocument,
    private val displayMode: PdfDisplayMode,
    private val pageScrubStartPageDelegate: MutableState<Int?>,
    private val pdfStateDelegate: MutableState<SharedPdfReaderState>,
    private val pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    private val pageScrubPreviewDelegate: MutableState<Int?>,
) : (Float) -> Unit {
    /**
     * The position is passed through unchanged as the last argument, and this class applies no
     * clamping or rounding to it.
     */
    override fun invoke(position: Float) {
        // pageScrubStartPageDelegate and pageScrubPreviewDelegate are both MutableState<Int?>, so
        // swapping them in this positional call would compile unnoticed.
        updatePdfPageScrub(
            document,
            displayMode,
            pageScrubStartPageDelegate,
            pdfStateDelegate,
            pdfReaderSettingsDelegate,
            pageScrubPreviewDelegate,
            position,
        )
    }
}
