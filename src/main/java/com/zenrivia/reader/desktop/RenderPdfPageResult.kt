/*
 * Wraps one DesktopPdfium page render in a Result, so any thrown Throwable becomes a failure
 * instead of propagating.
 */
package com.zenrivia.reader.desktop

internal fun renderPdfPageResult(
    document: DesktopPdfDocument,
    pageIndex: Int,
    safeScale: Float,
): Result<DesktopPdfPageRender> {
    return try {
        Result.success(DesktopPdfium.renderPage(document, pageIndex, safeScale))
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
}
