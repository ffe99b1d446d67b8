/*
 * Adapts the active text draft holder into a function that hands each bounds value to
 * updateActiveTextDraftBounds.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft

internal class UpdateActiveTextDraftBoundsRef(
    private val activeTextDraft: MutableState<SharedPdfTextDraft?>,
) : (PdfPageBounds) -> Unit {
    /**
     * Only the draft holder is captured, and the bounds arrive with each call.
     */
    override fun invoke(bounds: PdfPageBounds) = updateActiveTextDraftBounds(activeTextDraft, bounds)
}
