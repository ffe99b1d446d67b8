/*
 * Connects one book to the shared PDF reader screen. A properties-file store keeps each book's
 * last viewport, keyed by book id. The window composable loads that viewport, falls back to the
 * library's last page index, and saves the viewport again on every page change. The book's rich
 * text, annotations and bookmarks live in sidecar files beside a local book; they are read once
 * per document and written back through callbacks, which raise onSidecarsChanged. Reader settings
 * are mirrored both ways with the library state, and reading progress is written onto the
 * library's matching book.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.opds.SharedOpdsStreamUri
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfReaderViewport
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.io.File
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The viewport (page, display mode, zoom, scroll) each PDF was left at, kept in the data folder so a
 * book reopens where it was read.
 */
internal class DesktopPdfViewportStore(private val file: File = File(desktopDataDir(), "pdf-viewports.properties")) {
    /**
     * The whole file is read once, when the store is built, and later loads come from memory;
     * edits made to the file from outside are not seen until a new store is made.
     */
    private val properties = Properties().apply { if (file.isFile) file.inputStream().use(::load) }

    fun load(bookId: String): SharedPdfReaderViewport? {
        // A stored value is seven comma-separated fields in the order save writes them, e.g.
        // "4,PAGINATION,1.5,0,120,4,0"; an unknown book id gives null.
        val parts = properties.getProperty(bookId)?.split(',') ?: return null
        // A short list, a non-number or an unknown display mode name throws inside runCatching and
        // yields null, so a damaged entry reads as no saved viewport.
        return runCatching {
            SharedPdfReaderViewport(
                pageIndex = parts[0].toInt(),
                displayMode = PdfDisplayMode.valueOf(parts[1]),
                zoom = parts[2].toFloat(),
                horizontalScroll = parts[3].toInt(),
                verticalScroll = parts[4].toInt(),
                firstVisibleItemIndex = parts[5].toInt(),
                firstVisibleItemScrollOffset = parts[6].toInt(),
            )
        }.getOrNull()
    }

    /**
     * Each save rewrites the whole properties file with every book's entry, not just this one.
     */
    fun save(bookId: String, viewport: SharedPdfReaderViewport) {
        properties.setProperty(
            bookId,
            with(viewport) { "$pageIndex,$displayMode,$zoom,$horizontalScroll,$verticalScroll,$firstVisibleItemIndex,$firstVisibleItemScrollOffset" },
        )
        // The data folder is created on first save if it is missing, then the in-memory Properties
        // overwrite the file.
        file.parentFile?.mkdirs()
        file.outputStream().use { properties.store(it, null) }
    }
}

/**
 * A PDF, PPTX or comic in its reader window: the PDF reader screen, with the book's annotations,
 * bookmarks and rich text read from the files next to it and written back when they change, its
 * viewport restored, and its reading position saved on the library's book.
 */
@Composable
internal fun DesktopPdfReaderWindowContent(
    book: BookItem,
    document: DesktopPdfDocument,
    isFullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    onReturnToLibrary: () -> Unit,
    library: DesktopLibraryHolders,
    viewportStore: DesktopPdfViewportStore,
    featurePolicy: SharedFeaturePolicy,
    stringResolver: SharedStringResolver,
    aiByokSettings: MutableState<ReaderAiByokSettings>,
    onAiByokSettingsChange: (ReaderAiByokSettings) -> Unit,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    credits: Long?,
    onNotice: (String) -> Unit,
    onSidecarsChanged: () -> Unit,
    appThemeControls: @Composable () -> Unit,
    customReaderThemes: List<ThemeDefinition>,
    onCustomReaderThemesChange: (List<ThemeDefinition>) -> Unit,
    customTextureIds: List<String>,
    onImportTexture: (onComplete: (String?) -> Unit) -> Unit,
) {
    // Sidecars exist only for local files. A book with no path, or whose path parses as an OPDS
    // stream URI, gets null, so nothing is read or written for it.
    val sidecar = { kind: String -> book.path?.takeIf { SharedOpdsStreamUri.parse(it) == null }?.let { desktopBookSidecarFile(it, kind) } }
    // Keyed on document, so the controller and its saved text are built again only when another
    // document opens.
    val richTextController = remember(document) {
        val file = sidecar("richtext")
        val saved = file?.let { runCatching { loadDesktopPdfRichText(it) }.getOrNull() }
        // The save callback writes on the IO dispatcher and then reports a change, even when the
        // book has no sidecar file and nothing was written.
        SharedPdfRichTextController(document.pageCount, saved ?: com.zenrivia.reader.shared.pdf.SharedPdfRichDocument()) { next ->
            if (file != null) withContext(Dispatchers.IO) { saveRichTextFile(file, next) }
            onSidecarsChanged()
        }
    }
    // A missing file and a failed parse both give an empty list, so a broken sidecar opens the
    // book with no marks.
    val initialAnnotations = remember(document) {
        sidecar("annotations")?.takeIf(File::isFile)?.let { runCatching { loadDesktopPdfAnnotations(it) }.getOrNull() }.orEmpty()
    }
    val initialBookmarks = remember(document) {
        sidecar("bookmarks")?.takeIf(File::isFile)?.let { runCatching { loadDesktopPdfBookmarks(it) }.getOrNull() }.orEmpty()
    }
    // Starts from the library's settings; the effect below copies later library changes in, and
    // onReaderSettingsChange writes edits back, so the two stay in step.
    val pdfReaderSettings = remember { mutableStateOf(library.state.value.readerSettings) }
    // A change in the main window's Settings › Appearance reaches the open PDF.
    LaunchedEffect(library.state.value.readerSettings) { pdfReaderSettings.value = library.state.value.readerSettings }
    val pdfExtrasState = remember(document) { mutableStateOf(ReaderExtrasState()) }
    val ttsReplacementPreferences = remember { mutableStateOf(ReaderTtsReplacementPreferences()) }
    val summaryCacheStore = remember { DesktopSummaryCacheStore() }
    val aiAdapter = remember { DesktopGeminiAiAdapter({ aiByokSettings.value }) }
    val highlighterPalette = remember { mutableStateOf(SharedPdfHighlighterPalette()) }
    // The last annotations and bookmarks seen, starting from those loaded. onPdfStateChange
    // compares against this pair, so a state update that leaves both unchanged does not touch the
    // disk.
    val savedMarks = remember(document) { mutableStateOf(initialAnnotations to initialBookmarks) }
    val settings = pdfReaderSettings.value
    // The initial viewport passed here prefers the saved one. Without it, the library's last page
    // opens paginated at zoom 1 with no scroll, so lastPageIndex 7 gives (7, PAGINATION, 1, 0, 0,
    // 7, 0); with neither, it is null. A null credits value passes 0 and hides paid credits.
    PdfReaderScreen(
        document = document,
        richTextController = richTextController,
        pdfReaderSettings = pdfReaderSettings,
        onReaderSettingsChange = { next: ReaderSettings ->
            pdfReaderSettings.value = next
            library.update(library.state.value.copy(readerSettings = next))
        },
        initialViewport = remember(document) { viewportStore.load(book.id) }
            ?: book.lastPageIndex?.let { SharedPdfReaderViewport(it, PdfDisplayMode.PAGINATION, 1f, 0, 0, it, 0) },
        onPageStateChange = { page: Int, progress: Float, viewport: SharedPdfReaderViewport ->
            viewportStore.save(book.id, viewport)
            val state = library.state.value
            val books = state.rawLibraryBooks.map {
                // Only the matching book gets the new page and progress, and the library is
                // updated only when the list actually differs. The viewport file, though, is saved
                // on every call.
                if (it.id == book.id) it.copy(lastPageIndex = page, progressPercentage = progress) else it
            }
            if (books != state.rawLibraryBooks) library.update(state.copy(rawLibraryBooks = books))
        },
        isFullscreen = isFullscreen,
        onFullscreenChange = onFullscreenChange,
        onReturnToLibrary = onReturnToLibrary,
        featurePolicy = featurePolicy,
        stringResolver = stringResolver,
        pdfThemeStyle = DesktopPdfThemeStyle(
            Color(settings.backgroundArgb),
            // Comic pages and slides keep their own colours; a PDF's ink takes the theme's text colour.
            if (document.source is DesktopPdfium.PdfiumPageSource) Color(settings.textArgb) else Color.Unspecified,
            rememberReaderTexture(settings.textureId),
        ),
        pdfHighlighterPalette = highlighterPalette.value,
        onPdfHighlighterPaletteChange = { palette: SharedPdfHighlighterPalette -> highlighterPalette.value = palette },
        pdfExtrasState = pdfExtrasState,
        aiByokSettings = aiByokSettings.value,
        aiAdapter = aiAdapter,
        summaryCacheStore = summaryCacheStore,
        ttsAdapter = ttsAdapter,
        ttsReplacementPreferences = ttsReplacementPreferences.value,
        cloudTtsControlsAvailable = true,
        credits = (credits ?: 0L).toInt(),
        showPaidCredits = credits != null,
        onCloudTtsEntitlementRequired = {
            onNotice(DesktopGeminiCloudTtsAdapter.CLOUD_TTS_CREDITS_REQUIRED)
            true
        },
        onReaderAiEntitlementRequired = desktopReaderAiEntitlementRequired({ aiByokSettings.value }, onNotice),
        onPaidFeatureError = { message: String? -> message?.let(onNotice) },
        appThemeControls = appThemeControls,
        customReaderThemes = customReaderThemes,
        onCustomReaderThemesChange = onCustomReaderThemesChange,
        customTextureIds = customTextureIds,
        onImportTexture = onImportTexture,
        onAiByokSettingsChange = onAiByokSettingsChange,
        onTtsReplacementPreferencesChange = { ttsReplacementPreferences.value = it },
        initialAnnotations = initialAnnotations,
        initialBookmarks = initialBookmarks,
        // Save a copy is for PDF books: a comic or slides is no PDF to copy.
        localPdfFile = File(document.path).takeIf { document.source is DesktopPdfium.PdfiumPageSource },
        onPdfStateChange = { state: SharedPdfReaderState ->
            if (savedMarks.value == state.annotations to state.bookmarks) return@PdfReaderScreen
            savedMarks.value = state.annotations to state.bookmarks
            val annotationsChanged = sidecar("annotations")?.let { saveDesktopPdfAnnotationsIfChanged(state.annotations, it) } == true
            val bookmarksChanged = sidecar("bookmarks")?.let { saveDesktopPdfBookmarksIfChanged(state.bookmarks, it) } == true
            if (annotationsChanged || bookmarksChanged) onSidecarsChanged()
        },
    )
}
