package com.zenrivia.reader.shared.pdf

/**
 * One step of back/forward history for jumps (links, search results, page picks): the page a jump
 * landed on, the page it came from, and the page a step back left.
 */
data class SharedPdfJumpHistory(
    val pageIndex: Int = 0,
    val backPage: Int? = null,
    val forwardPage: Int? = null,
) {
    /** A jump outside the document, or to the same page, is not recorded. */
    fun record(from: Int, to: Int, pageCount: Int): SharedPdfJumpHistory {
        val pages = 0 until pageCount
        if (from == to || from !in pages || to !in pages) return this
        return SharedPdfJumpHistory(pageIndex = to, backPage = from, forwardPage = null)
    }

    fun stepBack(): SharedPdfJumpHistory {
        val target = backPage ?: return this
        return SharedPdfJumpHistory(pageIndex = target, backPage = null, forwardPage = pageIndex)
    }

    fun stepForward(): SharedPdfJumpHistory {
        val target = forwardPage ?: return this
        return SharedPdfJumpHistory(pageIndex = target, backPage = pageIndex, forwardPage = null)
    }

    /** Forgets both directions; the current page stays. */
    fun clear(): SharedPdfJumpHistory = SharedPdfJumpHistory(pageIndex = pageIndex)
}
