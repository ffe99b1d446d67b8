package com.zenrivia.reader.desktop

import java.io.File

/** Writes a document as one reflowed HTML file: each page's paragraphs and images in reading order. */
internal object DesktopPdfReflowGenerator {
    /** Reflows the pages from startPage (1-based) to the end, reporting each finished page; false when there is no page to write. */
    fun generateHtmlFile(document: DesktopPdfDocument, destination: File, startPage: Int, onProgress: (Int) -> Unit): Boolean {
        val pages = (startPage - 1).coerceAtLeast(0) until document.pageCount
        if (pages.isEmpty()) return false
        val title = document.title.replace("&", "&amp;").replace("<", "&lt;")
        val html = StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>$title</title>\n")
            .append("<style>body{max-width:42em;margin:auto;padding:1em;line-height:1.5}img{max-width:100%}</style></head><body>\n")
        pages.forEach { pageIndex ->
            val (texts, images) = DesktopPdfium.extractReflowPage(document, pageIndex)
            html.append("<section id=\"page-${pageIndex + 1}\">\n")
            DesktopPdfium.mergeReflowElements(texts, images).forEach { html.append(it).append('\n') }
            html.append("</section>\n")
            onProgress(pageIndex + 1)
        }
        destination.writeText(html.append("</body></html>\n").toString())
        return true
    }
}
