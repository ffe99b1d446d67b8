/*
 * Wraps a call to pauseResumePdfCloudTts as a no-argument callback, passing the captured scope,
 * extras state holder and speech adapter on every invocation.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

import com.zenrivia.reader.shared.ReaderExtrasState

import kotlinx.coroutines.CoroutineScope

internal class PauseResumePdfCloudTtsAction(
    private val pdfScope: CoroutineScope,
    private val pdfExtrasStateDelegate: MutableState<ReaderExtrasState>,
    private val ttsAdapter: DesktopGeminiCloudTtsAdapter,
) : () -> Unit {
    override fun invoke() {
        pauseResumePdfCloudTts(
            pdfScope,
            pdfExtrasStateDelegate,
            ttsAdapter,
        )
    }
}
