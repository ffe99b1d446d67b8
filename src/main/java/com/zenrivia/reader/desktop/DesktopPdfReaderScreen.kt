package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfSpreadLayout
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.readerString

@Composable
private fun desktopPdfPageLabel(
    pageIndex: Int,
    pageCount: Int,
    displayMode: PdfDisplayMode,
    settings: ReaderSettings,
): String {
    // Outside pagination the label is one 1-based page, clamped to the document. For example,
    // index 7 of 5 pages gives "5", and 0 pages gives "1" rather than "0".
    val rangeLabel = if (displayMode == PdfDisplayMode.PAGINATION) {
        PdfSpreadLayout.pageRangeLabel(pageIndex, pageCount, settings)
    } else {
        (pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0)) + 1).toString()
    }
    // A label containing '-' spans more than one page.
    return if (rangeLabel.contains('-')) {
        // The range stays a string, so "3-4" passes through unchanged.
        readerString(
            "desktop_pdf_pages_of_count",
            "Pages %1\$s of %2\$d",
            rangeLabel,
            pageCount,
        )
    } else {
        readerString(
            "desktop_pdf_page_of_count",
            "Page %1\$s of %2\$d",
            rangeLabel,
            pageCount,
        )
    }
}

@Composable
private fun DesktopPdfExportChoiceDialog(
    title: String,
    message: String,
    onOriginal: () -> Unit,
    onAnnotated: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Annotated export is the confirm action. Original export and Cancel share the dismiss slot,
    // and closing the dialog any other way calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAnnotated) {
                Text(readerString("desktop_pdf_export_annotated", "Annotated PDF"))
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onOriginal) {
                    Text(readerString("desktop_pdf_export_original", "Original PDF"))
                }
                TextButton(onClick = onDismiss) {
                    Text(readerString("cancel", "Cancel"))
                }
            }
        },
        title = { Text(title) },
        text = { Text(message) },
    )
}
