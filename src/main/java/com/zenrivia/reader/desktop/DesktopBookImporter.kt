package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.ImportedBookFile
import com.zenrivia.reader.shared.SharedFileCapabilities
import java.io.File
import java.security.MessageDigest

/** The books made from chosen files, one each, and a message for each file that could not be taken. */
data class DesktopPreparedImport(
    val books: List<BookItem>,
    val failures: List<String>,
)

/**
 * Copies chosen book files into the library folder, one folder per book. A book's id is the
 * SHA-256 of its content, so the same file imported twice (under any name) is one book.
 */
class DesktopBookImporter(
    private val libraryDir: File = File(desktopDataDir(), "books"),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    fun prepareImports(files: List<ImportedBookFile>): DesktopPreparedImport {
        val failures = mutableListOf<String>()
        val books = files.mapNotNull { imported ->
            val type = SharedFileCapabilities.fileTypeFor(imported.name)
            val source = File(imported.path)
            when {
                type == null -> null.also { failures += "${imported.name}: not a book file the reader opens." }
                !source.isFile -> null.also { failures += "${imported.name}: file not found." }
                else -> runCatching {
                    val id = contentId(source)
                    val target = File(File(libraryDir, id), imported.name)
                    if (!target.isFile) source.copyTo(target, overwrite = true)
                    BookItem(
                        id = id,
                        path = target.path,
                        displayName = imported.name.substringBeforeLast('.'),
                        type = type,
                        addedAt = clock(),
                    )
                }.onFailure { failures += "${imported.name}: ${it.message}" }.getOrNull()
            }
        }
        return DesktopPreparedImport(books.distinctBy { it.id }, failures)
    }

    internal fun contentId(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }.take(32)
    }
}
