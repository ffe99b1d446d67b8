/*
 * Adapts updatePdfReaderSettings to a one-argument (ReaderSettings) -> Unit callback by binding
 * the outer change listener and the shared settings holder at construction.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.reader.ReaderSettings

// Forwards new reader settings to the screen's settings update handler.
internal class PdfReaderScreenUpdateReaderSettings(
    private val onReaderSettingsChange: (ReaderSettings) -> Unit,
    private val pdfReaderSettings: MutableState<ReaderSettings>
) : (ReaderSettings) -> Unit {
    override fun invoke(settings: ReaderSettings) {
        updatePdfReaderSettings(onReaderSettingsChange, pdfReaderSettings, settings)
    }
}
