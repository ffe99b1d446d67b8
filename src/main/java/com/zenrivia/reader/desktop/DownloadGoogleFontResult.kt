/*
 * Downloads a font by name through the custom font store and returns its Result as is.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.CustomFontItem

internal fun downloadGoogleFontResult(
    customFontStore: DesktopCustomFontStore,
    fontName: String,
): Result<CustomFontItem> = customFontStore.downloadGoogleFont(fontName)
