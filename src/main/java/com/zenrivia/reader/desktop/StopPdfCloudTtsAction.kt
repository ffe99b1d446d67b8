/*
 * Wraps the state needed to stop cloud text-to-speech for the open PDF in a no-argument callback
 * that passes it on to stopPdfCloudTts.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExtrasState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Forwards to stopPdfCloudTts with the captured reader screen state. */
internal class StopPdfCloudTtsAction(
    private val pdfScope: CoroutineScope,
    private val pdfTtsJobDelegate: MutableState<Job?>,
    private val ttsAdapter: DesktopGeminiCloudTtsAdapter,
    private val pdfExtrasStateDelegate: MutableState<ReaderExtrasState>,
    private val cloudTtsControlsAvailable: Boolean,
    private val aiByokSettings: ReaderAiByokSettings,
    private val document: DesktopPdfDocument,
) : () -> Unit {
    /**
     * pdfTtsJobDelegate and pdfExtrasStateDelegate are holders, so the callee reads and can update
     * their current values. cloudTtsControlsAvailable and aiByokSettings stay as the constructor
     * received them, and later changes reach the callee only through a newly built action.
     */
    override fun invoke() {
        stopPdfCloudTts(
            pdfScope,
            pdfTtsJobDelegate,
            ttsAdapter,
            pdfExtrasStateDelegate,
            cloudTtsControlsAvailable,
            aiByokSettings,
            document,
        )
    }
}
