package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.opds.OpdsCatalog
import com.zenrivia.reader.shared.opds.SharedOpdsStreamUri
import java.awt.image.BufferedImage
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * A catalog book streamed page by page (OPDS page streaming): each page image is fetched when it is
 * first drawn and kept. Every page takes the first page's size; there is no text.
 */
internal class DesktopOpdsStreamPages(private val reference: SharedOpdsStreamUri) : DesktopPdfPageSource {
    private val http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()
    private val fetched = ConcurrentHashMap<Int, ByteArray>()

    private fun page(pageIndex: Int): BufferedImage {
        val bytes = fetched.getOrPut(pageIndex) {
            val url = reference.pageUrl(pageIndex)
            val response = http.send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
            check(response.statusCode() in 200..299) { "HTTP ${response.statusCode()} for $url" }
            response.body()
        }
        return ImageIO.read(bytes.inputStream()) ?: error("Unreadable page image ${pageIndex + 1}")
    }

    override fun pageSizes(): List<DesktopPdfPageSize> {
        val first = page(0)
        return List(reference.pageCount) { DesktopPdfPageSize(first.width.toFloat(), first.height.toFloat()) }
    }

    override fun render(pageIndex: Int, width: Int, height: Int): BufferedImage {
        return scaledPageImage(page(pageIndex), width, height)
    }

    override fun textPage(pageIndex: Int) = DesktopPdfTextPageData("", emptyList())
}

/** Opens a streamed catalog book; its catalog must still be saved. */
fun DesktopPdfium.loadOpdsStream(
    uri: String,
    displayName: String,
    reference: SharedOpdsStreamUri,
    source: OpdsCatalog?,
): DesktopPdfDocument {
    checkNotNull(source) { "The catalog of this book was removed." }
    require(reference.pageCount > 0) { "The catalog streams no pages of $displayName." }
    return DesktopPdfDocument(path = uri, title = displayName, source = DesktopOpdsStreamPages(reference))
}
