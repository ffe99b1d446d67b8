/*
 * Adds a suspend extension that paginates one chapter window by forwarding the session's book, the
 * request's viewport and the given settings and indices to paginateChapterWindow.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.reader.ReaderPage
import com.zenrivia.reader.shared.reader.ReaderSessionState
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.reader.SharedMeasuredEpubPaginator

/**
 * Settings come from the argument, not the session, and only the book is read from the session.
 */
internal suspend fun com.zenrivia.reader.shared.reader.SharedMeasuredEpubPaginator.warmChapterPages(
    session: ReaderSessionState,
    settingsAfterCacheProbe: ReaderSettings,
    request: DesktopEpubPaginationRequest,
    warmChapterIndex: Int,
    warmFirstPageIndex: Int,
): List<ReaderPage> =
    paginateChapterWindow(
        session.reader.book,
        settingsAfterCacheProbe,
        request.viewport,
        warmChapterIndex,
        warmFirstPageIndex,
    )
