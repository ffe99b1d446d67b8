/*
 * Holds one laid-out text line with its font, color and character boxes, and derives a zero-width
 * rectangle at the line's end.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pptx.SharedPptxCharBox
import com.zenrivia.reader.shared.pptx.SharedPptxRect
import java.awt.Font

internal data class DesktopPptxLaidOutLine(
    val text: String,
    val x: Float,
    val baselineY: Float,
    val font: Font,
    val color: Int,
    val charBoxes: List<SharedPptxCharBox>
) {
    fun newlineBounds(): SharedPptxRect {
        val last = charBoxes.lastOrNull()?.bounds
        return if (last == null) {
            // With no boxes, the rectangle shrinks to a point at the line origin.
            SharedPptxRect(x, baselineY, x, baselineY)
        } else {
            SharedPptxRect(last.right, last.top, last.right, last.bottom)
        }
    }
}
