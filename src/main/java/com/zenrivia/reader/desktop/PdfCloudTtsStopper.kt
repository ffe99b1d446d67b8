/*
 * Wraps stopPdfCloudTts as a no-argument callback. It captures the scope, the job holder, the TTS
 * adapter, the extras state, the controls flag, the key settings and the document, and then
 * forwards them unchanged on each invoke.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExtrasState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PdfCloudTtsStopper(
    private val pdfScope: CoroutineScope,
    private val pdfTtsJob: MutableState<Job?>,
    private val ttsAdapter: DesktopGeminiCloudTtsAdapter,
    private val pdfExtrasState: MutableState<ReaderExtrasState>,
    private val cloudTtsControlsAvailable: Boolean,
    private val aiByokSettings: ReaderAiByokSettings,
    private val document: DesktopPdfDocument,
) : () -> Unit {
    /**
     * cloudTtsControlsAvailable and aiByokSettings are fixed at construction, while pdfTtsJob and
     * pdfExtrasState are read live at call time.
     */
    override fun invoke() {
            stopPdfCloudTts(
                pdfScope = pdfScope,
                pdfTtsJob = pdfTtsJob,
                ttsAdapter = ttsAdapter,
                pdfExtrasState = pdfExtrasState,
                cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                aiByokSettings = aiByokSettings,
                document = document,
            )}
}
