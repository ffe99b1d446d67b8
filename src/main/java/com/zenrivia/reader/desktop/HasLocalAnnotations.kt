/*
 * Asks DesktopCloudSidecarSync whether the book has local annotation data.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem

internal fun hasLocalAnnotations(latestBook: BookItem): Boolean = DesktopCloudSidecarSync.hasLocalAnnotationData(latestBook)
