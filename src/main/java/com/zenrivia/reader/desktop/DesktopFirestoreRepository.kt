/*
 * Maps a book's cloud record to and from JSON and to a library BookItem, and reads and writes
 * records as documents through desktopCloudCall. DesktopCloudBookMetadata.of builds a record from
 * a BookItem, toJson serialises it for putDocument, and fromJson rebuilds what getBookMetadata
 * fetches, which toBook turns back into a BookItem with a local path. Every request goes to a URL
 * built from the user id, collection and document id, and carries the caller's ID token.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.FileType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * A book's record in the cloud: its library entry and reading position, whether its annotation
 * file is stored, and when its file content was stored. A deleted book keeps a record with
 * deleted = true, so other devices remove it too.
 */
data class DesktopCloudBookMetadata(
    val id: String,
    val fileName: String,
    val displayName: String,
    val type: FileType,
    val title: String? = null,
    val author: String? = null,
    val addedAt: Long = 0L,
    val lastPageIndex: Int? = null,
    val progressPercentage: Float? = null,
    val hasAnnotations: Boolean = false,
    val fileContentModifiedTimestamp: Long? = null,
    val deleted: Boolean = false,
    val deviceId: String? = null,
) {
    /**
     * Null optional fields are written as JSON null, not left out, and the type as its enum name,
     * e.g. FileType.EPUB becomes "EPUB"; fromJson reads both forms back.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("fileName", fileName)
        put("displayName", displayName)
        put("type", type.name)
        put("title", title)
        put("author", author)
        put("addedAt", addedAt)
        put("lastPageIndex", lastPageIndex)
        put("progressPercentage", progressPercentage)
        put("hasAnnotations", hasAnnotations)
        put("fileContentModifiedTimestamp", fileContentModifiedTimestamp)
        put("deleted", deleted)
        put("deviceId", deviceId)
    }

    /**
     * The caller supplies the local path; hasAnnotations, fileContentModifiedTimestamp, deleted
     * and deviceId are not carried into the BookItem.
     */
    fun toBook(path: String): BookItem =
        BookItem(id, path, displayName, type, title, author, addedAt, lastPageIndex, progressPercentage)

    companion object {
        // fileName is the text after the path's last '/', e.g. "/books/a.pdf" gives "a.pdf"; a
        // path without '/' is kept whole, and a null path falls back to displayName.
        fun of(book: BookItem, hasAnnotations: Boolean, fileContentModifiedTimestamp: Long?, deviceId: String) = DesktopCloudBookMetadata(
            book.id, book.path?.substringAfterLast('/') ?: book.displayName, book.displayName, book.type, book.title, book.author,
            book.addedAt, book.lastPageIndex, book.progressPercentage, hasAnnotations, fileContentModifiedTimestamp, deviceId = deviceId,
        )

        fun fromJson(json: JsonObject): DesktopCloudBookMetadata {
            // A field that is missing or holds an object or array counts as absent.
            val field = { name: String -> json[name] as? JsonPrimitive }
            // A missing id throws; other absent strings become "", an absent or unknown type
            // becomes PDF, and title, author and deviceId are kept only when they are JSON
            // strings, so JSON null gives null.
            return DesktopCloudBookMetadata(
                id = field("id")!!.content,
                fileName = field("fileName")?.content ?: "",
                displayName = field("displayName")?.content ?: "",
                type = field("type")?.content?.let { runCatching { FileType.valueOf(it) }.getOrNull() } ?: FileType.PDF,
                title = field("title")?.takeIf { it.isString }?.content,
                author = field("author")?.takeIf { it.isString }?.content,
                addedAt = field("addedAt")?.longOrNull ?: 0L,
                lastPageIndex = field("lastPageIndex")?.intOrNull,
                progressPercentage = field("progressPercentage")?.floatOrNull,
                hasAnnotations = field("hasAnnotations")?.booleanOrNull ?: false,
                fileContentModifiedTimestamp = field("fileContentModifiedTimestamp")?.longOrNull,
                deleted = field("deleted")?.booleanOrNull ?: false,
                deviceId = field("deviceId")?.takeIf { it.isString }?.content,
            )
        }
    }
}

/** The cloud's documents (DesktopCloudConfig.storeUrl): JSON records per user and collection, written under the user's ID token. */
class DesktopFirestoreRepository(private val config: DesktopCloudConfig = DesktopCloudConfig()) {
    /**
     * Null when foundOrNull yields null; otherwise the body is parsed into a record.
     */
    suspend fun getBookMetadata(userId: String, bookId: String, idToken: String): DesktopCloudBookMetadata? =
        desktopCloudCall("GET", url(userId, "books", bookId), idToken).foundOrNull()?.json()?.let(DesktopCloudBookMetadata::fromJson)

    /**
     * The body must be a JSON array of objects or parsing throws; when foundOrNull yields null the
     * list is empty.
     */
    suspend fun listDocuments(userId: String, collection: String, idToken: String): List<JsonObject> =
        desktopCloudCall("GET", url(userId, collection), idToken).foundOrNull()
            ?.let { reply -> Json.parseToJsonElement(reply.body.decodeToString()).jsonArray.map { it.jsonObject } }.orEmpty()

    suspend fun putDocument(userId: String, collection: String, id: String, idToken: String, document: JsonObject) {
        // Nothing from the reply is returned to the caller.
        desktopCloudCall("PUT", url(userId, collection, id), idToken, document.toString().toByteArray()).foundOrNull()
    }

    /**
     * Each part goes through desktopCloudPathPart before joining, e.g. url("u1", "books", "b7")
     * gives storeUrl + "/docs/" and the three treated parts separated by "/".
     */
    private fun url(vararg parts: String) = "${config.storeUrl}/docs/" + parts.joinToString("/", transform = ::desktopCloudPathPart)
}
