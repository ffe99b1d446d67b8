/*
 * Covers how a text annotation draft is sized from its text, how a highlighter palette is cleaned,
 * and how render scale is capped by a pixel budget.
 */
package com.zenrivia.reader.shared.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PdfMarkupTest {
    private val canvas = IntSize(1000, 1000)

    @Test
    fun aTextDraftGrowsWithItsTextAndBecomesATextAnnotation() {
        val style = SharedPdfTextStyleConfig(fontSize = 20f, colorArgb = 0xFF000000.toInt())
        val draft = SharedPdfTextAnnotationDefaults.createDraft("text_1", 2, PdfPagePoint(0.5f, 0.5f, 1), canvas, style, 1)
            .withText("a line of thirty characters...\nsecond", canvas)
        // Right edge: 0.5 + 31 * 20 * 0.6 / 1000 = 0.872 of the page width.
        assertEquals(0.5f + 31 * 20f * 0.6f / 1000, draft.bounds.right, 1e-4f)
        // Two lines at 1.3 times the font size: 0.5 + 52 / 1000 = 0.552.
        assertEquals(0.5f + 2 * 20f * 1.3f / 1000, draft.bounds.bottom, 1e-4f)
        // Offset (600, 510) is (0.6, 0.51) on the 1000-pixel canvas, inside the draft on page 2
        // but not on page 1.
        assertTrue(draft.containsOffset(2, Offset(600f, 510f), canvas))
        assertFalse(draft.containsOffset(1, Offset(600f, 510f), canvas))
        val annotation = draft.toAnnotation()
        assertEquals(PdfAnnotationKind.TEXT, annotation.kind)
        assertEquals(draft.bounds, annotation.rect)
        assertEquals(style, annotation.sharedPdfTextStyle())
    }

    @Test
    fun theHighlighterPaletteIsTranslucentWithoutRepeats() {
        val palette = SharedPdfHighlighterPalette(listOf(0xFFFFEB3B.toInt(), 0x33FFEB3B, 0xFF4FC3F7.toInt())).sanitized()
        // Both yellows end as 0x66FFEB3B, so only one remains, and first-seen order is kept.
        assertEquals(listOf(0x66FFEB3B, 0x664FC3F7), palette.colors)
    }

    @Test
    fun renderScaleIsCappedByThePixelBudget() {
        val spec = PdfZoomSpec(maximumZoom = 8f, maxRenderPixels = 4_000_000)
        // At scale 2, a 500 by 500 page is 1,000,000 pixels, within budget. A request for 6 stops
        // at 4, where 2000 * 2000 = 4,000,000. With a zero size, a request for 9 yields
        // maximumZoom, 8.
        assertEquals(2f, spec.safeRenderScale(500f, 500f, 2f))
        assertEquals(4f, spec.safeRenderScale(500f, 500f, 6f))
        assertEquals(8f, spec.safeRenderScale(0f, 0f, 9f))
    }
}
