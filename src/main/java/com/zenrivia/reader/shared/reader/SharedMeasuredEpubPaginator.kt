package com.zenrivia.reader.shared.reader

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.registerSkikoComposeImplementation
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

/** Chapters already paginated, by book, chapter, settings and viewport. */
class SharedEpubPaginationCache {
    private val chapters = ConcurrentHashMap<List<Any>, List<ReaderPage>>()

    internal fun getOrPut(key: List<Any>, paginate: () -> List<ReaderPage>): List<ReaderPage> = chapters.getOrPut(key, paginate)

    fun clearAll() {
        chapters.clear()
    }
}

/**
 * Splits a chapter into pages that fit a viewport (dp), measuring its text with Compose's text
 * layout in the settings' font size, line height and alignment, so the reader's view shows each page
 * as it was measured. A paragraph that runs past the page's foot continues on the next page at
 * the line where it broke; an image is scaled to the text width and the page's height.
 */
class SharedMeasuredEpubPaginator(val cache: SharedEpubPaginationCache) {
    // Measuring off a window (in a background load, or a test) needs Compose's Skia text registered first.
    @OptIn(InternalComposeUiApi::class)
    private val measurer by lazy {
        registerSkikoComposeImplementation()
        TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr, 0)
    }

    /** The chapter's pages, numbered from firstPageIndex; an empty chapter still has one page. */
    fun paginateChapterWindow(
        book: SharedJvmBook,
        settings: ReaderSettings,
        viewport: IntSize,
        chapterIndex: Int,
        firstPageIndex: Int,
    ): List<ReaderPage> {
        val chapter = book.chapters.getOrNull(chapterIndex) ?: return emptyList()
        val key = listOf(book.title, chapterIndex, chapter.plainText.hashCode(), settings.fontSize, settings.textAlign, settings.pageWidth, viewport)
        return cache.getOrPut(key) { synchronized(this) { paginate(chapter, settings, viewport, chapterIndex) } }
            .map { it.copy(pageIndex = firstPageIndex + it.pageIndex) }
    }

    private fun paginate(chapter: SharedJvmBookChapter, settings: ReaderSettings, viewport: IntSize, chapterIndex: Int): List<ReaderPage> {
        val width = contentWidth(settings, viewport)
        val height = (viewport.height - 2 * PAGE_PADDING).coerceAtLeast(1)
        val spacing = blockSpacing(settings)
        val pages = mutableListOf<ReaderPage>()
        var blocks = mutableListOf<ReaderSemanticBlock>()
        var pageOffset = 0
        var used = 0f
        var offset = 0
        fun add(block: ReaderSemanticBlock, blockOffset: Int, blockHeight: Float) {
            if (blocks.isEmpty()) pageOffset = blockOffset else used += spacing
            blocks += block
            used += blockHeight
        }
        fun newPage() {
            if (blocks.isEmpty()) return
            pages += ReaderPage(pages.size, chapterIndex, pageOffset, blocks)
            blocks = mutableListOf()
            used = 0f
        }
        val source = chapter.semanticBlocks.ifEmpty { chapter.plainText.split('\n').filter(String::isNotBlank).map { ReaderSemanticBlock.Text(it) } }
        for (block in source) {
            when (block) {
                is ReaderSemanticBlock.Text -> {
                    val layout = measurer.measure(block.text, textStyle(settings, block.heading), constraints = Constraints(maxWidth = width))
                    var line = 0
                    while (line < layout.lineCount) {
                        val top = layout.getLineTop(line)
                        val gap = if (blocks.isEmpty()) 0f else spacing
                        var end = line
                        while (end < layout.lineCount && used + gap + layout.getLineBottom(end) - top <= height) end++
                        if (end == line && blocks.isNotEmpty()) {
                            newPage()
                            continue
                        }
                        end = end.coerceAtLeast(line + 1)
                        val start = layout.getLineStart(line)
                        val segment = block.text.substring(start, layout.getLineEnd(end - 1)).trim()
                        add(ReaderSemanticBlock.Text(segment, block.heading), offset + start, layout.getLineBottom(end - 1) - top)
                        line = end
                        if (line < layout.lineCount) newPage()
                    }
                    offset += block.text.length + 1
                }
                is ReaderSemanticBlock.Image -> {
                    val imageHeight = imageHeight(block.image, settings, viewport) ?: continue
                    if (blocks.isNotEmpty() && used + spacing + imageHeight > height) newPage()
                    add(block, offset, imageHeight)
                }
            }
        }
        newPage()
        return pages.ifEmpty { listOf(ReaderPage(0, chapterIndex, 0, emptyList())) }
    }

    /** The image's height (dp) as shown (imageScale); null if it can't be decoded. */
    private fun imageHeight(image: ReaderImageReference, settings: ReaderSettings, viewport: IntSize): Float? = runCatching {
        Codec.makeFromData(Data.makeFromBytes(image.bytes)).use { codec -> codec.height * imageScale(codec.width, codec.height, settings, viewport) }
    }.getOrNull()

    companion object {
        /** The space (dp) between a page's text and the viewport's edges. */
        const val PAGE_PADDING = 24
        private const val PARAGRAPH_SPACING = 0.6f
        private const val LINE_HEIGHT = 1.5f
        private const val HEADING_SCALE = 1.3f

        /** The text column's width (dp): the settings' page width, or less in a narrow viewport. */
        fun contentWidth(settings: ReaderSettings, viewport: IntSize): Int =
            minOf(settings.pageWidth, viewport.width - 2 * PAGE_PADDING).coerceAtLeast(1)

        /** An image is shown at most its own size (px as dp), the text column's width and the page's height. */
        fun imageScale(width: Int, height: Int, settings: ReaderSettings, viewport: IntSize): Float =
            minOf(1f, contentWidth(settings, viewport).toFloat() / width, (viewport.height - 2 * PAGE_PADDING).coerceAtLeast(1).toFloat() / height)

        /** The space (dp) between two blocks of a page. */
        fun blockSpacing(settings: ReaderSettings): Float = settings.fontSize * PARAGRAPH_SPACING

        /** The style text is measured and shown in. */
        fun textStyle(settings: ReaderSettings, heading: Boolean): TextStyle {
            val size = if (heading) settings.fontSize * HEADING_SCALE else settings.fontSize
            return TextStyle(
                fontSize = size.sp,
                lineHeight = (size * LINE_HEIGHT).sp,
                fontWeight = if (heading) FontWeight.Bold else FontWeight.Normal,
                textAlign = if (settings.textAlign == ReaderTextAlign.JUSTIFY && !heading) TextAlign.Justify else TextAlign.Start,
            )
        }
    }
}
