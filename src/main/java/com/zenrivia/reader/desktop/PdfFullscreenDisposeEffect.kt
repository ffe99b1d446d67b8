/*
 * Tears down a fullscreen PDF view when its Compose effect leaves: it cancels the running jobs,
 * leaves fullscreen if needed, then closes the document.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

internal class PdfFullscreenDisposeEffect(
    private val zoomCommitJob: AtomicReference<Job?>,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val document: DesktopPdfDocument,
    private val renderJobState: MutableState<Job?>,
    private val pdfTtsJobState: MutableState<Job?>,
    private val currentPdfFullscreenState: State<Boolean>,
    private val currentOnPdfFullscreenChangeState: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        renderJobState.value?.cancel()
        pdfTtsJobState.value?.cancel()
        // getAndSet(null) clears each zoom slot in one atomic step, so the job is cancelled once
        // and no longer referenced.
        zoomCommitJob.getAndSet(null)?.cancel()
        zoomAnchorJob.getAndSet(null)?.cancel()
        if (currentPdfFullscreenState.value) {
            currentOnPdfFullscreenChangeState.value.invoke(false)
        }
        // Closed last, after the jobs above were cancelled.
        document.close()
    }
}
