package com.zenrivia.reader.shared.reader

import com.zenrivia.reader.shared.CustomFontItem

enum class ReaderReadingMode {
    PAGINATED,
    SCROLL,
}

enum class ReaderTextAlign {
    START,
    JUSTIFY,
}

/**
 * The reader's settings. fontSize (sp), textAlign and pageWidth (dp) lay out text books, set in customFont (null: the default font). pdfTwoPageSpread shows two pages side by side in PDF pagination.
 * themeName, backgroundArgb and textArgb are the applied reader theme; textureId names the image
 * (in the app's textures folder) tiled under the page, null for none.
 */
data class ReaderSettings(
    val readingMode: ReaderReadingMode = ReaderReadingMode.PAGINATED,
    val pdfTwoPageSpread: Boolean = false,
    val pdfVerticalPageGapVisible: Boolean = true,
    val pdfPageNumberOverlayVisible: Boolean = false,
    val fontSize: Float = 18f,
    val textAlign: ReaderTextAlign = ReaderTextAlign.START,
    val pageWidth: Int = 720,
    val customFont: CustomFontItem? = null,
    val themeName: String = "Light",
    val backgroundArgb: Int = 0xFFFFFFFF.toInt(),
    val textArgb: Int = 0xFF1C1B1F.toInt(),
    val textureId: String? = null,
)
