package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Rect
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

private const val SEARCH_INDEX_VERSION = 1

/** Writes the page texts extracted so far (text and character boxes) so that a reopened book need not extract them again. */
internal fun saveDesktopPdfSearchIndex(document: DesktopPdfDocument, searchIndexFile: File) {
    searchIndexFile.parentFile?.mkdirs()
    DataOutputStream(searchIndexFile.outputStream().buffered()).use { out ->
        out.writeInt(SEARCH_INDEX_VERSION)
        out.writeInt(document.pageCount)
        val pages = document.textPages.toSortedMap()
        out.writeInt(pages.size)
        pages.forEach { (pageIndex, page) ->
            out.writeInt(pageIndex)
            val text = page.text.toByteArray(Charsets.UTF_8)
            out.writeInt(text.size)
            out.write(text)
            out.writeInt(page.charBoxes.size)
            page.charBoxes.forEach { box -> listOf(box.left, box.top, box.right, box.bottom).forEach(out::writeFloat) }
        }
    }
}

/** Reads a saved index back into the document and returns how many pages it held; 0 when there is none or it is for another page count. */
internal fun restoreDesktopPdfSearchIndex(document: DesktopPdfDocument, searchIndexFile: File): Int {
    if (!searchIndexFile.isFile) return 0
    return DataInputStream(searchIndexFile.inputStream().buffered()).use { input ->
        if (input.readInt() != SEARCH_INDEX_VERSION || input.readInt() != document.pageCount) return 0
        repeat(input.readInt()) {
            val pageIndex = input.readInt()
            val text = String(ByteArray(input.readInt()).also(input::readFully), Charsets.UTF_8)
            val boxes = List(input.readInt()) { Rect(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat()) }
            document.textPages[pageIndex] = DesktopPdfTextPageData(text, boxes)
        }
        document.textPages.size
    }
}
