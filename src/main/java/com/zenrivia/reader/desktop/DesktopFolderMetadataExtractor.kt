package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.FileType
import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Document

/** The books after enrichment, and the ids of those whose metadata changed. */
data class DesktopFolderMetadataExtractionResult(
    val books: List<BookItem>,
    val enrichedBookIds: Set<String>,
)

/**
 * Reads title and author from book files: the PDF document title, the EPUB package's dc:title and
 * dc:creator, a PPTX's document properties, a comic's ComicInfo.xml. A file that has none, or
 * can't be read, leaves the book as it is.
 */
object DesktopFolderMetadataExtractor {
    /** Enriches the books whose ids are given; the others pass through unchanged. */
    fun enrichImportedBooks(books: List<BookItem>, targetBookIds: Set<String>): DesktopFolderMetadataExtractionResult =
        enrich(books) { it.id in targetBookIds }

    /** Enriches the books whose files lie in one of the given source folders. */
    suspend fun enrichFolderBooks(books: List<BookItem>, enabledSourceFolders: Set<String>): DesktopFolderMetadataExtractionResult =
        withContext(Dispatchers.IO) {
            enrich(books) { book ->
                val path = book.path ?: return@enrich false
                enabledSourceFolders.any { folder -> File(path).startsWith(File(folder)) }
            }
        }

    /** Fills in the metadata of a book that is opened without any. */
    suspend fun enrichOpenedBook(book: BookItem): BookItem =
        if (book.title != null) book else withContext(Dispatchers.IO) { enrichBook(book) }

    private fun enrich(books: List<BookItem>, isTarget: (BookItem) -> Boolean): DesktopFolderMetadataExtractionResult {
        val changed = HashSet<String>()
        val result = books.map { book ->
            if (!isTarget(book)) return@map book
            enrichBook(book).also { if (it != book) changed += book.id }
        }
        return DesktopFolderMetadataExtractionResult(result, changed)
    }

    private fun enrichBook(book: BookItem): BookItem {
        val file = book.path?.let(::File)?.takeIf { it.isFile } ?: return book
        val metadata = runCatching { readMetadata(file, book.type) }.getOrNull() ?: return book
        return book.copy(
            title = metadata.title?.trim()?.takeIf { it.isNotEmpty() } ?: book.title,
            author = metadata.author?.trim()?.takeIf { it.isNotEmpty() } ?: book.author,
        )
    }

    internal fun readMetadata(file: File, type: FileType): DesktopPdfMetadata? = when (type) {
        FileType.PDF -> DesktopPdfium.openPdf(file, password = null).let { pdf ->
            synchronized(DesktopPdfium) {
                try {
                    DesktopPdfMetadata(title = DesktopPdfium.metaText(pdf, "Title"), author = DesktopPdfium.metaText(pdf, "Author"))
                } finally {
                    DesktopPdfium.library.FPDF_CloseDocument(pdf)
                }
            }
        }
        FileType.EPUB -> ZipFile(file).use { zip ->
            val container = zip.xml("META-INF/container.xml") ?: return null
            val opfPath = container.getElementsByTagNameNS("*", "rootfile").item(0)
                ?.attributes?.getNamedItem("full-path")?.nodeValue ?: return null
            val opf = zip.xml(opfPath) ?: return null
            DesktopPdfMetadata(title = opf.firstText("title"), author = opf.firstText("creator"))
        }
        FileType.PPTX -> ZipFile(file).use { zip ->
            val core = zip.xml("docProps/core.xml") ?: return null
            DesktopPdfMetadata(title = core.firstText("title"), author = core.firstText("creator"))
        }
        FileType.CBZ -> ZipFile(file).use { zip ->
            val info = zip.entries().asSequence().firstOrNull { it.name.equals("ComicInfo.xml", ignoreCase = true) }
                ?.let { zip.xml(it.name) } ?: return null
            DesktopPdfMetadata(title = info.firstText("Title"), author = info.firstText("Writer"))
        }
        FileType.TXT -> null
    }

    private fun ZipFile.xml(name: String): Document? {
        val entry = getEntry(name) ?: return null
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        return getInputStream(entry).use { factory.newDocumentBuilder().parse(it) }
    }

    private fun Document.firstText(localName: String): String? =
        getElementsByTagNameNS("*", localName).item(0)?.textContent
}
