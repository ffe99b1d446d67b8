package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The signed-in account's user id and tokens, and this installation's id. */
data class DesktopCloudSyncCredentials(
    val userId: String,
    val idToken: String,
    val driveAccessToken: String,
    val deviceId: String,
)

/** The credentials of the signed-in account; null when no one is signed in. */
fun desktopCloudSyncCredentials(
    desktopAuthRepository: DesktopFirebaseAuthRepository?,
    desktopInstallationIdStore: DesktopInstallationIdStore,
): DesktopCloudSyncCredentials? = desktopAuthRepository?.session?.value?.let {
    DesktopCloudSyncCredentials(it.userId, it.idToken, it.driveAccessToken, desktopInstallationIdStore.installationId)
}

/** What a sync works from: the account, and the library, shelves and fonts of this data folder. */
data class DesktopCloudSyncInput(
    val userId: String,
    val idToken: String,
    val driveAccessToken: String,
    val deviceId: String,
    val local: SharedReaderScreenState,
    val shelfRecords: List<ShelfRecord>,
    val shelfBookRefs: List<BookShelfRef>,
    val customFonts: List<CustomFontItem>,
    val includeRemoteBooks: Boolean,
)

/** The library, shelves and fonts after a sync, and how many things went up and came down. */
data class DesktopCloudSyncResult(
    val books: List<BookItem>,
    val shelfRecords: List<ShelfRecord>,
    val shelfRefs: List<BookShelfRef>,
    val customFonts: List<CustomFontItem>,
    val uploaded: Int,
    val downloaded: Int,
)

/**
 * Cloud sync of the library: books (file and record), their annotation files, reading positions,
 * shelves and custom fonts, through the cloud's documents and file storage. Books come down into
 * the folder-sync folder (else the library folder) and fonts into the fonts folder.
 */
class DesktopCloudSync(
    private val firestore: DesktopFirestoreRepository = DesktopFirestoreRepository(),
    private val drive: DesktopGoogleDriveRepository = DesktopGoogleDriveRepository(),
    private val settingsStore: DesktopCloudSyncSettingsStore = DesktopCloudSyncSettingsStore(),
    private val booksDir: File = File(desktopDataDir(), "books"),
    private val fontsDir: File = File(desktopDataDir(), "fonts"),
) {
    /**
     * One full sync. A book only here goes up; a book deleted elsewhere leaves; a book on both sides
     * takes the cloud's record (changed books went up before, see uploadBookAndMetadata) and its
     * annotation file goes the way the newer side says. Books only in the cloud come down when
     * includeRemoteBooks is set. Shelves and fonts go the same way.
     */
    suspend fun sync(input: DesktopCloudSyncInput): DesktopCloudSyncResult {
        var uploaded = 0
        var downloaded = 0
        val remote = firestore.listDocuments(input.userId, "books", input.idToken).map(DesktopCloudBookMetadata::fromJson).associateBy { it.id }
        val books = input.local.rawLibraryBooks.mapNotNull { book ->
            val record = remote[book.id]
            when {
                record == null -> book.also {
                    uploadBookAndMetadata(input, book, true, DesktopCloudSidecarSync.hasLocalAnnotationData(book), false, 0L, null)
                    uploaded++
                }
                record.deleted -> null.also { deleteLocalCopy(book) }
                else -> {
                    when (syncAnnotations(input, book)) {
                        1 -> uploaded++
                        -1 -> downloaded++
                    }
                    book.copy(
                        title = record.title ?: book.title,
                        author = record.author ?: book.author,
                        lastPageIndex = record.lastPageIndex ?: book.lastPageIndex,
                        progressPercentage = record.progressPercentage ?: book.progressPercentage,
                    )
                }
            }
        }
        val localIds = input.local.rawLibraryBooks.mapTo(HashSet()) { it.id }
        val pulled = remote.values.filter { input.includeRemoteBooks && !it.deleted && it.id !in localIds && it.fileContentModifiedTimestamp != null }
            .mapNotNull { record -> downloadBook(input, record)?.also { downloaded++ } }

        val remoteShelves = firestore.listDocuments(input.userId, "shelves", input.idToken).associateBy { it.string("id")!! }
        input.shelfRecords.filter { it.id !in remoteShelves }.forEach { record ->
            syncShelfChange(input.userId, input.idToken, input.deviceId, record, input.shelfBookRefs.filter { it.shelfId == record.id }, false)
            uploaded++
        }
        val liveShelves = remoteShelves.values.filter { it["deleted"]?.jsonPrimitive?.booleanOrNull != true }
        val shelfRecords = input.shelfRecords.filter { it.id !in remoteShelves } + liveShelves.map { ShelfRecord(it.string("id")!!, it.string("name") ?: "") }
        val shelfRefs = input.shelfBookRefs.filter { it.shelfId !in remoteShelves } + liveShelves.flatMap { shelf ->
            shelf["bookIds"]?.jsonArray.orEmpty().map { BookShelfRef(shelf.string("id")!!, it.jsonPrimitive.content) }
        }

        val remoteFonts = firestore.listDocuments(input.userId, "fonts", input.idToken).associateBy { it.string("name")!! }
        val fonts = input.customFonts.mapNotNull { font ->
            val record = remoteFonts[font.displayName]
            when {
                record == null -> font.also { uploadFont(input, font); uploaded++ }
                record["deleted"]?.jsonPrimitive?.booleanOrNull == true -> null.also { File(fontsDir, font.displayName).deleteRecursively() }
                else -> font
            }
        } + remoteFonts.values.filter { it.string("name") !in input.customFonts.map(CustomFontItem::displayName) && it["deleted"]?.jsonPrimitive?.booleanOrNull != true }
            .map { record -> downloadFont(input, record).also { downloaded++ } }
        return DesktopCloudSyncResult(books + pulled, shelfRecords, shelfRefs, fonts, uploaded, downloaded)
    }

    /**
     * Puts one book's record in the cloud, with its file when canUpdateRemoteContent and the cloud
     * has none yet, and its annotation file when uploadAnnotations. Returns the book.
     */
    suspend fun uploadBookAndMetadata(
        input: DesktopCloudSyncInput,
        book: BookItem,
        canUpdateRemoteContent: Boolean,
        uploadAnnotations: Boolean,
        cloudHasAnnotations: Boolean,
        cloudAnnotationTimestamp: Long,
        cloudFileContentTimestamp: Long?,
    ): BookItem {
        var contentTimestamp = cloudFileContentTimestamp
        val file = book.path?.let(::File)?.takeIf(File::isFile)
        if (canUpdateRemoteContent && contentTimestamp == null && file != null) {
            drive.upload(input.driveAccessToken, bookFileName(book.id), file.readBytes(), file.lastModified())
            contentTimestamp = file.lastModified()
        }
        val annotationTimestamp = DesktopCloudSidecarSync.localAnnotationTimestamp(book)
        if (uploadAnnotations && annotationTimestamp > cloudAnnotationTimestamp) {
            drive.upload(input.driveAccessToken, desktopCloudAnnotationDriveFileName(book.id), DesktopCloudSidecarSync.bundle(book), annotationTimestamp)
        }
        val record = DesktopCloudBookMetadata.of(book, cloudHasAnnotations || uploadAnnotations, contentTimestamp, input.deviceId)
        firestore.putDocument(input.userId, "books", book.id, input.idToken, record.toJson())
        return book
    }

    /** Puts one shelf in the cloud with the books on it, or marks it deleted. */
    suspend fun syncShelfChange(userId: String, idToken: String, deviceId: String, record: ShelfRecord?, refs: List<BookShelfRef>, isDeleted: Boolean) {
        val id = record?.id ?: refs.firstOrNull()?.shelfId ?: return
        val document = buildJsonObject {
            put("id", id)
            put("name", record?.name)
            put("bookIds", JsonArray(refs.filter { it.shelfId == id }.map { JsonPrimitive(it.bookId) }))
            put("deleted", isDeleted)
            put("deviceId", deviceId)
        }
        firestore.putDocument(userId, "shelves", id, idToken, document)
    }

    /** Deletes the books' files and annotation files in the cloud and marks their records deleted. */
    suspend fun deleteBooksFromCloud(userId: String, idToken: String, driveAccessToken: String, deviceId: String, books: List<BookItem>) {
        books.forEach { book ->
            drive.delete(driveAccessToken, bookFileName(book.id))
            drive.delete(driveAccessToken, desktopCloudAnnotationDriveFileName(book.id))
            val record = DesktopCloudBookMetadata.of(book, false, null, deviceId).copy(deleted = true)
            firestore.putDocument(userId, "books", book.id, idToken, record.toJson())
        }
    }

    /** Deletes the font's files in the cloud and marks its record deleted. */
    suspend fun deleteFontFromCloud(userId: String, idToken: String, driveAccessToken: String, font: CustomFontItem) {
        font.filePaths.forEach { drive.delete(driveAccessToken, fontFileName(font.displayName, File(it).name)) }
        firestore.putDocument(userId, "fonts", font.displayName, idToken, buildJsonObject {
            put("name", font.displayName)
            put("deleted", true)
        })
    }

    /** 1 when the local annotation file went up, -1 when the cloud's came down, 0 when both are the same age. */
    private suspend fun syncAnnotations(input: DesktopCloudSyncInput, book: BookItem): Int {
        val name = desktopCloudAnnotationDriveFileName(book.id)
        val remoteTimestamp = drive.getFileByName(input.driveAccessToken, name)?.modifiedTimeMillis ?: 0L
        val localTimestamp = DesktopCloudSidecarSync.localAnnotationTimestamp(book)
        return when {
            localTimestamp > remoteTimestamp -> 1.also { drive.upload(input.driveAccessToken, name, DesktopCloudSidecarSync.bundle(book), localTimestamp) }
            remoteTimestamp > localTimestamp -> drive.download(input.driveAccessToken, name)
                ?.let { DesktopCloudSidecarSync.applyBundle(book, it, remoteTimestamp); -1 } ?: 0
            else -> 0
        }
    }

    /** A book deleted elsewhere or removed here: its library copy goes, or, in the folder-sync folder, its file and sidecars. */
    internal fun deleteLocalCopy(book: BookItem) {
        val file = book.path?.let(::File) ?: return
        val folder = settingsStore.folder?.let(::File)
        when {
            file.parentFile?.parentFile == booksDir -> file.parentFile.deleteRecursively()
            folder != null && file.startsWith(folder) -> file.parentFile.listFiles { it: File -> it == file || it.name.startsWith(file.name + ".") }?.forEach(File::delete)
        }
    }

    private suspend fun downloadBook(input: DesktopCloudSyncInput, record: DesktopCloudBookMetadata): BookItem? {
        val content = drive.download(input.driveAccessToken, bookFileName(record.id)) ?: return null
        val folder = settingsStore.folder?.let(::File)
        val file = File(folder ?: File(booksDir, record.id), record.fileName)
        file.parentFile.mkdirs()
        file.writeBytes(content)
        record.fileContentModifiedTimestamp?.let(file::setLastModified)
        val book = record.toBook(file.path)
        syncAnnotations(input, book)
        if (folder != null) DesktopLocalFolderSync.saveBookSidecars(book)
        return book
    }

    private suspend fun uploadFont(input: DesktopCloudSyncInput, font: CustomFontItem) {
        val files = font.filePaths.map(::File).filter(File::isFile)
        files.forEach { drive.upload(input.driveAccessToken, fontFileName(font.displayName, it.name), it.readBytes(), it.lastModified()) }
        firestore.putDocument(input.userId, "fonts", font.displayName, input.idToken, buildJsonObject {
            put("name", font.displayName)
            put("files", JsonArray(files.map { JsonPrimitive(it.name) }))
        })
    }

    private suspend fun downloadFont(input: DesktopCloudSyncInput, record: JsonObject): CustomFontItem {
        val name = record.string("name")!!
        val dir = File(fontsDir, name).apply { mkdirs() }
        val paths = record["files"]?.jsonArray.orEmpty().mapNotNull { entry ->
            val fileName = entry.jsonPrimitive.content
            drive.download(input.driveAccessToken, fontFileName(name, fileName))?.let { File(dir, fileName).apply { writeBytes(it) }.path }
        }
        return CustomFontItem(name, paths)
    }

    private fun bookFileName(bookId: String) = "book-$bookId"

    private fun fontFileName(family: String, fileName: String) = "font-$family-$fileName"

    private fun JsonObject.string(name: String) = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
