package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem

/**
 * Thin wrapper; the local annotation check itself lives in DesktopCloudSidecarSync.
 */
private fun hasLocalAnnotations(latestBook: BookItem): Boolean = DesktopCloudSidecarSync.hasLocalAnnotationData(latestBook)
