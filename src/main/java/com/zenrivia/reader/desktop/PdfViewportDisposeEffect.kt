/*
 * Saves the PDF viewport when its Compose effect is disposed. It hands the page scroll states,
 * vertical list state, zoom settings, reader state and callback holders to persistPdfViewport.
 * Because these are captured as holders, persistPdfViewport sees their contents at dispose time,
 * not when the effect was created.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfReaderViewport
import com.zenrivia.reader.shared.reader.ReaderSettings

/**
 * displayMode and zoomSpec are plain values, so they reflect when the effect was created, not when
 * it is disposed.
 */
internal class PdfViewportDisposeEffect(
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val verticalListState: LazyListState,
    private val document: DesktopPdfDocument,
    private val zoomSpec: PdfZoomSpec,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    private val latestPdfViewport: MutableState<SharedPdfReaderViewport>,
    private val latestOnPageStateChange: State<(Int, Float, SharedPdfReaderViewport) -> Unit>,
    private val displayMode: PdfDisplayMode,
    private val pdfReaderSettings: MutableState<ReaderSettings>,
) : DisposableEffectResult {
    override fun dispose() {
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
        )
    }
}
