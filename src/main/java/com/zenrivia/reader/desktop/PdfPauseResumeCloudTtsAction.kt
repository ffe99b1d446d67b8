/*
 * Wraps the PDF cloud text-to-speech pause or resume step as a no-argument callback that forwards
 * its scope, extras state holder and adapter to pauseResumePdfCloudTts.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.ReaderExtrasState
import kotlinx.coroutines.CoroutineScope

internal class PdfPauseResumeCloudTtsAction(
    private val pdfScope: CoroutineScope,
    private val pdfExtrasState: MutableState<ReaderExtrasState>,
    private val ttsAdapter: DesktopGeminiCloudTtsAdapter,
) : () -> Unit {
    override fun invoke() {
        pauseResumePdfCloudTts(
            pdfScope = pdfScope,
            pdfExtrasState = pdfExtrasState,
            ttsAdapter = ttsAdapter,
        )
    }
}
