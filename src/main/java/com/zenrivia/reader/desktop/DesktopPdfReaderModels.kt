package com.zenrivia.reader.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * A scroll position that pagination restores once the page at [pageIndex] is laid out at [zoom].
 * [sequence] tells a newer request from an older one.
 */
internal data class DesktopPdfPendingPaginatedScrollRestore(
    val sequence: Int,
    val pageIndex: Int,
    val zoom: Float,
    val horizontalScroll: Int,
    val verticalScroll: Int,
)

/** The result of a file action (save a copy, print), shown in a dialog. */
internal data class DesktopPdfFileActionNotice(
    val title: String,
    val message: String,
    val isError: Boolean = false,
)

/**
 * Colours of the PDF viewer: the page's ink is drawn in [pageTextColor] and its paper in [pageBackgroundColor]
 * (an unspecified text colour leaves the page image's colours as they are); the page texture, when one is
 * applied, is tiled over the page's colour.
 */
data class DesktopPdfThemeStyle(
    val pageBackgroundColor: Color = Color.White,
    val pageTextColor: Color = Color.Unspecified,
    val pageTexture: ImageBitmap? = null,
)
