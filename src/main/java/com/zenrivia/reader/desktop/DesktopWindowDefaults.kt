/*
 * Bundles a desktop window's title, sizes and icon resource path into one value.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.unit.DpSize
import java.awt.Dimension

/**
 * Default size is in Compose Dp, but minimum size is an integer AWT Dimension.
 */
data class DesktopWindowDefaults(
    val title: String,
    val defaultSize: DpSize,
    val minimumSize: Dimension,
    val iconResourcePath: String
)
