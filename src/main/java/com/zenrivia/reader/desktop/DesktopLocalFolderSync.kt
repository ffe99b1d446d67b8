package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.SharedFileCapabilities
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Folder sync: the book files of a chosen folder are books of the library where they lie, and each
 * gets a book sidecar next to it (its id, title, author, added time and reading position), so the
 * folder carries them to another data folder or machine that syncs it.
 */
object DesktopLocalFolderSync {
    private fun sidecarFile(bookPath: String) = desktopBookSidecarFile(bookPath, "book")

    suspend fun saveBookSidecars(book: BookItem) = withContext(Dispatchers.IO) {
        val path = book.path ?: return@withContext
        val metadata = DesktopCloudBookMetadata.of(book, hasAnnotations = false, fileContentModifiedTimestamp = null, deviceId = "")
        sidecarFile(path).writeText(JsonObject(metadata.toJson().filterKeys { it !in setOf("hasAnnotations", "deleted", "deviceId") }).toString())
    }

    /** The folder's book files as books: what a book sidecar says, else a new book named after its file. */
    suspend fun scanFolder(folder: File): List<BookItem> = withContext(Dispatchers.IO) {
        folder.walkTopDown().filter { it.isFile }.mapNotNull { file ->
            val type = SharedFileCapabilities.fileTypeFor(file.name) ?: return@mapNotNull null
            val saved = runCatching { Json.parseToJsonElement(sidecarFile(file.path).readText()).jsonObject }.getOrNull()
            val field = { name: String -> saved?.get(name) as? JsonPrimitive }
            BookItem(
                id = field("id")?.content ?: DesktopBookImporter().contentId(file),
                path = file.path,
                displayName = field("displayName")?.content ?: file.nameWithoutExtension,
                type = type,
                title = field("title")?.takeIf { it.isString }?.content,
                author = field("author")?.takeIf { it.isString }?.content,
                addedAt = field("addedAt")?.longOrNull ?: file.lastModified(),
                lastPageIndex = field("lastPageIndex")?.intOrNull,
                progressPercentage = field("progressPercentage")?.floatOrNull,
            )
        }.toList()
    }
}
