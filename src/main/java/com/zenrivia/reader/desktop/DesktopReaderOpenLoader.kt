/*
 * Opens a book for the desktop reader and picks the loader from the reader surface. The PDF viewer
 * surface goes through DesktopPdfium, either as an OPDS stream or as a local PDF, PPTX or comic
 * file. The EPUB and text surfaces load through SharedJvmBookLoader and then build a ReaderEngine
 * session restored to the stored position. Every stage emits timed trace lines prefixed from the
 * same opening. Any exception is turned into a PasswordRequired or Failure result, and one final
 * trace records the result kind and total duration.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.FileType
import com.zenrivia.reader.shared.ReaderFeatureSurface
import com.zenrivia.reader.shared.SharedFileCapabilities
import com.zenrivia.reader.shared.opds.SharedOpdsStreamUri
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.reader.SharedJvmBookLoadSemanticMode
import com.zenrivia.reader.shared.reader.SharedJvmBookLoader
import java.io.File

/**
 * Load errors come back as DesktopReaderOpenResult values rather than as thrown exceptions. The
 * opening value is passed into the result unchanged and tags every trace line.
 */
internal suspend fun loadDesktopReaderOpen(
    opening: DesktopReaderOpening,
    desktopReaderSurface: ReaderFeatureSurface?,
    book: BookItem,
    opdsRepository: DesktopOpdsRepository,
    readerDefaultSettings: ReaderSettings,
    readerEngine: ReaderEngine,
): DesktopReaderOpenResult {
    // This single start time measures both the exception trace and the final done trace, so those
    // durations cover the whole open, not one stage.
    val ioStartedAt = System.nanoTime()
    logDesktopReaderOpenTrace {
        "${openTracePrefix(opening, "desktop_open_io_start")} surface=$desktopReaderSurface"
    }
    // The whole when is wrapped, including the error() calls for a missing path or an unsupported
    // surface, so those also end as Failure results. The trailing also logs desktop_open_io_done
    // on success and failure alike.
    return runCatching {
        when (desktopReaderSurface) {
            ReaderFeatureSurface.PDF_VIEWER -> {
                val pdfLoadStartedAt = System.nanoTime()
                // A null path is not rejected here, unlike in the text branch; it is passed on to
                // parse and File as is.
                val path = book.path.orEmpty()
                logDesktopReaderOpenTrace {
                    "${openTracePrefix(opening, "desktop_pdf_load_start")} type=${book.type} " +
                        "path=\"${logPreview(path, 180)}\" passwordSupplied=${!opening.password.isNullOrEmpty()}"
                }
                // A non-null parse result means the path names an OPDS stream rather than a local
                // file; its catalogId picks the catalog source from the repository.
                val opdsStream = SharedOpdsStreamUri.parse(path)
                val document = if (opdsStream != null) {
                    // A blank title falls back to the book's displayName.
                    val displayName = book.title?.takeIf { it.isNotBlank() } ?: book.displayName
                    DesktopPdfium.loadOpdsStream(
                        uri = path,
                        displayName = displayName,
                        reference = opdsStream,
                        source = opdsRepository.catalogById(opdsStream.catalogId),
                    )
                } else {
                    val file = File(path)
                    when (book.type) {
                        // Only PDF receives the password, and the file is opened with trustedLocal
                        // set to false.
                        FileType.PDF -> DesktopPdfium.load(file, password = opening.password, trustedLocal = false)
                        // Every other type that reaches the PDF viewer, apart from PDF and PPTX,
                        // is treated as a comic and carries its type to the loader.
                        FileType.PPTX -> DesktopPdfium.loadPptx(file)
                        else -> DesktopPdfium.loadComic(file, book.type)
                    }
                }
                logDesktopReaderOpenTrace {
                    "${openTracePrefix(opening, "desktop_pdf_load_done")} type=${book.type} " +
                        "durationMs=${elapsedOpenTraceMs(pdfLoadStartedAt)} pages=${document.pageCount}"
                }
                // The page count logged above comes from this same document, which the result now
                // holds.
                DesktopReaderOpenResult.Pdf(opening = opening, book = book, document = document)
            }
            ReaderFeatureSurface.EPUB_READER, ReaderFeatureSurface.TEXT_READER -> {
                // A null or blank path fails immediately, and the catch below reports it as "Could
                // not open …: Book path is missing."
                val path = book.path?.takeIf { it.isNotBlank() } ?: error("Book path is missing.")
                val file = File(path)
                val settingsLoadStartedAt = System.nanoTime()
                // The restored settings feed three later steps: the semantic mode choice, the
                // session creation and the trace lines.
                val restoredSettings = resolvedDesktopReaderSettings(book, readerDefaultSettings)
                val loadSemanticMode = desktopEpubBookLoadSemanticMode(restoredSettings)
                // A missing or negative stored chapter starts at 0. For example, chapter 0 gives
                // the window 0..4 clamped to 0..2, and chapter 7 gives 5..9. Only the lower end is
                // clamped; the upper end is not checked against the chapter count here.
                val initialChapterIndex = book.readerPosition?.chapterIndex?.takeIf { it >= 0 } ?: 0
                // When semantic loading is skipped, only chapters around the starting one get HTML prepared.
                val preparedHtmlChapterIndexes = if (loadSemanticMode == SharedJvmBookLoadSemanticMode.SKIP) {
                    (initialChapterIndex - 2).coerceAtLeast(0)..(initialChapterIndex + 2)
                } else {
                    // Null places no window limit, and the trace below reports it as "all".
                    null
                }
                logDesktopReaderOpenTrace {
                    val preparedHtmlChapters =
                        preparedHtmlChapterIndexes?.let { indexes -> "${indexes.first}..${indexes.last}" }
                            ?: "all"
                    "${openTracePrefix(opening, "desktop_settings_restored")} " +
                        "durationMs=${elapsedOpenTraceMs(settingsLoadStartedAt)} " +
                        "mode=${restoredSettings.readingMode} " +
                        "semanticMode=${loadSemanticMode.name} " +
                        "preparedHtmlChapters=$preparedHtmlChapters " +
                        "fontSize=${restoredSettings.fontSize} " +
                        "textAlign=${restoredSettings.textAlign} " +
                        "pageWidth=${restoredSettings.pageWidth}"
                }
                val storageLoadStartedAt = System.nanoTime()
                // File.length() reports 0 for a file that does not exist, so the byte count alone
                // does not confirm that the file is present.
                logDesktopReaderOpenTrace {
                    "${openTracePrefix(opening, "desktop_text_load_start")} type=${book.type} " +
                        "semanticMode=${loadSemanticMode.name} fileBytes=${file.length()} " +
                        "path=\"${logPreview(path, 180)}\""
                }
                // A blank title or author is passed as null so the loader is not handed an empty
                // display value.
                val loaded = SharedJvmBookLoader.load(
                    file = file,
                    type = book.type,
                    displayTitle = book.title?.takeIf { it.isNotBlank() },
                    displayAuthor = book.author?.takeIf { it.isNotBlank() },
                    semanticMode = loadSemanticMode,
                    preparedHtmlChapterIndexes = preparedHtmlChapterIndexes,
                )
                // The character, block and CSS figures are totals summed over all loaded chapters
                // and CSS entries.
                logDesktopReaderOpenTrace {
                    "${openTracePrefix(opening, "desktop_text_load_done")} " +
                        "durationMs=${elapsedOpenTraceMs(storageLoadStartedAt)} " +
                        "loadedTitle=\"${logPreview(loaded.title, 120)}\" " +
                        "chapters=${loaded.chapters.size} " +
                        "pagesBeforeSession=n/a " +
                        "textChars=${loaded.chapters.sumOf { it.plainText.length }} " +
                        "htmlChars=${loaded.chapters.sumOf { it.htmlContent.length }} " +
                        "semanticBlocks=${loaded.chapters.sumOf { it.semanticBlocks.size }} " +
                        "cssFiles=${loaded.css.size} " +
                        "cssChars=${loaded.css.values.sumOf { it.length }}"
                }
                // This start time is shared by the session trace and the position trace, so both
                // report the same span.
                val sessionCreateStartedAt = System.nanoTime()
                logDesktopReaderOpenTrace {
                    "${openTracePrefix(opening, "desktop_session_create_start")} " +
                        "initialPage=${book.lastPageIndex ?: 0} " +
                        "hasLocator=${book.readerPosition != null} " +
                        "locator=${desktopPositionTraceSummary(book.readerPosition, 70)} " +
                        "bookmarks=${book.readerBookmarks.size} " +
                        "highlights=${book.readerHighlights.size}"
                }
                logDesktopPositionTrace {
                    "${openTracePrefix(opening, "desktop_position_restore_start")} " +
                        "initialPage=${book.lastPageIndex ?: 0} " +
                        "storedProgress=${book.progressPercentage ?: "null"} " +
                        "storedLocator=${desktopPositionTraceSummary(book.readerPosition)} " +
                        "mode=${restoredSettings.readingMode}"
                }
                // With no lastPageIndex the session starts from page 0. The stored locator,
                // bookmarks and highlights are handed over as they are.
                val baseSession = readerEngine.createSession(
                    book = loaded,
                    settings = restoredSettings,
                    initialPageIndex = book.lastPageIndex ?: 0,
                    initialReadingPosition = book.readerPosition,
                    initialBookmarks = book.readerBookmarks,
                    initialHighlights = book.readerHighlights,
                )
                // This line logs page numbers 1-based, while the position trace below logs the raw
                // 0-based currentPageIndex.
                logDesktopReaderOpenTrace {
                    "${openTracePrefix(opening, "desktop_session_create_done")} " +
                        "durationMs=${elapsedOpenTraceMs(sessionCreateStartedAt)} " +
                        "pages=${baseSession.reader.pages.size} " +
                        "currentPage=${baseSession.reader.currentPageIndex + 1} " +
                        "navigationLocator=${desktopPositionTraceSummary(baseSession.navigationLocator, 70)} " +
                        "visiblePages=${baseSession.reader.visiblePages.map { it.pageIndex + 1 }}"
                }
                logDesktopPositionTrace {
                    "${openTracePrefix(opening, "desktop_position_restore_session_done")} " +
                        "durationMs=${elapsedOpenTraceMs(sessionCreateStartedAt)} " +
                        "page=${baseSession.reader.currentPageIndex} " +
                        "pages=${baseSession.reader.pages.size} " +
                        "navigationLocator=${desktopPositionTraceSummary(baseSession.navigationLocator)}"
                }

                val restoredProgress = book.progressPercentage
                // Progress restore runs only when the book has neither a stored locator nor a page
                // index but does have a percentage. Any stored position therefore takes priority
                // over the percentage.
                val openedSession = if (book.readerPosition == null && book.lastPageIndex == null && restoredProgress != null) {
                    // The percentage is clamped to 0..100 and scaled to 0..1. For example, 42.5
                    // becomes 0.425, and a stored 250 becomes 1.0.
                    val progress = restoredProgress.coerceIn(0f, 100f) / 100f
                    val progressRestoreStartedAt = System.nanoTime()
                    logDesktopReaderOpenTrace {
                        "${openTracePrefix(opening, "desktop_progress_restore_start")} progress=$restoredProgress"
                    }
                    // goToProgress returns a new session, and that session replaces baseSession as
                    // the opened one.
                    readerEngine.goToProgress(
                        session = baseSession,
                        progress = progress,
                    ).also { restoredSession ->
                        logDesktopReaderOpenTrace {
                            "${openTracePrefix(opening, "desktop_progress_restore_done")} " +
                                "durationMs=${elapsedOpenTraceMs(progressRestoreStartedAt)} " +
                                "currentPage=${restoredSession.reader.currentPageIndex + 1} " +
                                "navigationLocator=${desktopPositionTraceSummary(restoredSession.navigationLocator, 70)}"
                        }
                        logDesktopPositionTrace {
                            "${openTracePrefix(opening, "desktop_position_restore_progress_done")} " +
                                "durationMs=${elapsedOpenTraceMs(progressRestoreStartedAt)} " +
                                "page=${restoredSession.reader.currentPageIndex} " +
                                "navigationLocator=${desktopPositionTraceSummary(restoredSession.navigationLocator)}"
                        }
                    }
                } else {
                    // When a position was stored, or no percentage exists, the session keeps
                    // whatever createSession restored.
                    baseSession
                }

                // Whichever session was chosen above is the one returned with the book.
                DesktopReaderOpenResult.Text(opening = opening, book = book, session = openedSession)
            }
            else -> error("${SharedFileCapabilities.displayNameFor(book.type)} reader support comes later.")
        }
    }.getOrElse { error ->
        logDesktopReaderOpenTrace {
            "${openTracePrefix(opening, "desktop_open_io_exception")} " +
                "durationMs=${elapsedOpenTraceMs(ioStartedAt)} " +
                "error=\"${logPreview(error.message ?: "", 240)}\""
        }
        // A password request is reported only for a PDF file on the PDF viewer surface when the
        // error is recognised as a PDF password exception. OPDS streams and every other type fall
        // through to Failure.
        if (desktopReaderSurface == ReaderFeatureSurface.PDF_VIEWER &&
            book.type == FileType.PDF &&
            error.isDesktopPdfPasswordException()
        ) {
            // wasIncorrectPassword is true when a non-empty password was supplied and still
            // failed. An empty or absent password means the document simply needs one.
            DesktopReaderOpenResult.PasswordRequired(
                opening = opening,
                book = book,
                wasIncorrectPassword = !opening.password.isNullOrEmpty(),
            )
        } else {
            // A null exception message is shown as "unknown error", and the type's display name
            // comes from SharedFileCapabilities.
            DesktopReaderOpenResult.Failure(
                opening = opening,
                book = book,
                message = "Could not open ${SharedFileCapabilities.displayNameFor(book.type)}: ${error.message ?: "unknown error"}",
            )
        }
    }.also { result ->
        logDesktopReaderOpenTrace {
            "${openTracePrefix(opening, "desktop_open_io_done")} " +
                "result=${openTraceKind(result)} " +
                "durationMs=${elapsedOpenTraceMs(ioStartedAt)}"
        }
    }
}
