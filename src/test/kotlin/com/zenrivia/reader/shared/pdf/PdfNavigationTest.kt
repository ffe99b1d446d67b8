/*
 * Checks back and forward jump history, and how page steps, labels and progress differ between
 * single pages and two-page spreads.
 */
package com.zenrivia.reader.shared.pdf

import com.zenrivia.reader.shared.reader.ReaderSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PdfNavigationTest {
    @Test
    fun jumpHistoryStepsBackAndForward() {
        // Recording 2 to 8 offers 2 as back; stepping back lands on 2 and offers 8 as forward, and
        // stepping forward reverses that.
        val jumped = SharedPdfJumpHistory().record(from = 2, to = 8, pageCount = 10)
        val back = jumped.stepBack()
        assertEquals(2, back.pageIndex)
        assertNull(back.backPage)
        assertEquals(8, back.forwardPage)
        val forward = back.stepForward()
        assertEquals(8, forward.pageIndex)
        assertEquals(2, forward.backPage)
        assertNull(forward.forwardPage)
    }

    @Test
    fun jumpHistoryIgnoresJumpsToTheSamePageOrOutOfTheDocument() {
        val history = SharedPdfJumpHistory().record(1, 3, 10)
        // A jump to the current page, or to index 10 in a 10-page document, returns the history
        // unchanged.
        assertEquals(history, history.record(3, 3, 10))
        assertEquals(history, history.record(3, 10, 10))
    }

    @Test
    fun singlePagesStepByOne() {
        val settings = ReaderSettings()
        assertEquals(4, PdfSpreadLayout.nextPageIndex(3, 10, settings))
        // Next from the last index and previous from 0 stay where they are.
        assertEquals(9, PdfSpreadLayout.nextPageIndex(9, 10, settings))
        assertEquals(0, PdfSpreadLayout.previousPageIndex(0, 10, settings))
        assertEquals("4", PdfSpreadLayout.pageRangeLabel(3, 10, settings))
        // Index 3 of 10 gives 40, matching (3 + 1) / 10 as a percent.
        assertEquals(40f, PdfSpreadLayout.progressPercent(3, 10, settings))
    }

    @Test
    fun spreadsPairPagesFromTheFirst() {
        val settings = ReaderSettings(pdfTwoPageSpread = true)
        // Spreads pair from index 0, so index 3 belongs to spread 2-3, labelled 3-4. Next is 4 and
        // previous is 0, and the lone last index 8 of 9 is labelled 9.
        assertEquals(2, PdfSpreadLayout.normalizePageIndex(3, 9, settings))
        assertEquals(4, PdfSpreadLayout.nextPageIndex(3, 9, settings))
        assertEquals(0, PdfSpreadLayout.previousPageIndex(3, 9, settings))
        assertEquals("3-4", PdfSpreadLayout.pageRangeLabel(3, 9, settings))
        assertEquals("9", PdfSpreadLayout.pageRangeLabel(8, 9, settings))
        // The spread at 2 reports 40, matching its later page, index 3, as (3 + 1) / 10.
        assertEquals(40f, PdfSpreadLayout.progressPercent(2, 10, settings))
    }
}
