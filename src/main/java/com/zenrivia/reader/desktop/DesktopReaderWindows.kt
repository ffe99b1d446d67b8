/*
 * Manages one reader window per open book. openReader records a window entry in the shared
 * readerWindowsDelegate list with a fresh request id, starting as Loading. It then loads the file
 * on the IO dispatcher and writes the result into that entry, but only if the entry still carries
 * the same request id. DesktopReaderWindow composes an entry as a desktop window and never edits
 * the entry itself: fullscreen changes go back through onWindowChange as copies.
 * closeReaderResources closes an entry's PDF document at most once across the process.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedFileCapabilities
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.reader.ReaderSessionState
import com.zenrivia.reader.shared.ui.SharedAppTab
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What a reader window shows. */
sealed interface DesktopReaderWindowContent {
    /**
     * Every window entry starts here; openReader also puts an existing window back here when it is
     * reopened with a password.
     */
    data object Loading : DesktopReaderWindowContent
    data class Pdf(val document: DesktopPdfDocument) : DesktopReaderWindowContent
    data class Text(
        val session: ReaderSessionState,
        val book: BookItem,
        val extrasState: com.zenrivia.reader.shared.ReaderExtrasState = com.zenrivia.reader.shared.ReaderExtrasState(),
    ) : DesktopReaderWindowContent
    /**
     * wasIncorrectPassword decides whether the prompt adds the red "The password is not correct."
     * line under the request for a password.
     */
    data class PasswordRequired(val wasIncorrectPassword: Boolean) : DesktopReaderWindowContent
    data class Failure(val message: String) : DesktopReaderWindowContent
}

/** One open reader window: the book it shows, its content, and the requests made of it. */
data class DesktopReaderWindowState(
    val id: String,
    val bookId: String,
    val book: BookItem,
    val requestId: Long,
    val content: DesktopReaderWindowContent = DesktopReaderWindowContent.Loading,
    val fullscreen: Boolean = false,
    val surfaceResetId: Long = 0L,
    val focusRequestId: Long = 0L,
)

/**
 * Opens a book in its own reader window. A book already open has its window brought to the front;
 * with a password (from the prompt) the book's window opens it again. The file is loaded off the
 * UI thread and the window then shows the document, the password prompt or the error.
 */
fun openReader(
    featurePolicy: SharedFeaturePolicy,
    scope: CoroutineScope,
    stateDelegate: MutableState<SharedReaderScreenState>,
    libraryProjector: SharedLibraryStateProjector,
    shelfRecordsDelegate: MutableState<List<ShelfRecord>>,
    shelfRefsDelegate: MutableState<List<BookShelfRef>>,
    pendingLibraryPersistJob: AtomicReference<Job?>,
    customFontsDelegate: MutableState<List<CustomFontItem>>,
    libraryDatabase: DesktopLibraryDatabase?,
    readerCloudDirtyBookIdsDelegate: MutableState<Set<String>>,
    readerCloudDirtyBaseTimestampsDelegate: MutableState<Map<String, Long>>,
    readerCloudDirtySidecarBookIdsDelegate: MutableState<Set<String>>,
    nextReaderOpenRequestIdDelegate: MutableState<Long>,
    selectedTabDelegate: MutableState<SharedAppTab>,
    readerWindowsDelegate: MutableState<List<DesktopReaderWindowState>>,
    desktopBookSidecarSaveJobs: ConcurrentHashMap<String, Job>,
    opdsRepository: DesktopOpdsRepository,
    readerEngine: ReaderEngine,
    desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    desktopBuildProfile: DesktopBuildProfile,
    desktopCreditCloudTtsControlsAvailable: Boolean,
    aiByokSettingsDelegate: MutableState<ReaderAiByokSettings>,
    book: BookItem,
    password: String? = null,
): Job? {
    // Only the first window for the book is looked at. Without a password the call bumps that
    // window's focusRequestId and returns null with no load. The window's LaunchedEffect keyed on
    // focusRequestId turns the bump into focusing its AWT window.
    val existing = readerWindowsDelegate.value.firstOrNull { it.bookId == book.id }
    if (existing != null && password == null) {
        readerWindowsDelegate.value = readerWindowsDelegate.value.map {
            if (it.id == existing.id) it.copy(focusRequestId = it.focusRequestId + 1) else it
        }
        return null
    }
    // Each open takes a new request id from the shared counter. The id tags the window entry and
    // is checked when the load finishes.
    val requestId = nextReaderOpenRequestIdDelegate.value
    nextReaderOpenRequestIdDelegate.value = requestId + 1
    // A password retry keeps the existing window's id, so the same entry is replaced rather than a
    // second window added. A first open gets an id built from its request id, e.g. "reader-7".
    val windowId = existing?.id ?: "reader-$requestId"
    // Any entry with this id is removed and a fresh one appended. The window content therefore
    // falls back to Loading and the entry moves to the end of the list.
    readerWindowsDelegate.value = readerWindowsDelegate.value.filterNot { it.id == windowId } +
        DesktopReaderWindowState(id = windowId, bookId = book.id, book = book, requestId = requestId)
    return scope.launch {
        // When the enriched book differs from the one passed in, the library's raw book list is
        // updated through updateState before loading. The load below then uses the enriched book.
        val opened = enrichOpenedBook(book)
        if (opened != book) {
            val state = stateDelegate.value
            updateState(
                libraryProjector, shelfRecordsDelegate, shelfRefsDelegate, stateDelegate, pendingLibraryPersistJob, scope,
                customFontsDelegate, libraryDatabase,
                state.copy(rawLibraryBooks = state.rawLibraryBooks.map { if (it.id == book.id) opened else it }),
            )
        }
        // The file is read on the IO dispatcher. The app's current reader settings are passed as
        // the default settings for the opened session.
        val result = withContext(Dispatchers.IO) {
            loadDesktopReaderOpen(
                opening = DesktopReaderOpening(requestId, book.id, password),
                desktopReaderSurface = SharedFileCapabilities.surfaceFor(opened.type),
                book = opened,
                opdsRepository = opdsRepository,
                readerDefaultSettings = stateDelegate.value.readerSettings,
                readerEngine = readerEngine,
            )
        }
        // Each load result maps to the matching window content. Text content starts with a default
        // ReaderExtrasState.
        val content = when (result) {
            is DesktopReaderOpenResult.Pdf -> DesktopReaderWindowContent.Pdf(result.document)
            is DesktopReaderOpenResult.Text -> DesktopReaderWindowContent.Text(result.session, result.book)
            is DesktopReaderOpenResult.PasswordRequired -> DesktopReaderWindowContent.PasswordRequired(result.wasIncorrectPassword)
            is DesktopReaderOpenResult.Failure -> DesktopReaderWindowContent.Failure(result.message)
        }
        // shown is set inside the map lambda and tells whether any entry still matched this window
        // id and request id.
        var shown = false
        // Example: the open with request 5 is still loading when a password retry for the same
        // window takes request 6. When load 5 finishes, the entry's requestId is 6, so load 5's
        // content is dropped and, if it is a PDF, closed below.
        readerWindowsDelegate.value = readerWindowsDelegate.value.map {
            if (it.id == windowId && it.requestId == requestId) it.copy(book = opened, content = content).also { shown = true } else it
        }
        // The window was closed (or reopened) while loading: nobody will show this document.
        if (!shown) (content as? DesktopReaderWindowContent.Pdf)?.document?.close()
    }
}

/**
 * A process-wide set of documents already closed. add returns false for a document already in it,
 * which is what makes a repeated close a no-op.
 */
private val closedReaderDocuments = ConcurrentHashMap.newKeySet<DesktopPdfDocument>()

/** Releases what a reader window holds (its open document); a second call for the same window does nothing. */
fun closeReaderResources(window: DesktopReaderWindowState) {
    // Only PDF content holds a document; Loading, Text, PasswordRequired and Failure return at
    // once.
    val document = (window.content as? DesktopReaderWindowContent.Pdf)?.document ?: return
    if (closedReaderDocuments.add(document)) document.close()
}

/**
 * A reader window. It shows a PDF, PPTX or comic through pdfContent, a text book through textContent (on the reader theme's colours and texture), the password prompt
 * or the error. F11 or the button toggles fullscreen and Esc leaves it. It takes the app colours of
 * appSeedColorArgb.
 */
@Composable
internal fun DesktopReaderWindow(
    readerWindow: DesktopReaderWindowState,
    onCloseRequest: () -> Unit,
    onPasswordEntered: (String) -> Unit,
    onWindowChange: (DesktopReaderWindowState) -> Unit,
    windowSize: DpSize,
    appSeedColorArgb: Int? = null,
    pdfContent: @Composable (DesktopReaderWindowContent.Pdf, Boolean, (Boolean) -> Unit) -> Unit,
    textContent: @Composable (DesktopReaderWindowContent.Text, WindowState) -> Unit,
) {
    // The size is given when the window state is first remembered.
    val windowState = rememberWindowState(size = windowSize)
    Window(
        onCloseRequest = onCloseRequest,
        title = readerWindow.book.title ?: readerWindow.book.displayName,
        icon = painterResource(EpistemeDesktopApp.mainWindowDefaults.iconResourcePath),
        state = windowState,
    ) {
        // These holders let effects and the key dispatcher, which are registered once, still read
        // the newest window entry and callback.
        val latestReaderWindow = rememberUpdatedState(readerWindow)
        val latestOnWindowChange = rememberUpdatedState(onWindowChange)
        // Fullscreen is never set on the window directly: a copy of the latest entry with the new
        // flag goes to onWindowChange, and the change returns through readerWindow.fullscreen.
        val setFullscreen = { on: Boolean -> latestOnWindowChange.value(latestReaderWindow.value.copy(fullscreen = on)) }
        // Created once for the window's life; it is handed the updated holder rather than the
        // entry itself.
        DisposableEffect(Unit) { ReaderWindowDisposable(latestReaderWindow) }
        // The snapshot is shared by the enter and exit calls below and by the exit disposable, so
        // they all work on the same saved window state.
        val fullscreenSnapshot = remember { AtomicReference<DesktopReaderFullscreenSnapshot?>(null) }
        // Re-runs on each change of the flag, entering or leaving fullscreen. It also runs once on
        // first composition with the initial flag.
        LaunchedEffect(readerWindow.fullscreen) {
            if (readerWindow.fullscreen) window.beginDesktopReaderFullscreenEnter(fullscreenSnapshot)
            else window.beginDesktopReaderFullscreenExit(fullscreenSnapshot)
        }
        // Keyed on the AWT window, so it is built once per window and disposed with it.
        DisposableEffect(window) { FullscreenExitDisposable(window, fullscreenSnapshot) }
        // focusRequestId is 0 for a new entry, so a window is focused only after openReader has
        // bumped the id. Each further bump runs the effect again.
        LaunchedEffect(readerWindow.focusRequestId) { if (readerWindow.focusRequestId > 0) focusReaderAwtWindow(window) }
        DisposableEffect(window) {
            val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
            // The dispatcher is global to the focus manager, so it acts only on key presses whose
            // component sits in this window. F11 toggles fullscreen; Esc counts only while
            // fullscreen and then leaves it. Returning true stops AWT from dispatching the key any
            // further.
            val dispatcher = KeyEventDispatcher { event ->
                val fullscreen = latestReaderWindow.value.fullscreen
                val handled = event.id == KeyEvent.KEY_PRESSED && SwingUtilities.getWindowAncestor(event.component) === window &&
                    (event.keyCode == KeyEvent.VK_F11 || (event.keyCode == KeyEvent.VK_ESCAPE && fullscreen))
                if (handled) setFullscreen(!fullscreen)
                handled
            }
            focusManager.addKeyEventDispatcher(dispatcher)
            // The dispatcher is removed when the window leaves composition; otherwise it would
            // stay registered with the global focus manager.
            ReaderKeyDispatcherRemoval(focusManager, dispatcher)
        }
        // appSeedColorArgb may be null; desktopColorScheme receives it as is.
        MaterialTheme(colorScheme = desktopColorScheme(appSeedColorArgb)) {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when (val content = readerWindow.content) {
                        DesktopReaderWindowContent.Loading -> Text("Opening…")
                        is DesktopReaderWindowContent.Pdf -> {
                            // The holders let the effect, built once when PDF content first
                            // appears, read the current flag and callback.
                            val fullscreenState = rememberUpdatedState(readerWindow.fullscreen)
                            val onFullscreenChangeState = rememberUpdatedState(setFullscreen)
                            DisposableEffect(Unit) { DesktopReaderFullscreenRestoreEffect(fullscreenState, onFullscreenChangeState) }
                            pdfContent(content, readerWindow.fullscreen, setFullscreen)
                        }
                        is DesktopReaderWindowContent.Text -> textContent(content, windowState)
                        is DesktopReaderWindowContent.PasswordRequired -> {
                            // The field's text lives only while this branch is composed. A retry
                            // passes through Loading, so a second prompt, for example after a
                            // wrong password, starts with an empty field.
                            var password by remember { mutableStateOf("") }
                            Text("This PDF is protected by a password.")
                            if (content.wasIncorrectPassword) Text("The password is not correct.", color = Color(0xFFB3261E))
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                label = { Text("Password") },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                            )
                            // The button stays disabled while the field is empty.
                            Button(onClick = { onPasswordEntered(password) }, enabled = password.isNotEmpty()) { Text("Open") }
                        }
                        is DesktopReaderWindowContent.Failure -> Text(content.message, color = Color(0xFFB3261E))
                    }
                }
            }
        }
    }
}
