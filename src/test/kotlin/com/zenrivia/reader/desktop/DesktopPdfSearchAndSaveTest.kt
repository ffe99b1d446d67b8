/*
 * Checks that the search index builder writes its index file only after it has finished every
 * page, and that a later open restores the indexed page count from that file. Also checks how the
 * suggested save filename is formed. The tests use PDFBox-built files in a JUnit temp directory.
 */
package com.zenrivia.reader.desktop

import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The search index as the reader builds and reuses it, and the name the save dialog suggests. */
class DesktopPdfSearchAndSaveTest {
    @TempDir
    lateinit var dir: File

    /**
     * Three blank pages; the build is expected to report progress once per indexed page.
     */
    private fun threePages(): File = File(dir, "three.pdf").also { file ->
        PDDocument().use { doc ->
            repeat(3) { doc.addPage(PDPage()) }
            doc.save(file)
        }
    }

    @Test
    fun theIndexIsKeptOnlyWhenEveryPageWasIndexed() {
        val pdf = threePages()
        val index = File(dir, "three.index")
        val progress = mutableListOf<Int>()
        val first = DesktopPdfium.load(pdf, null, trustedLocal = true)
        try {
            runBlocking {
                coroutineScope {
                    // The callback cancels the launched job after page 1. Cancellation ends only
                    // that child, so runBlocking returns normally.
                    launch { buildDesktopPdfSearchIndex(first, index) { indexed -> progress.add(indexed); if (indexed == 1) cancel() } }
                }
            }
            assertEquals(listOf(1), progress)
            assertFalse(index.exists(), "a cancelled build leaves no index")
            // A full build appends 1, 2 and 3 after the earlier 1.
            runBlocking { coroutineScope { buildDesktopPdfSearchIndex(first, index) { progress.add(it) } } }
            assertEquals(listOf(1, 1, 2, 3), progress)
        } finally {
            first.close()
        }
        val reopened = DesktopPdfium.load(pdf, null, trustedLocal = true)
        try {
            // A fresh document on the same PDF restores the count of 3 from the index file.
            assertEquals(3, restoreDesktopPdfSearchPageCount(reopened, index))
        } finally {
            reopened.close()
        }
    }

    @Test
    fun suggestedNamesKeepTheBookAndMarkTheAnnotatedCopy() {
        assertEquals("Book.pdf", desktopSuggestedPdfFilename("Book.pdf", annotated = false))
        assertEquals("Book-annotated.pdf", desktopSuggestedPdfFilename("Book.pdf", annotated = true))
        // "/" and ":" are replaced by "_", the space is kept, and .pdf is added.
        assertEquals("A_B_ C.pdf", desktopSuggestedPdfFilename("A/B: C", annotated = false))
        // Blank input falls back to "document" before the suffix is added.
        assertEquals("document-annotated.pdf", desktopSuggestedPdfFilename("  ", annotated = true))
    }
}
