/*
 * Suspends while DesktopCloudSync deletes the given books, unpacking user id, id token, drive
 * access token and device id from one credentials object.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem

internal suspend fun deleteBooksFromDesktopCloud(
    desktopCloudSync: DesktopCloudSync,
    credentials: DesktopCloudSyncCredentials,
    books: List<BookItem>,
) {
    desktopCloudSync.deleteBooksFromCloud(
        credentials.userId,
        credentials.idToken,
        credentials.driveAccessToken,
        credentials.deviceId,
        books,
    )
}
