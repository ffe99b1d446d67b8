package com.zenrivia.reader.shared.pptx

/** A rectangle on a slide, in points from the slide's top-left corner. */
data class SharedPptxRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
