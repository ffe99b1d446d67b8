/*
 * Adapts copySelection into a function object, sending every selection it receives to the stored
 * clipboard manager.
 */
package com.zenrivia.reader.desktop

private class PdfCopySelectionCallback(
    private val clipboardManager: androidx.compose.ui.platform.ClipboardManager
) : (DesktopPdfTextSelection) -> Unit {
    override fun invoke(selection: DesktopPdfTextSelection) {
        copySelection(clipboardManager, selection)
    }
}
