package com.zenrivia.reader.desktop

import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A stored file's name and when it was last changed. */
data class DesktopDriveFile(
    val name: String,
    val modifiedTimeMillis: Long?,
)

/** The cloud's file storage (DesktopCloudConfig.storeUrl): the user's files by name, under the user's file-store token. */
class DesktopGoogleDriveRepository(private val config: DesktopCloudConfig = DesktopCloudConfig()) {
    suspend fun getFileByName(accessToken: String, name: String): DesktopDriveFile? =
        desktopCloudCall("GET", url("meta", name), accessToken).foundOrNull()
            ?.let { DesktopDriveFile(name, it.json()["modifiedTimeMillis"]?.jsonPrimitive?.longOrNull) }

    suspend fun download(accessToken: String, name: String): ByteArray? =
        desktopCloudCall("GET", url("files", name), accessToken).foundOrNull()?.body

    /** Stores the file with the given modified time, so both sides compare the same time afterwards. */
    suspend fun upload(accessToken: String, name: String, content: ByteArray, modifiedTimeMillis: Long) {
        desktopCloudCall("PUT", url("files", name) + "?modifiedTime=$modifiedTimeMillis", accessToken, content).foundOrNull()
    }

    suspend fun delete(accessToken: String, name: String) {
        desktopCloudCall("DELETE", url("files", name), accessToken).foundOrNull()
    }

    private fun url(kind: String, name: String) = "${config.storeUrl}/drive/$kind/${desktopCloudPathPart(name)}"
}

/** The name of a book's annotation file (annotations, bookmarks and rich text together) in the file storage. */
fun desktopCloudAnnotationDriveFileName(bookId: String): String = "annotations-$bookId.json"
