/*
 * Lays out and draws PowerPoint slides as pages of the same size, all taken from the slide show's
 * page size. render draws a slide into an image of any pixel size by scaling slide units to
 * pixels. textPage rebuilds each line's characters with one box per character, in fractions of the
 * slide, so text and boxes line up index by index. Both methods share the one XMLSlideShow and
 * take this object's monitor around their use of it, so a render and a text layout never touch the
 * slides at once. load parses a file into a document, and close releases the slide show.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.geometry.Rect
import com.zenrivia.reader.shared.pptx.SharedPptxCharBox
import com.zenrivia.reader.shared.pptx.SharedPptxRect
import org.apache.poi.sl.usermodel.PaintStyle
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.sl.usermodel.VerticalAlignment
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFGroupShape
import org.apache.poi.xslf.usermodel.XSLFShape
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.apache.poi.xslf.usermodel.XSLFTextShape
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.font.LineBreakMeasurer
import java.awt.font.TextAttribute
import java.awt.image.BufferedImage
import java.io.File
import java.text.AttributedString

/**
 * A PowerPoint file shown as pages: Apache POI parses and draws the slides; their text is laid out here with the same AWT
 * line breaking, line by line, so that it can be selected and searched like a PDF page's.
 */
internal class DesktopPptxDocument private constructor(private val show: XMLSlideShow) : DesktopPdfPageSource {
    private val slideWidth = show.pageSize.width.toFloat()
    private val slideHeight = show.pageSize.height.toFloat()
    /**
     * Identity transform with antialiasing and fractional metrics, so line breaks and glyph boxes
     * are measured in slide units (points) and do not depend on any screen.
     */
    private val fontContext = FontRenderContext(null, true, true)

    override fun pageSizes(): List<DesktopPdfPageSize> = show.slides.map { DesktopPdfPageSize(slideWidth, slideHeight) }

    override fun render(pageIndex: Int, width: Int, height: Int): BufferedImage {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, width, height)
        // Width and height are scaled on their own, so a target whose aspect ratio differs from
        // the slide's stretches the slide to fill it.
        graphics.scale(width / slideWidth.toDouble(), height / slideHeight.toDouble())
        synchronized(this) { show.slides[pageIndex].draw(graphics) }
        graphics.dispose()
        return image
    }

    /** The slide's lines, each followed by a newline whose box sits after the line's last character. */
    override fun textPage(pageIndex: Int): DesktopPdfTextPageData {
        val lines = synchronized(this) { layOut(show.slides[pageIndex]) }
        val text = StringBuilder()
        val boxes = mutableListOf<Rect>()
        lines.forEach { line ->
            line.charBoxes.forEach { box ->
                text.append(box.char)
                // A character with no bounds still gets a box (Rect.Zero), so the text and the box
                // list keep the same length and index i of one matches index i of the other.
                boxes.add(box.bounds?.let(::pageFraction) ?: Rect.Zero)
            }
            text.append('\n')
            boxes.add(pageFraction(line.newlineBounds()))
        }
        return DesktopPdfTextPageData(text.toString(), boxes)
    }

    /**
     * Turns slide coordinates into fractions of the slide: on a slide 960 wide, a left edge at 480
     * becomes 0.5.
     */
    private fun pageFraction(rect: SharedPptxRect) =
        Rect(rect.left / slideWidth, rect.top / slideHeight, rect.right / slideWidth, rect.bottom / slideHeight)

    private fun layOut(slide: XSLFSlide): List<DesktopPptxLaidOutLine> =
        textShapes(slide.shapes).flatMap { layOut(it) }

    /**
     * Walks group shapes recursively and keeps text shapes in drawing order; every other kind of
     * shape adds no text.
     */
    private fun textShapes(shapes: List<XSLFShape>): List<XSLFTextShape> = shapes.flatMap { shape ->
        when (shape) {
            is XSLFGroupShape -> textShapes(shape.shapes)
            is XSLFTextShape -> listOf(shape)
            else -> emptyList()
        }
    }

    /** Breaks each paragraph of the shape into lines inside its box (less the insets), then anchors the block vertically. */
    private fun layOut(shape: XSLFTextShape): List<DesktopPptxLaidOutLine> {
        val anchor = shape.anchor
        val insets = shape.insets
        val left = anchor.x + insets.left
        // Kept at least 1 so LineBreakMeasurer always gets a positive wrap width, even when the
        // insets are wider than the box.
        val wrapWidth = (anchor.width - insets.left - insets.right).toFloat().coerceAtLeast(1f)
        val lines = mutableListOf<DesktopPptxLaidOutLine>()
        // The distance down from the top of the text block; the block's vertical anchor is added
        // only after every paragraph is laid out.
        var y = 0f
        shape.textParagraphs.forEach { paragraph ->
            val runs = paragraph.textRuns.filter { it.rawText.isNotEmpty() }
            val text = runs.joinToString("") { it.rawText }
            if (text.isEmpty()) {
                // An empty paragraph still takes a line's height: at the default 18 pt it moves y
                // down by 21.6.
                y += (paragraph.defaultFontSize ?: DEFAULT_FONT_SIZE).toFloat() * 1.2f
                return@forEach
            }
            val attributed = AttributedString(text)
            val fonts = mutableListOf<Pair<IntRange, Pair<Font, Int>>>()
            var offset = 0
            runs.forEach { run ->
                val style = (if (run.isBold) Font.BOLD else 0) or (if (run.isItalic) Font.ITALIC else 0)
                // The font is made at size 1, then derived to the run's size in points, or 18 when
                // the run gives none.
                val font = Font(run.fontFamily ?: Font.SANS_SERIF, style, 1).deriveFont((run.fontSize ?: DEFAULT_FONT_SIZE).toFloat())
                // Only a solid fill gives the colour; any other paint, or none, counts as black.
                val color = ((run.fontColor as? PaintStyle.SolidPaint)?.solidColor?.color ?: Color.BLACK).rgb
                val range = offset until offset + run.rawText.length
                attributed.addAttribute(TextAttribute.FONT, font, range.first, range.last + 1)
                fonts.add(range to (font to color))
                // The runs' ranges lie end to end and cover the whole paragraph text, so each
                // character falls in exactly one range.
                offset = range.last + 1
            }
            val measurer = LineBreakMeasurer(attributed.iterator, fontContext)
            while (measurer.position < text.length) {
                val start = measurer.position
                val layout = measurer.nextLayout(wrapWidth)
                val end = measurer.position
                // y moves from the line's top down to its baseline before the line is placed.
                y += layout.ascent
                val x = left.toFloat() + when (paragraph.textAlign) {
                    // Centring splits the free width: with a wrap width of 400 and a line advance
                    // of 300, the line starts 50 in.
                    TextParagraph.TextAlign.CENTER -> (wrapWidth - layout.advance) / 2
                    TextParagraph.TextAlign.RIGHT -> wrapWidth - layout.advance
                    else -> 0f
                }
                val baseline = y
                val boxes = (start until end).map { index ->
                    val box = layout.getLogicalHighlightShape(index - start, index - start + 1).bounds2D
                    SharedPptxCharBox(
                        text[index],
                        SharedPptxRect(x + box.minX.toFloat(), baseline + box.minY.toFloat(), x + box.maxX.toFloat(), baseline + box.maxY.toFloat()),
                    )
                }
                // Only the font and colour of the run holding the line's first character are kept,
                // even when the line mixes styles.
                val (font, color) = fonts.first { start in it.first }.second
                lines.add(DesktopPptxLaidOutLine(text.substring(start, end), x, baseline, font, color, boxes))
                // Descent plus leading brings y to the top of the next line.
                y += layout.descent + layout.leading
            }
        }
        // Goes negative when the text is taller than the box, so MIDDLE and BOTTOM blocks then
        // rise above the inner top.
        val free = (anchor.height - insets.top - insets.bottom).toFloat() - y
        val top = (anchor.y + insets.top).toFloat() + when (shape.verticalAlignment) {
            VerticalAlignment.MIDDLE -> free / 2
            VerticalAlignment.BOTTOM -> free
            else -> 0f
        }
        // Only the vertical positions move here; x was already absolute when each line was placed.
        return lines.map { line ->
            line.copy(
                baselineY = line.baselineY + top,
                charBoxes = line.charBoxes.map { box ->
                    box.copy(bounds = box.bounds?.let { it.copy(top = it.top + top, bottom = it.bottom + top) })
                },
            )
        }
    }

    override fun close() = show.close()

    companion object {
        private const val DEFAULT_FONT_SIZE = 18.0

        // use closes the file stream once parsing ends, whether parsing succeeds or throws.
        fun load(file: File): DesktopPptxDocument = DesktopPptxDocument(file.inputStream().use { XMLSlideShow(it) })
    }
}
