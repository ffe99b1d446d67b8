package com.zenrivia.reader.shared.ui

import com.zenrivia.reader.shared.reader.ReaderPage
import com.zenrivia.reader.shared.reader.ReaderReadingMode

/** What the text reader's view shows: the current page when paginated, the chapter's pages when scrolling. */
data class ReaderContentRenderPlan(
    val readingMode: ReaderReadingMode,
    val chapterIndex: Int,
    val pages: List<ReaderPage>,
)
