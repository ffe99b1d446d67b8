package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord

/**
 * Uploads the book with settings, shelves and fonts read from the state holders at call time. A
 * null remoteBook passes cloudHasAnnotations = false and a null cloudFileContentTimestamp.
 * includeRemoteBooks comes from the same settings value. Returns the BookItem that
 * uploadBookAndMetadata gives back.
 */
internal suspend fun syncedBook(
    desktopCloudSync: DesktopCloudSync,
    credentials: DesktopCloudSyncCredentials,
    bookForUpload: BookItem,
    canUploadContent: Boolean,
    canUploadAnnotations: Boolean,
    remoteBook: DesktopCloudBookMetadata?,
    remoteAnnotationTimestamp: Long,
    state: MutableState<SharedReaderScreenState>,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    customFonts: MutableState<List<CustomFontItem>>,
): BookItem = desktopCloudSync.uploadBookAndMetadata(
    DesktopCloudSyncInput(
        userId = credentials.userId,
        idToken = credentials.idToken,
        driveAccessToken = credentials.driveAccessToken,
        deviceId = credentials.deviceId,
        local = state.value,
        shelfRecords = shelfRecords.value,
        shelfBookRefs = shelfRefs.value,
        customFonts = customFonts.value,
        includeRemoteBooks = state.value.isFolderSyncEnabled,
    ),
    book = bookForUpload,
    canUpdateRemoteContent = canUploadContent,
    uploadAnnotations = canUploadAnnotations,
    cloudHasAnnotations = remoteBook?.hasAnnotations ?: false,
    cloudAnnotationTimestamp = remoteAnnotationTimestamp,
    cloudFileContentTimestamp = remoteBook?.fileContentModifiedTimestamp,
)
