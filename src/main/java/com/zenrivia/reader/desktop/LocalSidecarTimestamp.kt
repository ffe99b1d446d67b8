/*
 * Reads the book's local annotation timestamp from DesktopCloudSidecarSync.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem

internal fun localSidecarTimestamp(latestBook: BookItem): Long = DesktopCloudSidecarSync.localAnnotationTimestamp(latestBook)
