package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft

/**
 * Needs only the draft holder. The new bounds arrive with each call and are forwarded by position.
 */
internal class UpdateActiveTextDraftBoundsRef(
    private val activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
) : Function1<PdfPageBounds, Unit> {
    override fun invoke(p1: PdfPageBounds) {
        updateActiveTextDraftBounds(activeTextDraftDelegate, p1)
    }
}
