/*
 * Orders reflow image elements by descending yPos, so 700 precedes 300; any other argument type
 * fails the cast.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.SharedPdfReflowImageElement
import java.util.Comparator
import kotlin.comparisons.compareValues

class DesktopPdfiumExtractReflowPageSortedByDescending3<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as SharedPdfReflowImageElement).yPos, (a as SharedPdfReflowImageElement).yPos)
}
