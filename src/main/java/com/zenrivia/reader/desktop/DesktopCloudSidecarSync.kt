package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotationSerializer
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The sidecar file of one kind ("annotations", "bookmarks", "richtext") kept next to a book's file. */
fun desktopBookSidecarFile(bookPath: String, kind: String): File = File("$bookPath.$kind.json")

/**
 * A book's annotations, bookmarks and rich text in the cloud: one file holding the three sidecars.
 * The newer side wins: the local time is the newest sidecar change (a recorded deletion counts),
 * the remote time is the stored file's. Annotations deleted here are recorded, so a newer remote
 * file does not bring them back.
 */
object DesktopCloudSidecarSync {
    private val kinds = listOf("annotations", "bookmarks", "richtext")

    private fun deletionFile(bookPath: String) = desktopBookSidecarFile(bookPath, "deleted-annotations")

    private fun localFiles(book: BookItem): List<File> =
        book.path?.let { path -> kinds.map { desktopBookSidecarFile(path, it) } + deletionFile(path) }.orEmpty().filter(File::isFile)

    fun hasLocalAnnotationData(book: BookItem): Boolean = localFiles(book).any { it != deletionFile(book.path!!) }

    fun localAnnotationTimestamp(book: BookItem): Long = localFiles(book).maxOfOrNull(File::lastModified) ?: 0L

    /** Called by the PDF reader when annotations go: their ids are kept next to the book's file. */
    fun recordAnnotationDeletions(filePath: String, bookId: String, ids: Set<String>) {
        val file = deletionFile(filePath)
        runCatching { file.writeText(JsonArray((recordedDeletions(filePath) + ids).map(::JsonPrimitive)).toString()) }
            .onFailure { System.err.println("Could not record deleted annotations of book $bookId: ${it.message}") }
    }

    private fun recordedDeletions(bookPath: String): Set<String> = runCatching {
        Json.parseToJsonElement(deletionFile(bookPath).readText()).jsonArray.mapTo(HashSet()) { it.jsonPrimitive.content }
    }.getOrDefault(emptySet())

    /** The book's sidecars as one file for the cloud. */
    fun bundle(book: BookItem): ByteArray = JsonObject(
        kinds.associateWith { kind ->
            book.path?.let { desktopBookSidecarFile(it, kind) }?.takeIf(File::isFile)?.readText()?.let(::JsonPrimitive) ?: JsonNull
        },
    ).toString().toByteArray()

    /** Writes a file from the cloud as the book's sidecars, less the annotations deleted here, dated as the cloud's copy. */
    fun applyBundle(book: BookItem, content: ByteArray, modifiedTimeMillis: Long) {
        val path = book.path ?: return
        val json = Json.parseToJsonElement(content.decodeToString()).jsonObject
        val deleted = recordedDeletions(path)
        kinds.forEach { kind ->
            val file = desktopBookSidecarFile(path, kind)
            var text = (json[kind] as? JsonPrimitive)?.takeIf { it.isString }?.content
            if (kind == "annotations" && text != null && deleted.isNotEmpty()) {
                text = SharedPdfAnnotationSerializer.encode(SharedPdfAnnotationSerializer.decode(text).filterNot { it.id in deleted })
            }
            if (text == null) file.delete() else file.writeText(text)
        }
        localFiles(book).forEach { it.setLastModified(modifiedTimeMillis) }
    }
}
