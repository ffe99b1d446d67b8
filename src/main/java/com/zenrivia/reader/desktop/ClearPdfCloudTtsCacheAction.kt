/*
 * Binds the five inputs of clearPdfCloudTtsCache into a () -> Unit object, so the call can be
 * passed on as a plain callback.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ui.SharedStringResolver

private class ClearPdfCloudTtsCacheAction(
    private val ttsAdapter: DesktopGeminiCloudTtsAdapter,
    private val document: DesktopPdfDocument,
    private val aiByokSettings: ReaderAiByokSettings,
    private val pdfExtrasStateDelegate: MutableState<ReaderExtrasState>,
    private val stringResolver: SharedStringResolver
) : () -> Unit {
    override fun invoke() {
        // The holder is passed rather than its value, so the callee reads and writes the live
        // extras state.
        clearPdfCloudTtsCache(ttsAdapter = ttsAdapter,
            document = document,
            aiByokSettings = aiByokSettings,
            pdfExtrasState = pdfExtrasStateDelegate,
            stringResolver = stringResolver)
    }
}
