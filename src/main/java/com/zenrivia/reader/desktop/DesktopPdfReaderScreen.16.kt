package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.awt.event.KeyEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Keyboard routing helpers: they decide which PDF key command, if any, an AWT key event maps to
// and hand it to the command runner, plus a few small forwarding callbacks.
private fun handlePdfReaderAwtKeyEvent(
    rightToLeftPdfPaginationActive: Boolean,
    isFullscreen: MutableState<Boolean>,
    selectedTool: PdfInkTool,
    selectedAnnotation: SharedPdfAnnotation?,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    isRichTextMode: MutableState<Boolean>,
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfState: MutableState<SharedPdfReaderState>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    event: KeyEvent,
): Boolean {
    // A null mapping returns false so the event is left unconsumed. The mapping receives the
    // fullscreen, text-editing and right-to-left flags, so the same key can yield a different
    // command, or none, depending on them.
    val command =
        desktopPdfKeyCommandOrNull(
            event,
            isFullscreen.value,
            isPdfTextEditingActive(selectedTool, selectedAnnotation, activeTextDraft, isRichTextMode),
            rightToLeftPdfPaginationActive,
        ) ?: return false

    // The runner's Boolean is returned as is, so whether a mapped key counts as handled is decided
    // by runPdfKeyCommand, not by the mapping alone.
    return runPdfKeyCommand(document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, command)
}

/**
 * Fullscreen entry point. With search active it handles only the fullscreen exit. Otherwise the
 * event takes the same path as handlePdfReaderAwtKeyEvent.
 */
private fun handlePdfReaderFullscreenAwtKeyEvent(
    isPdfSearchActive: Boolean,
    isFullscreen: MutableState<Boolean>,
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    rightToLeftPdfPaginationActive: Boolean,
    selectedTool: PdfInkTool,
    selectedAnnotation: SharedPdfAnnotation?,
    event: KeyEvent,
): Boolean {
    if (isPdfSearchActive) {
        // Only a key press of Escape while fullscreen gets through here. Every other event returns
        // false, so no reader command runs while search is active and those keys stay unconsumed.
        // Typed and released events of the same Escape keystroke also return false, so fullscreen
        // is left once per press.
        if (event.id != KeyEvent.KEY_PRESSED || !isFullscreen.value || event.keyCode != KeyEvent.VK_ESCAPE) {
            return false
        }
        // The command is fixed to EXIT_FULLSCREEN rather than taken from
        // desktopPdfKeyCommandOrNull, since that mapping is skipped entirely while search is
        // active.
        return runPdfKeyCommand(document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, DesktopPdfKeyCommand.EXIT_FULLSCREEN)
    }

    // Without an active search, nothing here differs from the general reader mapping.
    return handlePdfReaderAwtKeyEvent(rightToLeftPdfPaginationActive, isFullscreen, selectedTool, selectedAnnotation, activeTextDraft, isRichTextMode, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event)
}

/**
 * Handles only Ctrl+F. Neither fullscreen nor text-editing state is checked here, so the shortcut
 * applies in every mode.
 */
private fun handlePdfReaderGlobalShortcutAwtKeyEvent(
    document: DesktopPdfDocument,
    onFullscreenChange: (Boolean) -> Unit,
    isFullscreen: MutableState<Boolean>,
    displayMode: PdfDisplayMode,
    pageIndex: Int,
    pdfReaderSettings: MutableState<ReaderSettings>,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    event: KeyEvent,
): Boolean {
    // Only KEY_PRESSED events with Ctrl held pass. The KEY_TYPED and KEY_RELEASED events of the
    // same keystroke return false, so SEARCH runs once per press, not once per event.
    // isControlDown does not exclude other modifiers, so Ctrl+Shift+F also matches.
    if (event.id != KeyEvent.KEY_PRESSED || !event.isControlDown) return false
    // Any other Ctrl combination returns false and is left unconsumed.
    return when (event.keyCode) {
        KeyEvent.VK_F -> runPdfKeyCommand(document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, DesktopPdfKeyCommand.SEARCH)
        else -> false
    }
}

/**
 * This lambda forwards its arguments unchanged, in the order of
 * handlePdfReaderGlobalShortcutAwtKeyEvent. Several types repeat: two MutableState<Boolean>, two
 * MutableState<Int?>, two MutableState<Offset?>, two MutableState<DesktopPdfCharHit?>, two
 * ScrollState, two AtomicReference<Job?> and two MutableIntState. Swapping same-typed entries
 * still compiles but hands, for example, the horizontal scroll state to the place expecting the
 * vertical one.
 */
private val pdfGlobalShortcutKeyHandler: (
    DesktopPdfDocument,
    (Boolean) -> Unit,
    MutableState<Boolean>,
    PdfDisplayMode,
    Int,
    MutableState<ReaderSettings>,
    SharedPdfRichTextController,
    CoroutineScope,
    MutableState<SharedPdfReaderState>,
    MutableState<Boolean>,
    MutableState<SharedPdfTextDraft?>,
    PdfZoomSpec,
    Long,
    MutableState<List<PdfPagePoint>?>,
    MutableState<Offset?>,
    MutableState<Int?>,
    MutableState<Int?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfTextSelection?>,
    MutableState<Offset?>,
    MutableState<DesktopPdfSelectionHandle?>,
    MutableState<SharedPdfJumpHistory>,
    ScrollState,
    ScrollState,
    AtomicReference<Job?>,
    AtomicReference<Job?>,
    MutableState<DesktopPdfZoomPreview?>,
    MutableIntState,
    MutableIntState,
    MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    LazyListState,
    KeyEvent,
) -> Boolean =
    { document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event ->
        handlePdfReaderGlobalShortcutAwtKeyEvent(document, onFullscreenChange, isFullscreen, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event)
    }

/**
 * This order differs from the global shortcut handler's. The leading Boolean is
 * rightToLeftPdfPaginationActive, and activeTextDraft comes before isRichTextMode. Callers must
 * follow this list, not the other handlers'. The two MutableState<Boolean> entries, isFullscreen
 * second and isRichTextMode sixth, can be swapped without a compile error.
 */
private val pdfAwtKeyHandler: (
    Boolean,
    MutableState<Boolean>,
    PdfInkTool,
    SharedPdfAnnotation?,
    MutableState<SharedPdfTextDraft?>,
    MutableState<Boolean>,
    DesktopPdfDocument,
    (Boolean) -> Unit,
    PdfDisplayMode,
    Int,
    MutableState<ReaderSettings>,
    SharedPdfRichTextController,
    CoroutineScope,
    MutableState<SharedPdfReaderState>,
    PdfZoomSpec,
    Long,
    MutableState<List<PdfPagePoint>?>,
    MutableState<Offset?>,
    MutableState<Int?>,
    MutableState<Int?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfTextSelection?>,
    MutableState<Offset?>,
    MutableState<DesktopPdfSelectionHandle?>,
    MutableState<SharedPdfJumpHistory>,
    ScrollState,
    ScrollState,
    AtomicReference<Job?>,
    AtomicReference<Job?>,
    MutableState<DesktopPdfZoomPreview?>,
    MutableIntState,
    MutableIntState,
    MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    LazyListState,
    KeyEvent,
) -> Boolean =
    { rightToLeftPdfPaginationActive, isFullscreen, selectedTool, selectedAnnotation, activeTextDraft, isRichTextMode, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event ->
        handlePdfReaderAwtKeyEvent(rightToLeftPdfPaginationActive, isFullscreen, selectedTool, selectedAnnotation, activeTextDraft, isRichTextMode, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, event)
    }

/**
 * There are two plain Booleans here. The first is isPdfSearchActive, and the one after
 * LazyListState is rightToLeftPdfPaginationActive. Swapping them compiles, but it changes which
 * keys are let through while searching.
 */
private val pdfFullscreenAwtKeyHandler: (
    Boolean,
    MutableState<Boolean>,
    DesktopPdfDocument,
    (Boolean) -> Unit,
    PdfDisplayMode,
    Int,
    MutableState<ReaderSettings>,
    SharedPdfRichTextController,
    CoroutineScope,
    MutableState<SharedPdfReaderState>,
    MutableState<Boolean>,
    MutableState<SharedPdfTextDraft?>,
    PdfZoomSpec,
    Long,
    MutableState<List<PdfPagePoint>?>,
    MutableState<Offset?>,
    MutableState<Int?>,
    MutableState<Int?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfCharHit?>,
    MutableState<DesktopPdfTextSelection?>,
    MutableState<Offset?>,
    MutableState<DesktopPdfSelectionHandle?>,
    MutableState<SharedPdfJumpHistory>,
    ScrollState,
    ScrollState,
    AtomicReference<Job?>,
    AtomicReference<Job?>,
    MutableState<DesktopPdfZoomPreview?>,
    MutableIntState,
    MutableIntState,
    MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    LazyListState,
    Boolean,
    PdfInkTool,
    SharedPdfAnnotation?,
    KeyEvent,
) -> Boolean =
    { isPdfSearchActive, isFullscreen, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, rightToLeftPdfPaginationActive, selectedTool, selectedAnnotation, event ->
        handlePdfReaderFullscreenAwtKeyEvent(isPdfSearchActive, isFullscreen, document, onFullscreenChange, displayMode, pageIndex, pdfReaderSettings, richTextController, pdfScope, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, rightToLeftPdfPaginationActive, selectedTool, selectedAnnotation, event)
    }

/**
 * The viewport is persisted before the returnToLibrary callback runs, so the save reads the
 * scroll, list and zoom state as the user left them. latestOnPageStateChange is passed as a State
 * rather than its value, and that callback may be null.
 */
private val pdfReturnToLibraryAction: (
    () -> Unit,
    ScrollState,
    ScrollState,
    LazyListState,
    DesktopPdfDocument,
    PdfZoomSpec,
    MutableState<SharedPdfReaderState>,
    MutableState<DesktopPdfZoomPreview?>,
    MutableState<PdfViewportSnapshot?>,
    State<((Int, Float, Float, PdfViewportSnapshot?) -> Unit)?>,
    PdfDisplayMode,
    MutableState<ReaderSettings>,
) -> Unit =
    {
        returnToLibrary,
        pageHorizontalScrollState,
        pageVerticalScrollState,
        verticalListState,
        document,
        zoomSpec,
        pdfState,
        pdfZoomPreview,
        latestPdfViewport,
        latestOnPageStateChange,
        displayMode,
        pdfReaderSettings,
        ->
        persistPdfViewport(pageHorizontalScrollState, pageVerticalScrollState, verticalListState, document, zoomSpec, pdfState, pdfZoomPreview, latestPdfViewport, latestOnPageStateChange, displayMode, pdfReaderSettings)
        returnToLibrary()
    }
