package com.zenrivia.reader.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun DesktopPdfFileActionNoticeDialog(
    notice: DesktopPdfFileActionNotice,
    onDismissRequest: () -> Unit
) {
    val confirmButton = @Composable {
        TextButton(onClick = onDismissRequest) {
            Text("OK")
        }
    }
    val title = @Composable {
        Text(notice.title)
    }
    // Error notices use the error color, everything else the regular surface text color.
    val text = @Composable {
        Text(
            text = notice.message,
            color = if (notice.isError) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
    }
    // OK and an outside dismissal share one callback, so callers cannot tell them apart.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        title = title,
        text = text
    )
}

@Composable
private fun DesktopPdfExportChoiceDialog(
    title: String,
    message: String,
    onOriginal: () -> Unit,
    onAnnotated: () -> Unit,
    onDismiss: () -> Unit
) {
    val annotated = @Composable {
        TextButton(onClick = onAnnotated) {
            Text("Export annotated")
        }
    }
    // Both buttons go in the dismiss slot, so "Export original" and "Cancel" render side by side.
    // "Export annotated" alone sits in the confirm slot.
    val originalOrDismiss = @Composable {
        TextButton(onClick = onOriginal) {
            Text("Export original")
        }
        TextButton(onClick = onDismiss) {
            Text("Cancel")
        }
    }
    val titleContent = @Composable {
        Text(title)
    }
    val text = @Composable {
        Text(message)
    }
    // Closing the dialog by any route other than a button calls onDismiss, the same as Cancel, so
    // neither export callback runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = annotated,
        dismissButton = originalOrDismiss,
        title = titleContent,
        text = text
    )
}
