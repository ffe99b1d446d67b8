package com.zenrivia.reader.shared

/** A font family the user downloaded: its name and the font files kept on this machine. */
data class CustomFontItem(
    val displayName: String,
    val filePaths: List<String> = emptyList(),
)
