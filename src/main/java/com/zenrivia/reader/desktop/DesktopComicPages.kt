package com.zenrivia.reader.desktop

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/** A comic archive (CBZ: a zip of page images, in name order) as a document of image pages with no text. */
internal class DesktopComicPages(file: File) : DesktopPdfPageSource {
    private val zip = ZipFile(file)
    private val entries = zip.entries().asSequence()
        .filter { !it.isDirectory && it.name.substringAfterLast('.').lowercase() in ImageIO.getReaderFileSuffixes() }
        .sortedBy { it.name.lowercase() }
        .toList()

    private fun read(pageIndex: Int): BufferedImage =
        zip.getInputStream(entries[pageIndex]).use { ImageIO.read(it) } ?: error("Unreadable page image ${entries[pageIndex].name}")

    /** Reads only each image's header for its size. */
    override fun pageSizes(): List<DesktopPdfPageSize> = entries.map { entry ->
        ImageIO.createImageInputStream(zip.getInputStream(entry)).use { input ->
            val reader = ImageIO.getImageReaders(input).next()
            reader.input = input
            DesktopPdfPageSize(reader.getWidth(0).toFloat(), reader.getHeight(0).toFloat()).also { reader.dispose() }
        }
    }

    override fun render(pageIndex: Int, width: Int, height: Int): BufferedImage {
        return scaledPageImage(read(pageIndex), width, height)
    }

    override fun textPage(pageIndex: Int) = DesktopPdfTextPageData("", emptyList())

    override fun close() = zip.close()
}

/** A page image drawn at the size asked for a render. */
internal fun scaledPageImage(page: BufferedImage, width: Int, height: Int): BufferedImage =
    BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply {
        createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(page, 0, 0, width, height, null)
            dispose()
        }
    }
