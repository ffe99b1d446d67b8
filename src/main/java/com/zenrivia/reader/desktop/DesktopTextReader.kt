/*
 * Shows a text book in a reader window and carries each reading move back into the app's state.
 * DesktopTextReaderWindowContent wraps DesktopTextReaderSurface in a key, so a new surfaceResetId
 * rebuilds the surface. The surface lays out the session's pages and turns every navigation,
 * resize, font or mode change into a new ReaderSessionState passed to onSessionChange.
 * updateBookReadingState copies such a session into every text window of the book and into the
 * library book, and marks the book dirty for the cloud. followReaderSettings lays open books out
 * again when the app settings change. Layout goes through readerEngine.createSession; the scroll
 * mode additionally asks the paginator for a chapter's pages.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.WindowState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.ReaderExternalLookupAction
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.readerCloudTtsControlsModel
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.ReaderLocator
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.reader.ReaderImageReference
import com.zenrivia.reader.shared.reader.ReaderPage
import com.zenrivia.reader.shared.reader.ReaderReadingMode
import com.zenrivia.reader.shared.reader.ReaderSemanticBlock
import com.zenrivia.reader.shared.reader.ReaderSessionState
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.reader.SharedMeasuredEpubPaginator
import com.zenrivia.reader.shared.ui.ReaderContentRenderPlan
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/** The viewport (dp) a text book is paginated for. */
data class DesktopEpubPaginationRequest(val viewport: IntSize)

/** No native browser component is part of this program: the Compose text view is the text reader's surface. */
internal fun desktopEpubWebViewUsesNativeSwtBrowser(): Boolean = false

/**
 * A change of reading mode rebuilds the Compose surface (a pager or a scrolling list); a native
 * browser would switch modes inside its page through CSS and keep its surface.
 */
internal fun shouldResetDesktopTextReaderWindowSurface(
    previousMode: ReaderReadingMode,
    currentMode: ReaderReadingMode,
    usesNativeBrowser: Boolean,
): Boolean = previousMode != currentMode && !usesNativeBrowser

// Reading-mode traces: on stderr when the JVM runs with -Dzenrivia.reader.log=true.
private val readerModeLogEnabled: Boolean = System.getProperty("zenrivia.reader.log") == "true"

/**
 * The property is read once, when the file's values are first initialised. Setting it later in the
 * run has no effect.
 */
internal fun logReaderModeSwitch(message: String) {
    if (readerModeLogEnabled) System.err.println("[reader.mode] $message")
}

/** There is no WebView2 here; the snapshot names the Compose surface. */
internal fun logDesktopWebView2ModeSwitchSnapshot(tag: String) {
    // The surface is always reported as compose.
    logReaderModeSwitch("webview2_snapshot tag=$tag surface=compose")
}

/**
 * Page numbers are shown 1-based. For example, paginated mode on chapter 2 with page indexes 4 and
 * 5 gives "paginated:chapter=2:pages=5,6".
 */
internal fun desktopReaderSurfaceModeLabel(renderPlan: ReaderContentRenderPlan): String =
    "${renderPlan.readingMode.name.lowercase()}:chapter=${renderPlan.chapterIndex}:pages=" +
        renderPlan.pages.joinToString(",") { "${it.pageIndex + 1}" }

/** Writes the image's bytes to target. */
internal fun saveReaderImage(image: ReaderImageReference, target: File) {
    // An existing file is overwritten. An I/O failure is thrown to the caller; downloadReaderImage
    // catches and prints it.
    target.writeBytes(image.bytes)
}

/**
 * The text reader: the current chapter laid out in pages for the view's size in the settings'
 * font size, with its images; previous/next by buttons and the arrow, page and space keys; the
 * chapter list; font size and reading mode (paged or scrolling). Every move hands the new session
 * to onSessionChange, which saves the position on the book. A selection in a paragraph can be
 * looked up on the web; an image saves to a file from its context menu.
 */
@Composable
internal fun DesktopTextReaderSurface(
    session: ReaderSessionState,
    readerEngine: ReaderEngine,
    onSessionChange: (ReaderSessionState) -> Unit,
    onSelectionAction: ((DesktopReaderSelectionActionPayload) -> Unit)?,
    onSaveImage: (ReaderImageReference) -> Unit,
    onClearCaches: () -> Unit,
) {
    // reader is the session's layout as of this composition. Toolbar and layout code reads it
    // directly, while the key handler and effects read latestSession.
    val reader = session.reader
    // The key handler and the effects below capture lambdas only once, so they read the session
    // through this holder to act on the newest page rather than the one from their first
    // composition.
    val latestSession by rememberUpdatedState(session)
    var showChapters by remember { mutableStateOf(false) }
    var selection by remember { mutableStateOf<DesktopReaderSelectionActionPayload?>(null) }
    val focusRequester = remember { FocusRequester() }
    // Builds the move from the latest session and hands the engine's result to onSessionChange.
    // The surface shows the new page only after the caller passes the new session back in.
    fun goTo(page: Int) = onSessionChange(readerEngine.goToPage(latestSession, page))
    // Lays the book out again from scratch at the current page index, keeping the locator,
    // bookmarks and highlights. It is used for font-size changes with the current viewport.
    fun relayout(settings: ReaderSettings, viewport: IntSize) = onSessionChange(
        readerEngine.createSession(
            reader.book, settings, reader.currentPageIndex, session.navigationLocator, session.bookmarks, session.highlights, viewport,
        ),
    )
    // The chapter comes from the current page; with no pages, or an index past the end, it falls
    // back to chapter 0.
    val chapterIndex = reader.pages.getOrNull(reader.currentPageIndex)?.chapterIndex ?: 0
    // onPreviewKeyEvent sees keys before the page's text fields do. Returning true consumes the
    // arrow, page and space keys so the fields never act on them.
    Column(
        Modifier.fillMaxSize().focusRequester(focusRequester).focusable().onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (event.key) {
                // let { true } runs the move and then reports the key as handled.
                Key.DirectionRight, Key.PageDown, Key.Spacebar -> goTo(latestSession.reader.currentPageIndex + 1).let { true }
                Key.DirectionLeft, Key.PageUp -> goTo(latestSession.reader.currentPageIndex - 1).let { true }
                else -> false
            }
        },
    ) {
        // A turned page drops the paragraph that held the focus and the selection: the keys come back to the reader.
        LaunchedEffect(if (reader.settings.readingMode == ReaderReadingMode.PAGINATED) reader.currentPageIndex else -1) {
            selection = null
            focusRequester.requestFocus()
        }
        // The toolbar scrolls sideways, so its buttons stay reachable in a narrow window.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { showChapters = !showChapters }) { Text("Chapters") }
            TextButton(onClick = { goTo(reader.currentPageIndex - 1) }, enabled = reader.currentPageIndex > 0) { Text("Previous") }
            // Progress is a 0..1 fraction shown as a rounded percentage: 0.456 gives 46%.
            Text("${reader.currentPageIndex + 1} / ${reader.pages.size} (${Math.round(reader.progress * 100)}%)")
            TextButton(onClick = { goTo(reader.currentPageIndex + 1) }, enabled = reader.currentPageIndex < reader.pages.size - 1) { Text("Next") }
            // The font size moves in steps of 2 and stays within 10 to 40. For example, 11 goes
            // down to 10 instead of 9, and 39 goes up to 40.
            TextButton(onClick = { relayout(reader.settings.copy(fontSize = (reader.settings.fontSize - 2f).coerceAtLeast(10f)), reader.viewport) }) { Text("A−") }
            TextButton(onClick = { relayout(reader.settings.copy(fontSize = (reader.settings.fontSize + 2f).coerceAtMost(40f)), reader.viewport) }) { Text("A+") }
            val otherMode = if (reader.settings.readingMode == ReaderReadingMode.PAGINATED) ReaderReadingMode.SCROLL else ReaderReadingMode.PAGINATED
            // Only the mode in the settings changes here, with no new layout.
            // DesktopTextReaderWindowContent sees the new mode and resets the surface.
            TextButton(onClick = { onSessionChange(session.copy(reader = reader.copy(settings = reader.settings.copy(readingMode = otherMode)))) }) {
                Text(if (otherMode == ReaderReadingMode.SCROLL) "Scroll" else "Pages")
            }
            // The button passes the stored selection on once and then clears it. It is enabled
            // only when there is a selection and a handler; the handler is null when external
            // lookup is off.
            TextButton(onClick = { selection?.let { onSelectionAction?.invoke(it) }; selection = null }, enabled = selection != null && onSelectionAction != null) { Text("Search web") }
            TextButton(onClick = onClearCaches) { Text("Clear book caches") }
            Text(reader.book.chapters.getOrNull(chapterIndex)?.title.orEmpty(), Modifier.padding(start = 8.dp), maxLines = 1)
        }
        HorizontalDivider()
        Row(Modifier.fillMaxSize()) {
            if (showChapters) {
                // A fixed 260 dp list on the left, shown only while the Chapters button has it
                // open.
                LazyColumn(Modifier.width(260.dp).fillMaxSize()) {
                    itemsIndexed(reader.book.chapters) { index, chapter ->
                        Text(
                            chapter.title,
                            Modifier.fillMaxWidth().clickable {
                                // Jumps to the first page laid out for the chapter. A chapter with
                                // no pages gives -1 and the click does nothing.
                                val first = reader.pages.indexOfFirst { it.chapterIndex == index }
                                if (first >= 0) goTo(first)
                            }.padding(8.dp),
                            fontWeight = if (index == chapterIndex) androidx.compose.ui.text.font.FontWeight.Bold else null,
                        )
                    }
                }
            }
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // The viewport is the box's size in dp, truncated to whole numbers.
                val viewport = IntSize(maxWidth.value.toInt(), maxHeight.value.toInt())
                // A resize lays the book out again on the Default dispatcher from the session as
                // it was when the effect started. Sizes equal to the current viewport are skipped,
                // as are zero sizes, for example while the window is still being laid out.
                LaunchedEffect(viewport) {
                    if (viewport != latestSession.reader.viewport && viewport.width > 0 && viewport.height > 0) {
                        val current = latestSession
                        val laidOut = withContext(Dispatchers.Default) {
                            readerEngine.createSession(
                                current.reader.book, current.reader.settings, current.reader.currentPageIndex,
                                current.navigationLocator, current.bookmarks, current.highlights, viewport,
                            )
                        }
                        onSessionChange(laidOut)
                    }
                }
                // Paginated mode renders the session's visible pages. Scroll mode renders every
                // page of the current chapter as one list.
                val plan = if (reader.settings.readingMode == ReaderReadingMode.PAGINATED) {
                    ReaderContentRenderPlan(reader.settings.readingMode, chapterIndex, reader.visiblePages)
                } else {
                    val chapterPages = reader.pages.filter { it.chapterIndex == chapterIndex }
                    // The state starts with the chapter's pages already in the session and is then
                    // replaced by the paginator's warmed pages. Warming starts from the chapter's
                    // first page index, or 0 when the chapter has none. A new chapter, settings
                    // object or viewport restarts it.
                    val pages by produceState(chapterPages, chapterIndex, reader.settings, reader.viewport) {
                        value = withContext(Dispatchers.Default) {
                            readerEngine.paginator.warmChapterPages(
                                session, reader.settings, DesktopEpubPaginationRequest(reader.viewport), chapterIndex,
                                chapterPages.firstOrNull()?.pageIndex ?: 0,
                            )
                        }
                    }
                    ReaderContentRenderPlan(reader.settings.readingMode, chapterIndex, pages)
                }
                // For example "scroll_3". The exit effect is disposed and built again whenever the
                // mode or the chapter changes.
                val modeKey = "${plan.readingMode.name.lowercase()}_$chapterIndex"
                DisposableEffect(modeKey) { DesktopReaderSurfaceExitEffect(modeKey, latestSession, plan) }
                // Blank selections are ignored. The stored locator is the page's chapter and
                // chapter offset, not the selected text's own position.
                val onSelection = { text: String, locator: ReaderLocator ->
                    // A press elsewhere (on Search web too) collapses the field's selection first: the selection stays until the button acts.
                    if (text.isNotBlank()) selection = DesktopReaderSelectionActionPayload(DesktopReaderSelectionAction.SEARCH, text, locator)
                }
                if (plan.readingMode == ReaderReadingMode.PAGINATED) {
                    plan.pages.forEach { page -> ReaderPageContent(page, reader.settings, reader.viewport, onSelection, onSaveImage) }
                } else {
                    // The list opens on the item holding the current page, or on the first item
                    // when the current page is not in this chapter.
                    val listState = rememberLazyListState(initialFirstVisibleItemIndex = plan.pages.indexOfFirst { it.pageIndex == reader.currentPageIndex }.coerceAtLeast(0))
                    // Follows moves made elsewhere, such as buttons, keys or the chapter list, by
                    // scrolling to the current page's item. It skips the scroll when that item is
                    // already first, and when the page is not in the plan.
                    LaunchedEffect(plan.chapterIndex, reader.currentPageIndex) {
                        val item = plan.pages.indexOfFirst { it.pageIndex == reader.currentPageIndex }
                        if (item >= 0 && item != listState.firstVisibleItemIndex) listState.scrollToItem(item)
                    }
                    // The other direction: when scrolling changes the first visible item, the
                    // reader moves to that item's page. The check against latestSession stops a
                    // loop with the effect above; the collection restarts for each chapter.
                    LaunchedEffect(plan.chapterIndex) {
                        snapshotFlow { listState.firstVisibleItemIndex }.collect { item ->
                            val page = plan.pages.getOrNull(item)?.pageIndex
                            if (page != null && page != latestSession.reader.currentPageIndex) goTo(page)
                        }
                    }
                    LazyColumn(Modifier.fillMaxSize(), state = listState, horizontalAlignment = Alignment.CenterHorizontally) {
                        itemsIndexed(plan.pages) { _, page -> ReaderPageContent(page, reader.settings, reader.viewport, onSelection, onSaveImage) }
                    }
                }
            }
        }
    }
}

/** One page's blocks in the column the paginator measured them for. */
@Composable
private fun ReaderPageContent(
    page: ReaderPage,
    settings: ReaderSettings,
    viewport: IntSize,
    onSelection: (String, ReaderLocator) -> Unit,
    onSaveImage: (ReaderImageReference) -> Unit,
) {
    // The column gets the paginator's padding, width and block spacing, so text wraps as it did
    // when the pages were measured. Each page also carries the theme's colour and texture.
    Column(
        Modifier.readerPageBackground(settings).padding(SharedMeasuredEpubPaginator.PAGE_PADDING.dp)
            .width(SharedMeasuredEpubPaginator.contentWidth(settings, viewport).dp),
        verticalArrangement = Arrangement.spacedBy(SharedMeasuredEpubPaginator.blockSpacing(settings).dp),
    ) {
        page.blocks.forEach { block ->
            when (block) {
                is ReaderSemanticBlock.Text -> {
                    // Read-only fields keep their selection, which the toolbar's web search uses.
                    var value by remember(block) { mutableStateOf(TextFieldValue(block.text)) }
                    // The text is pinned to block.text and only the selection is kept. range.min
                    // and range.max give the right slice even for a backwards selection. A
                    // collapsed selection yields an empty string, which onSelection ignores.
                    BasicTextField(
                        value = value,
                        onValueChange = { next ->
                            value = next.copy(text = block.text)
                            val range: TextRange = next.selection
                            onSelection(block.text.substring(range.min, range.max), ReaderLocator(page.chapterIndex, page.chapterOffset))
                        },
                        readOnly = true,
                        textStyle = SharedMeasuredEpubPaginator.textStyle(settings, block.heading)
                            .copy(color = Color(settings.textArgb)),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                is ReaderSemanticBlock.Image -> {
                    // Decoded once per image reference. Bytes that fail to decode give null, and
                    // the image is then left out of the page.
                    val bitmap = remember(block.image) {
                        runCatching { SkiaImage.makeFromEncoded(block.image.bytes).toComposeImageBitmap() }.getOrNull()
                    }
                    if (bitmap != null) {
                        ContextMenuArea(items = { listOf(ContextMenuItem("Save image…") { onSaveImage(block.image) }) }) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // Pixel size times the paginator's scale sets the size in dp: an
                                // 800×600 image at scale 0.5 is shown at 400×300 dp.
                                val scale = SharedMeasuredEpubPaginator.imageScale(bitmap.width, bitmap.height, settings, viewport)
                                Image(bitmap, block.image.alt, Modifier.size((bitmap.width * scale).dp, (bitmap.height * scale).dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Every entry with the id is transformed; the others are kept as they are.
 */
internal fun MutableState<List<DesktopReaderWindowState>>.updateReaderWindow(
    id: String,
    transform: (DesktopReaderWindowState) -> DesktopReaderWindowState,
) {
    value = value.map { if (it.id == id) transform(it) else it }
}

/** Keeps the snapshot for the next reader window and writes it to the store off the UI thread. */
internal fun saveReaderWindowStateSnapshot(
    scope: CoroutineScope,
    savedReaderWindowState: MutableState<DesktopWindowStateSnapshot?>,
    readerWindowStateStore: DesktopWindowStateStore,
    snapshot: DesktopWindowStateSnapshot?,
) {
    // A null snapshot is ignored. The in-memory snapshot is set first, so a window opened right
    // away uses it even before the write on the IO dispatcher has finished.
    snapshot ?: return
    savedReaderWindowState.value = snapshot
    scope.launch(Dispatchers.IO) { readerWindowStateStore.save(snapshot) }
}

/**
 * Saves a text book's reading position: the session goes to the book's open windows, and the page,
 * progress (0 to 1, kept as a percentage), locator, bookmarks and highlights to the library book,
 * which is persisted and marked for the cloud. Nothing is saved for a book whose window is closing.
 */
internal fun updateBookReadingState(
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    sharedState: MutableState<SharedReaderScreenState>,
    closingReaderBookIds: MutableState<Set<String>>,
    staleReaderProgressGuards: MutableState<Map<String, BookItem>>,
    dirtyReaderBookIds: MutableState<Set<String>>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecords: MutableState<List<ShelfRecord>>,
    shelfRefs: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    scope: CoroutineScope,
    customFonts: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase?,
    readerEngine: ReaderEngine,
    bookSidecarSaveJobs: ConcurrentHashMap<String, Job>,
    dirtyReaderBaseTimestamps: MutableState<Map<String, Long>>,
    extrasDirtyBookIds: MutableState<Set<String>>,
    bookId: String,
    page: Int,
    progress: Float,
    updatedSession: ReaderSessionState,
) {
    // Moves reported by a window that is closing are dropped entirely, the window list included.
    if (bookId in closingReaderBookIds.value) return
    // Every text window of the book gets the new session; its other windows and other books are
    // left alone.
    readerWindows.value = readerWindows.value.map { window ->
        val content = window.content as? DesktopReaderWindowContent.Text
        if (content != null && window.bookId == bookId) window.copy(content = content.copy(session = updatedSession)) else window
    }
    val state = sharedState.value
    // A book missing from the library still had its windows updated above, but nothing is
    // persisted for it.
    val book = state.rawLibraryBooks.firstOrNull { it.id == bookId } ?: return
    // progress is a fraction: 0.37 is saved as 37f.
    val saved = book.copy(
        lastPageIndex = page,
        progressPercentage = progress * 100f,
        readerPosition = updatedSession.navigationLocator,
        readerBookmarks = updatedSession.bookmarks,
        readerHighlights = updatedSession.highlights,
    )
    // An unchanged book stops here, so nothing is marked dirty and nothing is persisted.
    if (saved == book) return
    // This device's position now wins over a stale one held back from the cloud.
    staleReaderProgressGuards.value -= bookId
    // The base timestamp is recorded only when the book first becomes dirty, so later saves keep
    // the earliest time.
    if (bookId !in dirtyReaderBookIds.value) dirtyReaderBaseTimestamps.value += bookId to System.currentTimeMillis()
    dirtyReaderBookIds.value += bookId
    // The book's extras are marked only when its bookmarks or highlights actually changed.
    if (saved.readerBookmarks != book.readerBookmarks || saved.readerHighlights != book.readerHighlights) extrasDirtyBookIds.value += bookId
    // The library list, with this book replaced, is persisted through updateState.
    updateState(
        libraryProjector, shelfRecords, shelfRefs, sharedState, pendingLibraryPersistJob, scope, customFonts, libraryDatabase,
        state.copy(rawLibraryBooks = state.rawLibraryBooks.map { if (it.id == bookId) saved else it }),
    )
}

/**
 * Lays each open text book out again in the app's reader settings (theme, texture, font), keeping the
 * font size and reading mode its own toolbar sets, and its place.
 */
internal fun followReaderSettings(readerWindows: MutableState<List<DesktopReaderWindowState>>, readerEngine: ReaderEngine, settings: ReaderSettings) {
    // Runs on the calling thread and lays out each changed book synchronously. Windows without
    // text content are kept as they are.
    readerWindows.value = readerWindows.value.map { window ->
        val content = window.content as? DesktopReaderWindowContent.Text ?: return@map window
        val (reader, locator, bookmarks, highlights) = content.session
        // The app's settings apply except for the reading mode and font size each window sets for
        // itself. For example, app size 16 with a window at 20 keeps 20.
        val next = settings.copy(readingMode = reader.settings.readingMode, fontSize = reader.settings.fontSize)
        // When nothing differs, the window entry is kept as it is, with no new layout.
        if (next == reader.settings) return@map window
        val session = readerEngine.createSession(reader.book, next, reader.currentPageIndex, locator, bookmarks, highlights, reader.viewport)
        window.copy(content = content.copy(session = session))
    }
}

/** Saves an image of a book where the user chooses (a save dialog by default). */
internal fun downloadReaderImage(
    stateDelegate: MutableState<SharedReaderScreenState>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    scope: CoroutineScope,
    customFontsDelegate: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase?,
    image: ReaderImageReference,
    chooseTarget: (suggestedName: String) -> File? = { chooseDesktopSaveFile(it, "Save image") },
) {
    // The suggested name is the last segment of the image's href: "images/fig1.png" suggests
    // "fig1.png". A cancelled choice returns null and nothing is saved.
    val target = chooseTarget(image.href.substringAfterLast('/')) ?: return
    scope.launch(Dispatchers.IO) {
        // A failed write is printed to stderr and never reaches the caller.
        runCatching { saveReaderImage(image, target) }.onFailure { System.err.println("Could not save ${target.name}: ${it.message}") }
    }
}

/**
 * A reader window's text book: the surface, rebuilt when the reading mode changes (through
 * resetReaderWindowSurface), with web search for a selection and its image saving.
 */
@Composable
internal fun DesktopTextReaderWindowContent(
    readerWindow: DesktopReaderWindowState,
    content: DesktopReaderWindowContent.Text,
    windowState: WindowState,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    savedReaderWindowState: MutableState<DesktopWindowStateSnapshot?>,
    readerWindowStateStore: DesktopWindowStateStore,
    readerEngine: ReaderEngine,
    featurePolicy: SharedFeaturePolicy,
    onSessionChange: (ReaderSessionState) -> Unit,
    onSaveImage: (ReaderImageReference) -> Unit,
    onReadAloud: ((ReaderTtsReadScope) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val readingMode = content.session.reader.settings.readingMode
    // Holds the mode from the surface's first composition; resetReaderWindowSurface receives it
    // with each later change.
    val previousTextReaderMode = remember { mutableStateOf(readingMode) }
    // The effect reads the newest window and content through this pair, not the values from when
    // it started.
    val latest by rememberUpdatedState(readerWindow to content)
    // Runs on first composition and again on every change of reading mode.
    LaunchedEffect(readingMode) {
        val (window, current) = latest
        resetReaderWindowSurface(
            current, window, windowState, previousTextReaderMode, scope, savedReaderWindowState, readerWindowStateStore, readerWindows,
        )
    }
    // Built again only when the feature policy changes.
    val externalLookup = remember(featurePolicy) { ReaderExternalLookupHandler(featurePolicy) }
    Column(Modifier.fillMaxSize()) {
    // The read-aloud row appears only when a handler is given. While cloud speech is active it
    // offers Stop, which hands back the scope being read.
    onReadAloud?.let { readAloud ->
        val tts = readerCloudTtsControlsModel(content.extrasState.cloudTts)
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (tts.isActive) {
                OutlinedButton(onClick = { readAloud(content.extrasState.cloudTts.progress.scope) }) { Text("Stop reading") }
            } else {
                OutlinedButton(onClick = { readAloud(ReaderTtsReadScope.PAGE) }) { Text("Read page aloud") }
                OutlinedButton(onClick = { readAloud(ReaderTtsReadScope.CHAPTER) }) { Text("Read chapter aloud") }
            }
            Text(tts.status.orEmpty())
        }
    }
    // The key rebuilds the whole surface when surfaceResetId changes, dropping its remembered
    // state such as the chapter list toggle, the selection and the scroll position. weight gives
    // the surface the height left under the read-aloud row.
    Box(Modifier.weight(1f)) { key(readerWindow.surfaceResetId) {
        // onSelectionAction is null when the policy has external lookup off, which keeps Search
        // web disabled. Only SEARCH payloads are acted on.
        DesktopTextReaderSurface(
            session = content.session,
            readerEngine = readerEngine,
            onSessionChange = onSessionChange,
            onSelectionAction = { payload: DesktopReaderSelectionActionPayload ->
                if (payload.action == DesktopReaderSelectionAction.SEARCH) externalLookup(ReaderExternalLookupAction.SEARCH, payload.text)
            }.takeIf { featurePolicy.externalLookup },
            onSaveImage = onSaveImage,
            onClearCaches = { clearBookCaches(readerEngine.paginator.cache) },
        )
    } }
    }
}
