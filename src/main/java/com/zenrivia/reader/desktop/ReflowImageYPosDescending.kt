/*
 * Orders reflow image elements by their yPos, largest first, as a Comparator for sorting.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfReflowImageElement
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * With yPos 10 and 40, the 40 element sorts first; equal yPos values compare as 0.
 */
class ReflowImageYPosDescending : Comparator<SharedPdfReflowImageElement> {
    /**
     * Swapped arguments sort by yPos descending.
     */
    override fun compare(a: SharedPdfReflowImageElement, b: SharedPdfReflowImageElement): Int = compareValues(b.yPos, a.yPos)
}
