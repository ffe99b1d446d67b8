/*
 * Holds one page's width and height as floating-point values, likely in document units.
 */
package com.zenrivia.reader.desktop

data class DesktopPdfPageSize(
    val width: Float,
    val height: Float
)
