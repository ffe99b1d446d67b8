package com.zenrivia.reader.shared.pdf

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.reader.ReaderSettings

/**
 * Page arithmetic of PDF pagination. With pdfTwoPageSpread the pages pair up from the first
 * (indices 0-1, 2-3, ...) and every index stands for the first page of its spread.
 */
object PdfSpreadLayout {
    fun normalizePageIndex(pageIndex: Int, pageCount: Int, settings: ReaderSettings): Int {
        val page = pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        return if (settings.pdfTwoPageSpread) page - page % 2 else page
    }

    fun previousPageIndex(pageIndex: Int, pageCount: Int, settings: ReaderSettings): Int =
        normalizePageIndex(normalizePageIndex(pageIndex, pageCount, settings) - step(settings), pageCount, settings)

    fun nextPageIndex(pageIndex: Int, pageCount: Int, settings: ReaderSettings): Int =
        normalizePageIndex(normalizePageIndex(pageIndex, pageCount, settings) + step(settings), pageCount, settings)

    /** "3" for one page, "3-4" for a spread (one-based). */
    fun pageRangeLabel(pageIndex: Int, pageCount: Int, settings: ReaderSettings): String {
        val first = normalizePageIndex(pageIndex, pageCount, settings)
        val last = lastVisiblePage(first, pageCount, settings)
        return if (last > first) "${first + 1}-${last + 1}" else "${first + 1}"
    }

    /** The share of the document read up to the last page on screen, from 0 to 100. */
    fun progressPercent(pageIndex: Int, pageCount: Int, settings: ReaderSettings): Float {
        val first = normalizePageIndex(pageIndex, pageCount, settings)
        return (lastVisiblePage(first, pageCount, settings) + 1).toFloat() / pageCount.coerceAtLeast(1) * 100f
    }

    private fun step(settings: ReaderSettings): Int = if (settings.pdfTwoPageSpread) 2 else 1

    private fun lastVisiblePage(first: Int, pageCount: Int, settings: ReaderSettings): Int =
        if (settings.pdfTwoPageSpread && first + 1 < pageCount) first + 1 else first
}

/** The gap between pages of the vertical list: the default gap, or none when the setting hides it. */
fun pdfVerticalPageGapDp(visible: Boolean, default: Dp): Dp = if (visible) default else 0.dp

/** Where the reader stood, saved when it leaves and restored when the document opens again. */
data class SharedPdfReaderViewport(
    val pageIndex: Int,
    val displayMode: PdfDisplayMode,
    val zoom: Float,
    val horizontalScroll: Int,
    val verticalScroll: Int,
    val firstVisibleItemIndex: Int,
    val firstVisibleItemScrollOffset: Int,
) {
    fun sanitized(pageCount: Int, zoomSpec: PdfZoomSpec): SharedPdfReaderViewport {
        val lastPage = (pageCount - 1).coerceAtLeast(0)
        return copy(
            pageIndex = pageIndex.coerceIn(0, lastPage),
            zoom = zoomSpec.clamp(zoom),
            horizontalScroll = horizontalScroll.coerceAtLeast(0),
            verticalScroll = verticalScroll.coerceAtLeast(0),
            firstVisibleItemIndex = firstVisibleItemIndex.coerceIn(0, lastPage),
            firstVisibleItemScrollOffset = firstVisibleItemScrollOffset.coerceAtLeast(0),
        )
    }
}
