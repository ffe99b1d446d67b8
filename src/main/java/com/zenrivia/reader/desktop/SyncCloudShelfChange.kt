/*
 * Sends one shelf change to cloud sync, taking the user id, id token and device id from the
 * credentials and passing the record, its book refs and the isDeleted flag unchanged.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.ShelfRecord

internal suspend fun syncCloudShelfChange(
    desktopCloudSync: DesktopCloudSync,
    credentials: DesktopCloudSyncCredentials,
    record: ShelfRecord?,
    refs: List<BookShelfRef>,
    isDeleted: Boolean,
) {
    desktopCloudSync.syncShelfChange(
        userId = credentials.userId,
        idToken = credentials.idToken,
        deviceId = credentials.deviceId,
        record = record,
        refs = refs,
        isDeleted = isDeleted,
    )
}
