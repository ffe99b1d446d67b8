/*
 * Keeps AI data in the app's data folder between runs: the key, model and voice in one properties
 * file, and page summaries as one JSON array file per book. Each summary file is named from a hash
 * of the book key, and saving rewrites the whole file after merging the new entry into the ones
 * read from disk.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.ReaderAiByokSettings
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The user's own AI key and voice, kept in the data folder across restarts. */
class DesktopAiByokStore(private val file: File = File(desktopDataDir(), "ai-settings.properties")) {
    fun load(): ReaderAiByokSettings {
        // No file yet (first run) gives the default settings.
        if (!file.isFile) return ReaderAiByokSettings()
        val properties = Properties().apply { file.inputStream().use(::load) }
        val defaults = ReaderAiByokSettings()
        // Any key missing from the file falls back to its default, and the result is sanitised
        // just like the save path's input.
        return ReaderAiByokSettings(
            geminiKey = properties.getProperty("geminiKey", defaults.geminiKey),
            ttsModel = properties.getProperty("ttsModel", defaults.ttsModel),
            voiceId = properties.getProperty("voiceId", defaults.voiceId),
        ).sanitized()
    }

    fun save(settings: ReaderAiByokSettings) {
        // Creates the data folder on first save; the file itself is replaced whole each time.
        file.parentFile?.mkdirs()
        val properties = Properties().apply {
            setProperty("geminiKey", settings.geminiKey)
            setProperty("ttsModel", settings.ttsModel)
            setProperty("voiceId", settings.voiceId)
        }
        // Properties.store writes the "AI settings" comment and a date line above the entries.
        file.outputStream().use { properties.store(it, "AI settings") }
    }
}

/** Page summaries per book (one JSON file a book in the data folder), for the AI hub. */
class DesktopSummaryCacheStore(private val dir: File = File(desktopDataDir(), "summaries")) {
    /**
     * Reads and parses the book's file on every call; there is no in-memory cache.
     */
    fun getSummary(bookKey: String, pageIndex: Int): String? = summaries(bookKey).firstOrNull { it.index == pageIndex }?.summary

    /**
     * Synchronized on this store so two saves cannot interleave their read, merge and write;
     * getSummary and summaries are not synchronized.
     */
    @Synchronized
    fun saveSummary(bookKey: String, pageIndex: Int, chapterTitle: String, summary: String) {
        // Replaces any entry for the same page, then sorts; saving page 5 and then page 2 stores
        // them as 2, 5.
        val items = (summaries(bookKey).filterNot { it.index == pageIndex } + DesktopCachedSummaryItem(pageIndex, chapterTitle, summary))
            .sortedBy { it.index }
        dir.mkdirs()
        bookFile(bookKey).writeText(
            JsonArray(items.map { buildJsonObject { put("index", it.index); put("title", it.title); put("summary", it.summary) } }).toString(),
        )
    }

    /** The book's cached summaries in page order. */
    fun summaries(bookKey: String): List<DesktopCachedSummaryItem> {
        val file = bookFile(bookKey)
        if (!file.isFile) return emptyList()
        // A malformed file or an entry without index, title or summary throws rather than being
        // skipped.
        return Json.parseToJsonElement(file.readText()).jsonArray.map { element ->
            val fields = element.jsonObject
            DesktopCachedSummaryItem(
                fields.getValue("index").jsonPrimitive.int,
                fields.getValue("title").jsonPrimitive.content,
                fields.getValue("summary").jsonPrimitive.content,
            )
        }
    }

    /**
     * Uses the first 12 bytes of the key's SHA-256 as 24 hex digits plus ".json", so any key gives
     * a fixed-length name with no path characters.
     */
    private fun bookFile(bookKey: String) =
        File(dir, MessageDigest.getInstance("SHA-256").digest(bookKey.toByteArray()).take(12).joinToString("") { "%02x".format(it) } + ".json")
}
