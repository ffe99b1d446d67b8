/*
 * Removes a font from cloud storage by unpacking the credentials into user id, id token and drive
 * token for the sync call.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.CustomFontItem

internal suspend fun deleteCustomFontFromDesktopCloud(
    desktopCloudSync: DesktopCloudSync,
    credentials: DesktopCloudSyncCredentials,
    font: CustomFontItem,
) {
    desktopCloudSync.deleteFontFromCloud(
        credentials.userId,
        credentials.idToken,
        credentials.driveAccessToken,
        font,
    )
}
