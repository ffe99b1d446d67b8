package com.zenrivia.reader.shared.pptx

/** One laid-out character of a slide's text and where it stands on the slide. */
data class SharedPptxCharBox(
    val char: Char,
    val bounds: SharedPptxRect?,
)
