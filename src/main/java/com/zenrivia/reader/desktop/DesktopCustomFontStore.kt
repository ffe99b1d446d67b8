package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.CustomFontItem
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The downloaded font families' files: one folder of font files per family under fontsDir, named
 * after the family. A family is fetched from the web-font service's CSS API at serviceUrl (the
 * system property zenrivia.fontServiceUrl, else Google Fonts), which names the family's font files.
 */
class DesktopCustomFontStore(
    private val fontsDir: File = File(desktopDataDir(), "fonts"),
    private val serviceUrl: String = System.getProperty("zenrivia.fontServiceUrl") ?: "https://fonts.googleapis.com",
) {
    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    /** Downloads the family's font files, replacing an earlier download of it. */
    fun downloadGoogleFont(name: String): Result<CustomFontItem> = runCatching {
        val family = name.trim()
        val css = get("$serviceUrl/css2?family=${URLEncoder.encode(family, Charsets.UTF_8)}", HttpResponse.BodyHandlers.ofString())
            ?: error("Font family not found: $family")
        val files = Regex("""url\(\s*['"]?([^'")\s]+)""").findAll(css).map { it.groupValues[1] }.distinct()
            .map { url -> url.substringAfterLast('/') to (get(url, HttpResponse.BodyHandlers.ofByteArray()) ?: error("Could not download $url")) }
            .toList()
        check(files.isNotEmpty()) { "No font files for $family" }
        val dir = File(fontsDir, family)
        dir.deleteRecursively()
        dir.mkdirs()
        files.forEach { (fileName, bytes) -> File(dir, fileName).writeBytes(bytes) }
        CustomFontItem(family, dir.listFiles(File::isFile).orEmpty().map { it.path }.sorted())
    }

    /** Removes the family's font files from disk. */
    fun deleteFont(font: CustomFontItem) {
        File(fontsDir, font.displayName).deleteRecursively()
    }

    private fun <T> get(url: String, body: HttpResponse.BodyHandler<T>): T? {
        val response = http.send(HttpRequest.newBuilder(URI(url)).build(), body)
        return response.body().takeIf { response.statusCode() == 200 }
    }
}
