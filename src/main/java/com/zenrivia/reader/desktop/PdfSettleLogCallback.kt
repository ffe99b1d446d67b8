/*
 * Records each vertical page's root offset as layout reports it, and emits a zoom-settle log line
 * when that offset changes. Scale, whether a preview exists, and both scroll positions are added
 * to the line for context. Scale and preview are fixed at construction, while the scroll values
 * are read at log time.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Offset

internal class PdfSettleLogCallback(
    private val verticalPageRootOffsets: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Offset>,
    private val scale: Float,
    private val verticalZoomPreview: DesktopPdfZoomPreview?,
    private val pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    private val verticalListState: androidx.compose.foundation.lazy.LazyListState,
    private val pdfZoomSettleSequence: androidx.compose.runtime.MutableIntState
) : (Int, Offset) -> Unit {
    override fun invoke(page: Int, offset: Offset) {
        // This is null on a page's first report, so the comparison below is true and that first
        // placement is logged.
        val previousOffset = verticalPageRootOffsets[page]
        // Log only when the page's root offset is new or has moved.
        if (previousOffset != offset) {
            logPdfZoomSettle {
                "page_layout seq=${pdfZoomSettleSequence.intValue} " +
                    "mode=vertical page=${page + 1} " +
                    "prevRoot=${previousOffset.formatLogOffset()} " +
                    "nextRoot=${offset.formatLogOffset()} " +
                    "scale=${scale.formatLogFloat()} preview=${verticalZoomPreview != null} " +
                    "h=${pageHorizontalScrollState.value} " +
                    "list=${verticalListState.firstVisibleItemIndex}:${verticalListState.firstVisibleItemScrollOffset}"
            }
        }
        // Stored on every call, even unchanged ones, so the next comparison is against the most
        // recent offset.
        verticalPageRootOffsets[page] = offset
    }
}
