package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun pdfCloudTtsUnavailableMessage(stringResolver: SharedStringResolver): String =
    pdfString(stringResolver, "desktop_cloud_tts_signed_in_credits_required_desc", "Cloud TTS needs a signed-in account with credits. Pro and credits can only be purchased from the Android app.")

private fun pdfReadScopeLabel(stringResolver: SharedStringResolver, readScope: ReaderTtsReadScope): String =
    when (readScope) {
        ReaderTtsReadScope.PAGE -> pdfString(stringResolver, "desktop_page", "Page")
        ReaderTtsReadScope.CHAPTER -> pdfString(stringResolver, "chapter", "Chapter")
        ReaderTtsReadScope.BOOK -> pdfString(stringResolver, "desktop_from_here", "From here")
    }

// Applies the transform only while the given session is still the current one.
private fun updatePdfTtsSession(
    ttsSessionId: Long,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    transform: (ReaderExtrasState) -> ReaderExtrasState,
) {
    // A late update from an older session would otherwise overwrite the state of a newer one.
    if (pdfExtrasState.value.cloudTts.progress.sessionId == ttsSessionId) {
        pdfExtrasState.value = transform(pdfExtrasState.value)
    }
}

private fun stopPdfCloudTts(
    pdfScope: CoroutineScope,
    pdfTtsJob: MutableState<Job?>,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    cloudTtsControlsAvailable: Boolean,
    aiByokSettings: ReaderAiByokSettings,
    document: DesktopPdfDocument,
) {
    logDesktopTts("pdf_stop_requested")
    // Cancel the running job before the stop coroutine starts, so it cannot keep reading or write
    // progress after the stop. Clearing the reference means a second stop finds no job to cancel.
    pdfTtsJob.value?.cancel()
    pdfTtsJob.value = null
    pdfScope.launch {
        ttsAdapter.stop()
        // The stopped state is written only after adapter.stop() returns, so "Stopped" appears
        // once playback has halted.
        pdfExtrasState.value =
            pdfExtrasState.value.copy(
                cloudTts =
                    pdfCloudTtsStoppedState(
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        settings = aiByokSettings,
                        adapter = ttsAdapter,
                        document = document,
                        statusLabel = "Stopped",
                    ),
            )
    }
}

private fun pauseResumePdfCloudTts(
    pdfScope: CoroutineScope,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
) {
    val current = pdfExtrasState.value.cloudTts
    // Paused is checked before playing. When neither flag is set, the toggle does nothing.
    if (current.isPaused) {
        pdfScope.launch {
            ttsAdapter.resume()
            // State is read again inside the coroutine rather than taken from current, so changes
            // made while resume ran are kept. With no position label, the status falls back to
            // "Reading".
            pdfExtrasState.value =
                pdfExtrasState.value.copy(
                    cloudTts =
                        pdfExtrasState.value.cloudTts.copy(
                            isPlaying = true,
                            isPaused = false,
                            statusLabel = pdfExtrasState.value.cloudTts.progress.currentPositionLabel ?: "Reading",
                        ),
                )
        }
    } else if (current.isPlaying) {
        pdfScope.launch {
            ttsAdapter.pause()
            pdfExtrasState.value =
                pdfExtrasState.value.copy(
                    cloudTts =
                        pdfExtrasState.value.cloudTts.copy(
                            isPlaying = false,
                            isPaused = true,
                            statusLabel = "Paused",
                        ),
                )
        }
    }
}

private fun clearPdfCloudTtsCache(
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    document: DesktopPdfDocument,
    aiByokSettings: ReaderAiByokSettings,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    stringResolver: SharedStringResolver,
) {
    // The cache is keyed by document title and sanitized speaker id, so only the current speaker's
    // audio is cleared.
    ttsAdapter.clearBookCacheForSpeaker(
        bookId = document.title,
        preferredSpeakerId = aiByokSettings.sanitized().ttsSpeakerId,
    )
    pdfExtrasState.value =
        pdfExtrasState.value.copy(
            cloudTts =
                pdfExtrasState.value.cloudTts.copy(
                    statusLabel = pdfString(stringResolver, "desktop_voice_cache_cleared", "Voice cache cleared"),
                    cacheSummary =
                        currentPdfTtsCacheSummary(
                            adapter = ttsAdapter,
                            document = document,
                            settings = aiByokSettings,
                        ),
                ),
        )
}
