/*
 * Orders custom fonts by display name, ignoring case through root-locale lowercasing.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.CustomFontItem
import java.util.Locale

internal fun downloadGoogleFontDisplayNameComparator(): Comparator<CustomFontItem> = compareBy { it.displayName.lowercase(Locale.ROOT) }
