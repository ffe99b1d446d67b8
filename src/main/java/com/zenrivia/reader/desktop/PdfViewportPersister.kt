/*
 * Records the latest viewport for a PDF page view and, after a 300 ms pause, hands it to
 * persistPdfViewport along with the view's scroll, list, zoom and settings state.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfReaderViewport
import com.zenrivia.reader.shared.reader.ReaderSettings
import kotlinx.coroutines.delay

/**
 * Holds no state of its own: every field is a reference shared with the caller, so
 * persistPdfViewport sees their values when it runs, not their values at construction.
 */
internal class PdfViewportPersister(
    private val latestPdfViewport: MutableState<SharedPdfReaderViewport>,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val verticalListState: LazyListState,
    private val document: DesktopPdfDocument,
    private val zoomSpec: PdfZoomSpec,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    private val latestOnPageStateChange: State<(Int, Float, SharedPdfReaderViewport) -> Unit>,
    private val displayMode: PdfDisplayMode,
    private val pdfReaderSettings: MutableState<ReaderSettings>
) {
    suspend operator fun invoke(viewport: SharedPdfReaderViewport) {
        // Written before the wait, so the shared value tracks the newest viewport even when this
        // call never reaches persistence.
        latestPdfViewport.value = viewport
        // Debounce: only persist once the viewport has stopped changing.
        delay(300L)
        // The delay is cancellable, so cancelling the coroutine during it skips persistence for
        // this viewport; latestPdfViewport is passed too and may by then hold a newer viewport
        // than viewport.
        persistPdfViewport(
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            verticalListState = verticalListState,
            document = document,
            zoomSpec = zoomSpec,
            pdfState = pdfState,
            pdfZoomPreview = pdfZoomPreview,
            latestPdfViewport = latestPdfViewport,
            latestOnPageStateChange = latestOnPageStateChange,
            displayMode = displayMode,
            pdfReaderSettings = pdfReaderSettings,
            viewport = viewport
        )
    }
}
