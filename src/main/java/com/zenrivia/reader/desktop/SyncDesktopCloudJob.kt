/*
 * Runs a full cloud sync from snapshot values of the reader state, shelf records, shelf-book refs
 * and custom fonts, and returns the DesktopCloudSyncResult that DesktopCloudSync.sync produces.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord

/**
 * The credentials supply the user id, id token, Drive access token and device id. Remote books are
 * requested only when the snapshot state has isFolderSyncEnabled set, so that setting is read from
 * the snapshot rather than from live state.
 */
internal suspend fun syncDesktopCloudJob(
    desktopCloudSync: DesktopCloudSync,
    credentials: DesktopCloudSyncCredentials,
    snapshotState: SharedReaderScreenState,
    snapshotShelfRecords: List<ShelfRecord>,
    snapshotShelfRefs: List<BookShelfRef>,
    snapshotFonts: List<CustomFontItem>,
): DesktopCloudSyncResult = desktopCloudSync.sync(
    DesktopCloudSyncInput(
        userId = credentials.userId,
        idToken = credentials.idToken,
        driveAccessToken = credentials.driveAccessToken,
        deviceId = credentials.deviceId,
        local = snapshotState,
        shelfRecords = snapshotShelfRecords,
        shelfBookRefs = snapshotShelfRefs,
        customFonts = snapshotFonts,
        includeRemoteBooks = snapshotState.isFolderSyncEnabled,
    ),
)
