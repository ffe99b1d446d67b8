/*
 * Prints a desktop PDF document, then returns the message resolved for the print-dialog-finished
 * key.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun printDialogFinished(
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
): String {
    // The message is returned only after this IO-dispatcher block completes.
    withContext(Dispatchers.IO) {
        printDesktopPdfDocument(document)
    }
    return stringResolver.pdfString(
        key = "desktop_print_dialog_finished",
        fallback = "The print dialog has finished.",
    )
}
