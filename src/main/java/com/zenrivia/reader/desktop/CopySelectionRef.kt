/*
 * Wraps a clipboard manager as a one-argument function that hands each selection to copySelection.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.platform.ClipboardManager

private class CopySelectionRef(
    private val clipboardManager: ClipboardManager,
) : (DesktopPdfTextSelection) -> Unit {
    override fun invoke(selection: DesktopPdfTextSelection) =
        copySelection(clipboardManager, selection)
}
