/*
 * Reads a text book from disk into a SharedJvmBook. An EPUB is opened as a zip, its package
 * document is found through container.xml, and its spine is followed in order; each chapter's
 * XHTML is parsed with Jsoup into HTML, plain text and semantic blocks. A plain-text file becomes
 * a single chapter of paragraphs. Every path inside the zip is resolved by resolve against the
 * file that names it, and images are rewritten to those resolved paths before blocks looks up
 * their bytes.
 */
package com.zenrivia.reader.shared.reader

import com.zenrivia.reader.shared.FileType
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.w3c.dom.Document

/**
 * FULL splits each chapter into paragraphs, headings and images (semanticBlocks), which the
 * Compose text view lays out; SKIP leaves them out for a surface that renders htmlContent itself.
 */
enum class SharedJvmBookLoadSemanticMode {
    FULL,
    SKIP,
}

/** An image of a book: its path inside the book, its alt text and its bytes. */
class ReaderImageReference(
    val href: String,
    val alt: String,
    val bytes: ByteArray,
)

/**
 * After pagination, a Text block may hold only the part of a paragraph that fits on one page.
 */
sealed interface ReaderSemanticBlock {
    data class Text(val text: String, val heading: Boolean = false) : ReaderSemanticBlock
    data class Image(val image: ReaderImageReference) : ReaderSemanticBlock
}

/**
 * plainText joins the chapter's text blocks with newlines; htmlContent is the body's inner HTML,
 * or empty when the chapter lies outside preparedHtmlChapterIndexes.
 */
data class SharedJvmBookChapter(
    val title: String,
    val plainText: String,
    val htmlContent: String,
    val semanticBlocks: List<ReaderSemanticBlock>,
)

data class SharedJvmBook(
    val title: String,
    val author: String?,
    val chapters: List<SharedJvmBookChapter>,
    val css: Map<String, String>,
)

/**
 * Loads an EPUB (META-INF/container.xml, the package document, its spine, the chapters' XHTML,
 * their images and style sheets) or a plain-text file into chapters. Loaded books are kept until
 * clearCache, keyed by the file's path, size and time and the load's options.
 */
object SharedJvmBookLoader {
    private val cache = ConcurrentHashMap<String, SharedJvmBook>()

    fun load(
        file: File,
        type: FileType,
        displayTitle: String?,
        displayAuthor: String?,
        semanticMode: SharedJvmBookLoadSemanticMode,
        preparedHtmlChapterIndexes: IntRange?,
    ): SharedJvmBook {
        // The key joins the absolute path, length, modification time and every option with '|', so
        // editing the file or changing any option misses the cache; a null option appears as the
        // text null.
        val key = listOf(file.absolutePath, file.length(), file.lastModified(), type, displayTitle, displayAuthor, semanticMode, preparedHtmlChapterIndexes)
            .joinToString("|")
        cache[key]?.let { return it }
        // Only EPUB and TXT can be loaded; any other FileType throws IllegalStateException.
        val book = when (type) {
            FileType.EPUB -> loadEpub(file, displayTitle, displayAuthor, semanticMode, preparedHtmlChapterIndexes)
            FileType.TXT -> loadText(file, displayTitle, displayAuthor, semanticMode)
            else -> error("$type is not a text book.")
        }
        cache[key] = book
        return book
    }

    fun clearCache() {
        cache.clear()
    }

    private fun loadText(file: File, displayTitle: String?, displayAuthor: String?, semanticMode: SharedJvmBookLoadSemanticMode): SharedJvmBook {
        // Windows line endings are normalised first so that the paragraph split below sees only
        // \n.
        val text = file.readText().replace("\r\n", "\n")
        // Paragraphs split at blank lines; newlines inside a paragraph become single spaces and
        // empty pieces are dropped. Example: "a\nb\n\n\nc" gives "a b" and "c".
        val paragraphs = text.split(Regex("\\n\\s*\\n")).map { it.trim().replace(Regex("\\s*\\n\\s*"), " ") }.filter(String::isNotEmpty)
        val title = displayTitle ?: file.nameWithoutExtension
        // Each paragraph is HTML-escaped before it is wrapped in <p>, so characters such as < and
        // & stay literal text.
        val chapter = SharedJvmBookChapter(
            title = title,
            plainText = paragraphs.joinToString("\n"),
            htmlContent = paragraphs.joinToString("") { "<p>${org.jsoup.nodes.Entities.escape(it)}</p>" },
            semanticBlocks = if (semanticMode == SharedJvmBookLoadSemanticMode.FULL) paragraphs.map { ReaderSemanticBlock.Text(it) } else emptyList(),
        )
        return SharedJvmBook(title, displayAuthor, listOf(chapter), emptyMap())
    }

    private fun loadEpub(
        file: File,
        displayTitle: String?,
        displayAuthor: String?,
        semanticMode: SharedJvmBookLoadSemanticMode,
        preparedHtmlChapterIndexes: IntRange?,
    ): SharedJvmBook = ZipFile(file).use { zip ->
        fun bytes(path: String): ByteArray? = zip.getEntry(path)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }
        // The first rootfile's full-path gives the package document's path from the zip root; a
        // missing container or a blank path throws.
        val container = parseXml(bytes("META-INF/container.xml") ?: error("META-INF/container.xml is missing."))
        val opfPath = container.elements("rootfile").firstOrNull()?.getAttribute("full-path")?.takeIf { it.isNotBlank() }
            ?: error("The container names no package document.")
        val opf = parseXml(bytes(opfPath) ?: error("$opfPath is missing."))
        // Maps each manifest id to the item's zip path, resolved against the package document's
        // folder, and its media type; when ids repeat, the last item wins.
        val manifest = opf.elements("item").associate { item ->
            item.getAttribute("id") to (resolve(opfPath, item.getAttribute("href")) to item.getAttribute("media-type"))
        }
        // Every text/css item found in the zip is kept as text under its path; items whose files
        // are missing are skipped.
        val css = manifest.values.filter { it.second == "text/css" }
            .mapNotNull { (path, _) -> bytes(path)?.let { path to it.decodeToString() } }.toMap()
        val tocTitles = navTitles(opf, manifest, opfPath, ::bytes)
        // Spine itemrefs whose idref is not in the manifest are dropped before numbering, but a
        // listed file missing from the zip is dropped only afterwards. Its index is then still
        // used, so later chapters keep their spine-based numbers in the fallback title and in
        // preparedHtmlChapterIndexes.
        val chapters = opf.elements("itemref").mapNotNull { manifest[it.getAttribute("idref")]?.first }
            .mapIndexedNotNull { index, path ->
                val document = Jsoup.parse((bytes(path) ?: return@mapIndexedNotNull null).decodeToString())
                val body = document.body()
                // Image src, or an SVG image's xlink:href or href, is rewritten to the resolved
                // zip path, so both htmlContent and blocks see paths that bytes can read.
                body.select("img[src], image").forEach { image ->
                    val src = image.attr("src").ifEmpty { image.attr("xlink:href").ifEmpty { image.attr("href") } }
                    image.attr("src", resolve(path, src))
                }
                // This must run after the src rewrite above, because blocks looks up each image's
                // bytes by its src.
                val blocks = blocks(body, ::bytes)
                // The title falls back in order: the table-of-contents entry for this path, the
                // first heading block, the document's <title>, and finally "Chapter n" counted
                // from 1.
                val title = tocTitles[path]
                    ?: blocks.firstNotNullOfOrNull { (it as? ReaderSemanticBlock.Text)?.takeIf { text -> text.heading }?.text }
                    ?: document.title().takeIf { it.isNotBlank() }
                    ?: "Chapter ${index + 1}"
                SharedJvmBookChapter(
                    title = title,
                    plainText = blocks.filterIsInstance<ReaderSemanticBlock.Text>().joinToString("\n") { it.text },
                    htmlContent = if (preparedHtmlChapterIndexes == null || index in preparedHtmlChapterIndexes) body.html() else "",
                    semanticBlocks = if (semanticMode == SharedJvmBookLoadSemanticMode.FULL) blocks else emptyList(),
                )
            }
        // A display title or author overrides the package metadata; the title finally falls back
        // to the file name.
        SharedJvmBook(
            title = displayTitle ?: opf.elements("dc:title").firstOrNull()?.textContent?.trim() ?: file.nameWithoutExtension,
            author = displayAuthor ?: opf.elements("dc:creator").firstOrNull()?.textContent?.trim(),
            chapters = chapters,
            css = css,
        )
    }

    /** Chapter titles from the EPUB 3 navigation document, or else the EPUB 2 NCX, by chapter path. */
    private fun navTitles(
        opf: Document,
        manifest: Map<String, Pair<String, String>>,
        opfPath: String,
        bytes: (String) -> ByteArray?,
    ): Map<String, String> {
        // The EPUB 3 navigation document is the item whose space-separated properties contain the
        // token nav.
        val navPath = opf.elements("item").firstOrNull { "nav" in it.getAttribute("properties").split(' ') }
            ?.let { resolve(opfPath, it.getAttribute("href")) }
        if (navPath != null) {
            // When the nav item's file is missing, no titles are returned, and the NCX is not
            // tried.
            val nav = Jsoup.parse(bytes(navPath)?.decodeToString() ?: return emptyMap())
            // Fragments are stripped, so several links can name one chapter; reversing before
            // associate keeps the first link's text for each path.
            return nav.select("nav a[href]").reversed().associate { resolve(navPath, it.attr("href")) to it.text().trim() }
                .filterValues { it.isNotEmpty() }
        }
        // The EPUB 2 NCX is found by its media type.
        val ncxPath = manifest.values.firstOrNull { it.second == "application/x-dtbncx+xml" }?.first ?: return emptyMap()
        val ncx = parseXml(bytes(ncxPath) ?: return emptyMap())
        // Unlike the nav branch, a chapter named by several navPoints keeps the last one's title,
        // as associate keeps the last pair.
        return ncx.elements("navPoint").associate { point ->
            val src = (point.getElementsByTagName("content").item(0) as? org.w3c.dom.Element)?.getAttribute("src").orEmpty()
            resolve(ncxPath, src) to point.getElementsByTagName("text").item(0)?.textContent?.trim().orEmpty()
        }.filterValues { it.isNotEmpty() }
    }

    /** Paragraphs, headings and images in reading order; text in other elements joins the block around it. */
    private fun blocks(body: Element, bytes: (String) -> ByteArray?): List<ReaderSemanticBlock> {
        // Text gathers in text until a block boundary, where flush turns it into one block.
        val blocks = mutableListOf<ReaderSemanticBlock>()
        val text = StringBuilder()
        var heading = false
        // flush collapses whitespace runs to one space, adds a block only if text remains, and
        // resets heading so the flag covers a single block.
        fun flush() {
            val paragraph = text.toString().replace(Regex("\\s+"), " ").trim()
            if (paragraph.isNotEmpty()) blocks += ReaderSemanticBlock.Text(paragraph, heading)
            text.clear()
            heading = false
        }
        fun walk(element: Element) {
            for (node in element.childNodes()) {
                when (node) {
                    is TextNode -> text.append(node.wholeText)
                    is Element -> when (val tag = node.normalName()) {
                        "img", "image" -> {
                            val src = node.attr("src")
                            // An image whose path is not in the zip is dropped without breaking
                            // the paragraph around it; a found image first closes that paragraph
                            // so reading order is kept.
                            bytes(src)?.let { data ->
                                flush()
                                blocks += ReaderSemanticBlock.Image(ReaderImageReference(src, node.attr("alt"), data))
                            }
                        }
                        "br" -> text.append('\n')
                        "script", "style", "head" -> Unit
                        in blockTags -> {
                            // A block element closes the text before it and the text inside it, so
                            // its content becomes a block of its own.
                            flush()
                            // Only h followed by one digit counts as a heading: "h3" is true,
                            // while "hr" and "header" are false.
                            heading = tag.length == 2 && tag[0] == 'h' && tag[1].isDigit()
                            walk(node)
                            flush()
                        }
                        else -> walk(node)
                    }
                }
            }
        }
        walk(body)
        // This emits any text left after the last block element.
        flush()
        return blocks
    }

    private val blockTags = setOf(
        "p", "div", "section", "article", "blockquote", "li", "ul", "ol", "table", "tr", "figure", "figcaption",
        "pre", "h1", "h2", "h3", "h4", "h5", "h6", "dt", "dd", "hr", "header", "footer", "aside", "nav",
    )

    /**
     * The factory is not namespace-aware, so tag names keep their prefixes, which elements relies
     * on. The feature stops a DOCTYPE's external DTD from being loaded.
     */
    private fun parseXml(bytes: ByteArray): Document =
        DocumentBuilderFactory.newInstance()
            .apply { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }.newDocumentBuilder().parse(bytes.inputStream())

    /**
     * An exact tag-name match comes first; only when none is found are all elements compared by
     * the part after ':'. Example: with elements("dc:title") and an element named "title", both
     * sides reduce to "title".
     */
    private fun Document.elements(tag: String): List<org.w3c.dom.Element> =
        getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as org.w3c.dom.Element } }
            .ifEmpty {
                // A prefixed package (opf:item) or a default namespace: match on the local name.
                getElementsByTagName("*").let { list -> (0 until list.length).map { list.item(it) as org.w3c.dom.Element } }
                    .filter { it.tagName.substringAfter(':') == tag.substringAfter(':') }
            }

    /** A path relative to the file at base, inside the zip, without its fragment. */
    private fun resolve(base: String, href: String): String {
        // The fragment is cut off, then percent-escapes are decoded; '+' is escaped first, because
        // URLDecoder would otherwise turn it into a space. Example: "a+b%20c.xhtml#x" becomes "a+b
        // c.xhtml".
        val path = URLDecoder.decode(href.substringBefore('#').replace("+", "%2B"), Charsets.UTF_8)
        // An href that is only a fragment, such as "#note", points at the base file itself.
        if (path.isEmpty()) return base
        // Segments are added onto the base file's folder and normalised: empty and "." segments
        // are skipped, and ".." removes the previous segment, or does nothing at the root.
        // Example: base "OEBPS/text/ch1.xhtml" with href "../images/a.png" gives
        // "OEBPS/images/a.png".
        val parts = ArrayDeque<String>()
        "${base.substringBeforeLast('/', "")}/$path".split('/').forEach { part ->
            when (part) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull()
                else -> parts.addLast(part)
            }
        }
        // The result has no leading slash, matching the form of zip entry names.
        return parts.joinToString("/")
    }
}
