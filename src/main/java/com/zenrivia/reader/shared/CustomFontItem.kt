package com.zenrivia.reader.shared

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import java.io.File

/** A font family the user downloaded: its name and the font files kept on this machine. */
data class CustomFontItem(
    val displayName: String,
    val filePaths: List<String> = emptyList(),
)

/** The family text is set in: this font's files still on disk, else (no font, or deleted) the default. */
fun CustomFontItem?.toFontFamily(): FontFamily =
    this?.filePaths?.map(::File)?.filter(File::isFile)?.takeIf { it.isNotEmpty() }?.let { files -> FontFamily(files.map { Font(it) }) }
        ?: FontFamily.Default
