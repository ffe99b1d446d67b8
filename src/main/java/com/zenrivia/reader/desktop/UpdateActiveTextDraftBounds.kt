/*
 * Wraps updateActiveTextDraftBounds as a one-argument function value, binding the active
 * text-draft state so callers supply only the new page bounds.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft

internal class UpdateActiveTextDraftBounds(
    private val activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
) : (PdfPageBounds) -> Unit {
    override fun invoke(bounds: PdfPageBounds) {
        updateActiveTextDraftBounds(activeTextDraftDelegate, bounds)
    }
}
