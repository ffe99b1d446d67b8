/*
 * Fetches the cloud metadata for the book's id under the credentials' user id, passing the id
 * token, and returns null whenever the repository does.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem

internal suspend fun remoteBook(
    desktopFirestoreRepository: DesktopFirestoreRepository,
    credentials: DesktopCloudSyncCredentials,
    latestBook: BookItem,
): DesktopCloudBookMetadata? = desktopFirestoreRepository.getBookMetadata(
    credentials.userId,
    latestBook.id,
    credentials.idToken,
)
