/*
 * Looks up the book's annotation file on Google Drive by the name derived from its id, using the
 * Drive access token, and returns its modified time in milliseconds, or 0L when the lookup gives
 * null or the time is null.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem

internal suspend fun remoteAnnotationDriveTimestamp(
    desktopGoogleDriveRepository: DesktopGoogleDriveRepository,
    credentials: DesktopCloudSyncCredentials,
    latestBook: BookItem,
): Long = desktopGoogleDriveRepository.getFileByName(
    credentials.driveAccessToken,
    desktopCloudAnnotationDriveFileName(latestBook.id),
)?.modifiedTimeMillis ?: 0L
