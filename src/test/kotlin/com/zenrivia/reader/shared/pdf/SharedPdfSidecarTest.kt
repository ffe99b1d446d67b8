/*
 * Round-trips PDF annotations and bookmarks through the desktop JSON sidecar files in a temporary
 * directory. Also checks that the rich text controller splits one global text into pages and saves
 * them through its callback.
 */
package com.zenrivia.reader.shared.pdf

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenrivia.reader.desktop.loadDesktopPdfAnnotations
import com.zenrivia.reader.desktop.loadDesktopPdfBookmarks
import com.zenrivia.reader.desktop.saveDesktopPdfAnnotationsIfChanged
import com.zenrivia.reader.desktop.saveDesktopPdfBookmarksIfChanged
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SharedPdfSidecarTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun annotationsRoundTripThroughTheSidecar() {
        val file = File(dir, "book.annotations.json")
        // The values include long timestamps, a translucent colour, and quotes and a newline in
        // text, so equality after loading covers the escaping.
        val annotations = listOf(
            SharedPdfAnnotation(
                id = "ink_1", pageIndex = 0, kind = PdfAnnotationKind.INK, tool = PdfInkTool.PEN,
                points = listOf(PdfPagePoint(0.1f, 0.2f, 1_734_000_000_123)), colorArgb = 0xFF1E88E5.toInt(),
                strokeWidth = 3f, createdAt = 1_734_000_000_123,
            ),
            SharedPdfAnnotation(
                id = "highlight_2", pageIndex = 4, kind = PdfAnnotationKind.HIGHLIGHT, tool = PdfInkTool.HIGHLIGHTER,
                rect = PdfPageBounds(0.1f, 0.1f, 0.5f, 0.12f), bounds = listOf(PdfPageBounds(0.1f, 0.1f, 0.5f, 0.12f)),
                text = "quoted \"text\"\n", colorArgb = 0x66FFEB3B, sourceStartIndex = 3, sourceEndIndex = 9, createdAt = 2,
            ),
        )
        // Save reports whether it wrote: true the first time and false when unchanged. Saving an
        // empty list deletes the file instead of writing one.
        assertTrue(saveDesktopPdfAnnotationsIfChanged(annotations, file))
        assertEquals(annotations, loadDesktopPdfAnnotations(file))
        assertFalse(saveDesktopPdfAnnotationsIfChanged(annotations, file))
        assertTrue(saveDesktopPdfAnnotationsIfChanged(emptyList(), file))
        assertFalse(file.exists())
    }

    @Test
    fun bookmarksRoundTripThroughTheSidecar() {
        val file = File(dir, "book.bookmarks.json")
        val bookmarks = listOf(SharedPdfBookmark(2, "Page 3", 5), SharedPdfBookmark(9, "Page 10", 6))
        assertTrue(saveDesktopPdfBookmarksIfChanged(bookmarks, file))
        assertEquals(bookmarks, loadDesktopPdfBookmarks(file))
    }

    @Test
    fun richTextSavesItsPagesAndReloadsThem() {
        var saved: String? = null
        // A controller for 3 pages with text only on page 1. The callback receives the document
        // and keeps its encoded form for the decode check.
        val controller = SharedPdfRichTextController(3, SharedPdfRichDocument(mapOf(1 to "b"))) {
            saved = SharedPdfRichTextSerializer.encode(it)
        }
        val text = controller.globalTextFieldValue.text
        // Pages are joined by form feeds in the global text. Removing b and typing c at the end
        // puts c on the last page, index 2, which becomes active.
        controller.updateValue(TextFieldValue(text.replace("b", "") + "c", TextRange(text.length)))
        assertEquals("\u000C\u000Cc", controller.globalTextFieldValue.text)
        assertEquals(2, controller.activePageIndex)
        // A value without the separators leaves the global text as it was, with both form feeds
        // kept.
        controller.updateValue(TextFieldValue("c"))
        assertEquals("\u000C\u000Cc", controller.globalTextFieldValue.text)
        // saveImmediate hands the current state to the callback at once. Only page 2 holds text,
        // so the document holds just that page.
        runBlocking { controller.saveImmediate() }
        assertEquals(SharedPdfRichDocument(mapOf(2 to "c")), SharedPdfRichTextSerializer.decode(saved!!))
    }
}
