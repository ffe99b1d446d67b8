/*
 * Bundles a rendered page bitmap with its width and height in pixels.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.graphics.ImageBitmap

data class DesktopPdfPageRender(
    val image: ImageBitmap,
    val width: Int,
    val height: Int
)
