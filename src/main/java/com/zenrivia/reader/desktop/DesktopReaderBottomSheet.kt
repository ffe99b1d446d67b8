/*
 * Shows a titled sheet at the bottom of the reader with a close button and a scrolling body. The
 * title for an annotation's sheet comes from its kind.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.ui.readerString

/** A sheet at the foot of the reader: a title, a close button and the [content] below. */
@Composable
internal fun DesktopReaderBottomSheet(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // A high zIndex draws the sheet over the reader's other content, and the full-size box pins it
    // to the bottom centre.
    Box(Modifier.fillMaxSize().zIndex(100f), contentAlignment = Alignment.BottomCenter) {
        // The sheet is at most 720 dp wide and narrower windows get the full width, always inset
        // by 16 dp.
        Surface(
            tonalElevation = 6.dp,
            shadowElevation = 6.dp,
            shape = MaterialTheme.shapes.large,
            modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth().padding(16.dp),
        ) {
            // Capped at 420 dp so a long body scrolls inside the sheet instead of covering the
            // reader.
            Column(Modifier.padding(16.dp).heightIn(max = 420.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted title takes the spare width and pushes the close button to the
                    // right end.
                    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text(readerString("close", "Close")) }
                }
                // Only the body scrolls; the title row and close button stay in view.
                Column(Modifier.verticalScroll(rememberScrollState())) { content() }
            }
        }
    }
}

/** The title of an annotation's sheet, after its kind. */
internal fun desktopSheetTitle(annotation: SharedPdfAnnotation): String = when (annotation.kind) {
    // The when covers every kind, so a new PdfAnnotationKind does not compile until it is given a
    // title here.
    PdfAnnotationKind.HIGHLIGHT -> readerString("desktop_pdf_highlight", "Highlight")
    PdfAnnotationKind.TEXT -> readerString("desktop_pdf_text_box", "Text box")
    PdfAnnotationKind.INK -> readerString("desktop_pdf_ink", "Drawing")
}
