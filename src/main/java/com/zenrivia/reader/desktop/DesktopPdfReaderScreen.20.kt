package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.pdf.PdfGlyphHit
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPoint
import com.zenrivia.reader.shared.pdf.PdfTextSelection
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Bottom chrome of the PDF reader screen: builds the remembered callbacks for the page,
// scrub and jump-history controls and passes them, with the bottom chrome content, to
// DesktopPdfBottomChrome.
// Members used here that are declared elsewhere in the class:
//   private fun pdfReaderScreenLambda126(jumpHistory: MutableState<SharedPdfJumpHistory>): SharedPdfJumpHistory
//   private fun pdfReaderScreenLambda127(jumpHistory: MutableState<SharedPdfJumpHistory>, history: SharedPdfJumpHistory)
//   pdfReaderScreenLambda443Lambda424Lambda423, pdfReaderScreenLambda443Lambda426Lambda425, pdfReaderScreenLambda443Lambda442
@Composable
private fun pdfReaderScreenLambda443(pageIndex: Int, document: DesktopPdfDocument, pdfPageLabel: String, progressPercent: Float, canGoPrevious: Boolean, canGoNext: Boolean, isPdfSearchActive: Boolean, displayMode: PdfDisplayMode, pdfReaderSettings: MutableState<PdfReaderSettings?>, pdfState: MutableState<SharedPdfState>, isRichTextMode: MutableState<Boolean>, richTextController: SharedPdfRichTextController, activeTextDraft: MutableState<PdfTextDraft?>, zoomSpec: com.zenrivia.reader.shared.pdf.PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<SharedPdfStroke?>, eraserPosition: MutableState<com.zenrivia.reader.shared.pdf.PdfPoint?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<com.zenrivia.reader.shared.pdf.PdfGlyphHit?>, selectionEndHit: MutableState<com.zenrivia.reader.shared.pdf.PdfGlyphHit?>, textSelection: MutableState<com.zenrivia.reader.shared.pdf.PdfTextSelection?>, selectionMenuOffset: MutableState<IntOffset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pdfScope: CoroutineScope, jumpHistory: MutableState<SharedPdfJumpHistory>, pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, pdfZoomSettleSequence: MutableIntState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingNavigationScroll?>, verticalListState: LazyListState, pageScrubStartPage: MutableState<Int?>, pageScrubPreview: MutableState<Int?>, cloudTtsControlsAvailable: Boolean, aiByokSettings: ReaderAiByokSettings, credits: Int, showPaidCredits: Boolean, isPdfTtsOverlayCollapsed: MutableState<Boolean>, pdfExtrasState: MutableState<Int>, ttsAdapter: DesktopGeminiCloudTtsAdapter, pdfTtsJob: MutableState<Job?>, onCloudTtsEntitlementRequired: () -> Unit, stringResolver: SharedStringResolver, ttsReplacementPreferences: ReaderTtsReplacementPreferences, onPaidFeatureError: (Throwable) -> Unit, isTextSelectionMode: Boolean, selectedTool: PdfInkTool?, selectedColor: Int, strokeWidth: Float, pdfHighlighterColors: List<Int>, pdfSelectionSheetActive: Boolean, annotations: List<SharedPdfAnnotation>, isHighlighterSnapEnabled: MutableState<Boolean>, onPdfHighlighterPaletteChange: (List<Int>) -> Unit, externalLinkDialogUrl: MutableState<String?>) {
    // The page count is read once per composition and handed to the chrome. The back and forward
    // handlers read document.pageCount again when they run.
    val totalPages = document.pageCount
                        // The chrome gets the back and forward targets straight from the current
                        // jump history, so the buttons always match the latest history value.
                        val backPage = pdfReaderScreenLambda126(jumpHistory).backPage
                        val forwardPage = pdfReaderScreenLambda126(jumpHistory).forwardPage
                        // Each callback is remembered and keyed on every state holder and value it
                        // captures. A change to any key builds a new lambda instead of keeping one
                        // that closes over stale values. pageIndex is one of the keys, so these
                        // callbacks are rebuilt on every page change and always capture the page
                        // being shown. The seventh argument is the negation of isPdfSearchActive.
                        DesktopPdfBottomChrome(
                            pageIndex,
                            totalPages,
                            pdfPageLabel,
                            progressPercent,
                            canGoPrevious,
                            canGoNext,
                            !isPdfSearchActive,
                            backPage,
                            forwardPage,
                            remember(
                                document, displayMode, pdfReaderSettings, pdfState, isRichTextMode,
                                richTextController, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfScope,
                                jumpHistory, pdfZoomPreview, pageHorizontalScrollState, pageVerticalScrollState,
                                pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                {
                                    // This is a double lambda. remember stores the outer function,
                                    // and the helper runs only when the chrome invokes it, not
                                    // when the callback is remembered.
                                    pdfReaderScreenLambda443Lambda424Lambda423(
                                        displayMode, pageIndex, document, pdfReaderSettings, richTextController, pdfScope,
                                        pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId,
                                        activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
                                        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
                                        activeSelectionHandle, jumpHistory, pageHorizontalScrollState,
                                        pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview,
                                        pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore, verticalListState,
                                    )
                                }
                            },
                            remember(
                                document, displayMode, pdfReaderSettings, pdfState, isRichTextMode,
                                richTextController, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfScope,
                                jumpHistory, pdfZoomPreview, pageHorizontalScrollState, pageVerticalScrollState,
                                pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                {
                                    // Same shape as the previous callback: the helper runs at
                                    // click time with the state holders captured here.
                                    pdfReaderScreenLambda443Lambda426Lambda425(
                                        displayMode, pageIndex, document, pdfReaderSettings, richTextController, pdfScope,
                                        pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId,
                                        activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
                                        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
                                        activeSelectionHandle, jumpHistory, pageHorizontalScrollState,
                                        pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview,
                                        pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore, verticalListState,
                                    )
                                }
                            },
                            remember(
                                pageScrubStartPage, pdfState, document, displayMode, pdfReaderSettings, pageScrubPreview,
                            ) {
                                // Here the helper itself returns the callback, so it runs once per
                                // key change and remember stores its result. It must not be
                                // wrapped in another lambda, or the chrome would receive a
                                // function that returns a callback.
                                pdfReaderScreen56Lambda3(
                                    document, displayMode, pageScrubStartPage, pdfState, pdfReaderSettings,
                                    pageScrubPreview,
                                )
                            },
                            remember(
                                pageScrubStartPage, pageScrubPreview, pdfState, document, jumpHistory, displayMode,
                                pdfReaderSettings, isRichTextMode, richTextController, activeTextDraft, zoomSpec,
                                documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
                                selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
                                activeSelectionHandle, pdfScope, pdfZoomPreview, pageHorizontalScrollState,
                                pageVerticalScrollState, pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                // The scrub commit is built the same way as the scrub move. The
                                // helper runs on key changes and returns the lambda that the
                                // chrome invokes.
                                pdfReaderScreen56Lambda4(
                                    document, pageScrubStartPage, pageScrubPreview, pdfState, jumpHistory, displayMode,
                                    richTextController, pdfScope, pdfReaderSettings, isRichTextMode, activeTextDraft,
                                    zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
                                    selectionEndIndex, selectionStartHit, selectionEndHit, textSelection,
                                    selectionMenuOffset, activeSelectionHandle, pageHorizontalScrollState,
                                    pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex,
                                    pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                    pendingPdfNavigationScrollRestore, verticalListState,
                                )
                            },
                            remember(
                                jumpHistory, document, displayMode, pdfReaderSettings, pdfState, isRichTextMode,
                                richTextController, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfScope,
                                pdfZoomPreview, pageHorizontalScrollState, pageVerticalScrollState,
                                pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                // The jump-back handler is built here. It returns without doing
                                // anything when the history has no back page.
                                pdfReaderScreen56Lambda5(
                                    jumpHistory, document, displayMode, richTextController, pdfScope, pdfReaderSettings,
                                    pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                    eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                    selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
                                    pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob,
                                    pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                    pendingPdfNavigationScrollRestore, verticalListState,
                                )
                            },
                            remember(
                                jumpHistory, document, displayMode, pdfReaderSettings, pdfState, isRichTextMode,
                                richTextController, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, pdfScope,
                                pdfZoomPreview, pageHorizontalScrollState, pageVerticalScrollState,
                                pdfZoomSettleSequence, pageIndex, zoomCommitJob, zoomAnchorJob,
                                pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
                            ) {
                                // The jump-forward handler is built here. It mirrors the back
                                // handler with the two directions swapped.
                                pdfReaderScreen56Lambda6(
                                    jumpHistory, document, displayMode, richTextController, pdfScope, pdfReaderSettings,
                                    pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                                    eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
                                    selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
                                    pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob,
                                    pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                                    pendingPdfNavigationScrollRestore, verticalListState,
                                )
                            },
                            // Clears the jump history.
                            remember(jumpHistory) {
                                {
                                    // The history is read when the click happens, not captured
                                    // during composition, so the clear starts from the latest
                                    // entries.
                                    pdfReaderScreenLambda127(jumpHistory, pdfReaderScreenLambda126(jumpHistory).clear())
                                }
                            },
                        ) {
                            // `this` is the receiver of the trailing content lambda. It is passed
                            // on so the extras content is laid out inside the chrome's content
                            // scope.
                            pdfReaderScreenLambda443Lambda442(
                                cloudTtsControlsAvailable, aiByokSettings, credits, showPaidCredits,
                                isPdfTtsOverlayCollapsed, pdfExtrasState, pdfScope, ttsAdapter, pageIndex, pdfTtsJob,
                                document, onCloudTtsEntitlementRequired, stringResolver, ttsReplacementPreferences,
                                pdfState, displayMode, pdfReaderSettings, isRichTextMode, richTextController,
                                activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition,
                                selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
                                textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pdfZoomPreview,
                                pageHorizontalScrollState, pageVerticalScrollState, pdfZoomSettleSequence,
                                zoomCommitJob, zoomAnchorJob, pdfNavigationScrollRestoreSequence,
                                pendingPdfNavigationScrollRestore, verticalListState, onPaidFeatureError,
                                isTextSelectionMode, selectedTool, selectedColor, strokeWidth, pdfHighlighterColors,
                                isPdfSearchActive, pdfSelectionSheetActive, annotations, isHighlighterSnapEnabled,
                                onPdfHighlighterPaletteChange, externalLinkDialogUrl, this,
                            )
                        }
}

/**
 * Scrub move. It only updates the in-memory page state and the preview. It never saves, never
 * touches jump history, and launches no work; all of that waits for the commit. selectedPage is
 * used as given, with no clamping to the page count.
 */
internal fun pdfReaderScreen56Lambda3(document: DesktopPdfDocument, displayMode: PdfDisplayMode, pageScrubStartPage: MutableState<Int?>, pdfState: MutableState<SharedPdfState>, pdfReaderSettings: MutableState<PdfReaderSettings?>, pageScrubPreview: MutableState<Int?>): (Int) -> Unit = {
      selectedPage ->
                            if (pageScrubStartPage.value == null) {
                                // The page is recorded only on the first move of a scrub. Later
                                // moves leave it alone until the commit resets it to null.
                                pageScrubStartPage.value = pdfState.value.currentPage
                            }
                            val nextState = pdfState.value.copy(
                                currentPage = selectedPage,
                                fractionalPage = selectedPage.toDouble(),
                                highestPageRead = max(pdfState.value.highestPageRead, selectedPage + 1),
                            )
                            pdfState.value = nextState
    pageScrubPreview.value = selectedPage
    }

/**
 * Scrub commit. The target page is the one recorded when the scrub began. The current page is used
 * only when no start was recorded.
 */
internal fun pdfReaderScreen56Lambda4(document: DesktopPdfDocument, pageScrubStartPage: MutableState<Int?>, pageScrubPreview: MutableState<Int?>, pdfState: MutableState<SharedPdfState>, jumpHistory: MutableState<SharedPdfJumpHistory>, displayMode: PdfDisplayMode, richTextController: SharedPdfRichTextController, pdfScope: CoroutineScope, pdfReaderSettings: MutableState<PdfReaderSettings?>, isRichTextMode: MutableState<Boolean>, activeTextDraft: MutableState<PdfTextDraft?>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<SharedPdfStroke?>, eraserPosition: MutableState<PdfPoint?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<PdfGlyphHit?>, selectionEndHit: MutableState<PdfGlyphHit?>, textSelection: MutableState<PdfTextSelection?>, selectionMenuOffset: MutableState<IntOffset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, pageIndex: Int, pdfZoomSettleSequence: MutableIntState, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingNavigationScroll?>, verticalListState: LazyListState): () -> Unit = {
      val targetPage = pageScrubStartPage.value ?: pdfState.value.currentPage
                                pdfState.value = pdfState.value.copy(
                                    currentPage = targetPage,
                                    fractionalPage = targetPage.toDouble(),
                                )
                                saveDesktopPdfState(
                                    document = document,
                                    jumpHistory = jumpHistory,
                                    currentPage = targetPage,
                                    zoomLevel = pdfState.value.zoom,
                                    displayMode = displayMode,
                                    highestPageRead = pdfState.value.highestPageRead,
                                )
                                pdfScope.launch {
                                    // The draft is committed before isRichTextMode is turned off
                                    // below. Pages are passed only while rich text mode is on, so
                                    // flipping the flag first would always pass null.
                                    commitDesktopPdfRichTextActiveDraft(
                                        activeTextDraft = activeTextDraft,
                                        document = document,
                                        pages = if (isRichTextMode.value) pdfState.value.pages else null,
                                        zoomSpec = zoomSpec,
                                        documentHandleId = documentHandleId,
                                    )
                                    // Any stroke or eraser point still in progress is dropped, not
                                    // saved, before the viewport moves to another page.
                                    activeStroke.value = null
                                    // The eraser position is cleared along with the stroke so no
                                    // eraser marker is left drawn over the new page.
                                    eraserPosition.value = null
                                    // This flag is turned off only after the draft commit above
                                    // has read it.
                                    isRichTextMode.value = false
                                    // Any text selection is cleared so that no handles or menu
                                    // offset from the old page remain after navigation.
                                    resetDesktopPdfSelectionState(
                                        selectionStartIndex = selectionStartIndex,
                                        selectionEndIndex = selectionEndIndex,
                                        selectionStartHit = selectionStartHit,
                                        selectionEndHit = selectionEndHit,
                                        textSelection = textSelection,
                                        selectionMenuOffset = selectionMenuOffset,
                                        activeSelectionHandle = activeSelectionHandle,
                                    )
                                    // The anchor uses pageIndex as captured during composition,
                                    // and scroll positions as read when this coroutine runs.
                                    // viewportFraction is vertical scroll divided by its maximum;
                                    // for example, 300 of 1200 gives 0.25. When the page has no
                                    // vertical scroll range (maxValue 0), the fraction is null,
                                    // which avoids a division by zero.
                                    restoreDesktopPdfViewportAfterRender(
                                        targetPage = targetPage,
                                        displayMode = displayMode,
                                        fallbackZoom = pdfState.value.zoom,
                                        rememberedAnchor = DesktopPdfNavigationAnchor(
                                            pageIndex = pageIndex,
                                            viewportFraction = pageVerticalScrollState.maxValue
                                                .takeIf { it > 0 }
                                                ?.let { maxScroll -> pageVerticalScrollState.value / maxScroll.toFloat() },
                                            horizontalScroll = pageHorizontalScrollState.value,
                                        ),
                                        pageHorizontalScrollState = pageHorizontalScrollState,
                                        pageVerticalScrollState = pageVerticalScrollState,
                                        jumpHistory = jumpHistory,
                                        document = document,
                                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                                        pdfState = pdfState,
                                        pdfReaderSettings = pdfReaderSettings,
                                        zoomCommitJob = zoomCommitJob,
                                        zoomAnchorJob = zoomAnchorJob,
                                        pdfZoomPreview = pdfZoomPreview,
                                        pdfScope = pdfScope,
                                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                                        verticalListState = verticalListState,
                                        reason = "desktop PDF page scrub commit",
                                    )
                                }
                                pageScrubPreview.value = null
                                pageScrubStartPage.value = null
    }

/**
 * Jump back. The history holds a single step in each direction. Going back clears the back entry
 * and turns the page being left into the forward entry.
 */
internal fun pdfReaderScreen56Lambda5(jumpHistory: MutableState<SharedPdfJumpHistory>, document: DesktopPdfDocument, displayMode: PdfDisplayMode, richTextController: SharedPdfRichTextController, pdfScope: CoroutineScope, pdfReaderSettings: MutableState<PdfReaderSettings?>, pdfState: MutableState<SharedPdfState>, isRichTextMode: MutableState<Boolean>, activeTextDraft: MutableState<PdfTextDraft?>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<SharedPdfStroke?>, eraserPosition: MutableState<PdfPoint?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<PdfGlyphHit?>, selectionEndHit: MutableState<PdfGlyphHit?>, textSelection: MutableState<PdfTextSelection?>, selectionMenuOffset: MutableState<IntOffset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, pageIndex: Int, pdfZoomSettleSequence: MutableIntState, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingNavigationScroll?>, verticalListState: LazyListState): () -> Unit = back@{
      // The history is read once. Every field used below comes from this one snapshot.
      val currentHistory = pdfReaderScreenLambda126(jumpHistory)
                                // With no back page, the handler returns before the history, the
                                // save or any launched work is touched.
                                val backPage = currentHistory.backPage ?: return@back
                                // Only the page being left is range-checked before it becomes the
                                // forward entry. With 10 pages the valid range is 0..9. With 0
                                // pages the range 0..-1 is empty, so the entry is null. backPage
                                // itself is used unchecked.
                                val forwardPage = if (currentHistory.pageIndex in 0..document.pageCount - 1) {
                                    currentHistory.pageIndex
                                } else {
                                    null
                                }
                                // The history is updated before the save call that receives
                                // jumpHistory. Keep this order so the save is handed the history
                                // as it stands after the jump. isTrackingEligible is set to true
                                // on every jump back.
                                pdfReaderScreenLambda127(
                                    jumpHistory = jumpHistory,
                                    history = currentHistory.copy(
                                        pageIndex = backPage,
                                        backPage = null,
                                        forwardPage = forwardPage,
                                        isTrackingEligible = true,
                                    ),
                                )
                                // Unlike the scrub commit, no highestPageRead is passed here.
                                // pdfState is also not set to the back page before the save; the
                                // page change is left to the viewport restore.
                                saveDesktopPdfState(
                                    document = document,
                                    jumpHistory = jumpHistory,
                                    currentPage = backPage,
                                    zoomLevel = pdfState.value.zoom,
                                    displayMode = displayMode,
                                )
                                // The launch returns at once. The draft commit, the cleanup and
                                // the viewport restore all run later in pdfScope, after the
                                // history and save above.
                                pdfScope.launch {
                                    // The draft is committed while isRichTextMode still holds its
                                    // current value, since that value decides whether pages are
                                    // passed.
                                    commitDesktopPdfRichTextActiveDraft(
                                        activeTextDraft = activeTextDraft,
                                        document = document,
                                        pages = if (isRichTextMode.value) pdfState.value.pages else null,
                                        zoomSpec = zoomSpec,
                                        documentHandleId = documentHandleId,
                                    )
                                    // In-progress ink is discarded rather than committed when
                                    // jumping.
                                    activeStroke.value = null
                                    eraserPosition.value = null
                                    // Rich text mode is turned off only after the draft commit has
                                    // read the flag.
                                    isRichTextMode.value = false
                                    // The selection state is cleared before the viewport restore,
                                    // so no selection carries over to the target page.
                                    resetDesktopPdfSelectionState(
                                        selectionStartIndex = selectionStartIndex,
                                        selectionEndIndex = selectionEndIndex,
                                        selectionStartHit = selectionStartHit,
                                        selectionEndHit = selectionEndHit,
                                        textSelection = textSelection,
                                        selectionMenuOffset = selectionMenuOffset,
                                        activeSelectionHandle = activeSelectionHandle,
                                    )
                                    // The anchor is taken from the page and scroll position being
                                    // left. The reason string identifies this caller to the
                                    // restore logic.
                                    restoreDesktopPdfViewportAfterRender(
                                        targetPage = backPage,
                                        displayMode = displayMode,
                                        fallbackZoom = pdfState.value.zoom,
                                        rememberedAnchor = DesktopPdfNavigationAnchor(
                                            pageIndex = pageIndex,
                                            viewportFraction = pageVerticalScrollState.maxValue
                                                .takeIf { it > 0 }
                                                ?.let { maxScroll -> pageVerticalScrollState.value / maxScroll.toFloat() },
                                            horizontalScroll = pageHorizontalScrollState.value,
                                        ),
                                        pageHorizontalScrollState = pageHorizontalScrollState,
                                        pageVerticalScrollState = pageVerticalScrollState,
                                        jumpHistory = jumpHistory,
                                        document = document,
                                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                                        pdfState = pdfState,
                                        pdfReaderSettings = pdfReaderSettings,
                                        zoomCommitJob = zoomCommitJob,
                                        zoomAnchorJob = zoomAnchorJob,
                                        pdfZoomPreview = pdfZoomPreview,
                                        pdfScope = pdfScope,
                                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                                        verticalListState = verticalListState,
                                        reason = "desktop PDF jump history back",
                                    )
                                }
    }

/**
 * Jump forward. It mirrors the back handler: going forward clears the forward entry and turns the
 * page being left into the back entry.
 */
internal fun pdfReaderScreen56Lambda6(jumpHistory: MutableState<SharedPdfJumpHistory>, document: DesktopPdfDocument, displayMode: PdfDisplayMode, richTextController: SharedPdfRichTextController, pdfScope: CoroutineScope, pdfReaderSettings: MutableState<PdfReaderSettings?>, pdfState: MutableState<SharedPdfState>, isRichTextMode: MutableState<Boolean>, activeTextDraft: MutableState<PdfTextDraft?>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStroke: MutableState<SharedPdfStroke?>, eraserPosition: MutableState<PdfPoint?>, selectionStartIndex: MutableState<Int?>, selectionEndIndex: MutableState<Int?>, selectionStartHit: MutableState<PdfGlyphHit?>, selectionEndHit: MutableState<PdfGlyphHit?>, textSelection: MutableState<PdfTextSelection?>, selectionMenuOffset: MutableState<IntOffset?>, activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>, pageHorizontalScrollState: ScrollState, pageVerticalScrollState: ScrollState, zoomCommitJob: AtomicReference<Job?>, zoomAnchorJob: AtomicReference<Job?>, pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>, pageIndex: Int, pdfZoomSettleSequence: MutableIntState, pdfNavigationScrollRestoreSequence: MutableIntState, pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingNavigationScroll?>, verticalListState: LazyListState): () -> Unit = forward@{
      // The history is read once, and all fields below come from this snapshot.
      val currentHistory = pdfReaderScreenLambda126(jumpHistory)
                                // With no forward page, nothing is changed, saved or launched.
                                val forwardPage = currentHistory.forwardPage ?: return@forward
                                // The page being left becomes the back entry only if it lies in
                                // 0..pageCount-1. An empty document gives an empty range and a
                                // null back entry. forwardPage itself is not range-checked.
                                val backPage = if (currentHistory.pageIndex in 0..document.pageCount - 1) {
                                    currentHistory.pageIndex
                                } else {
                                    null
                                }
                                // The history must be written before the save that receives
                                // jumpHistory. isTrackingEligible is set to true here as it is for
                                // back.
                                pdfReaderScreenLambda127(
                                    jumpHistory = jumpHistory,
                                    history = currentHistory.copy(
                                        pageIndex = forwardPage,
                                        backPage = backPage,
                                        forwardPage = null,
                                        isTrackingEligible = true,
                                    ),
                                )
                                // As with back, highestPageRead is not passed, and pdfState's page
                                // is not set before the save.
                                saveDesktopPdfState(
                                    document = document,
                                    jumpHistory = jumpHistory,
                                    currentPage = forwardPage,
                                    zoomLevel = pdfState.value.zoom,
                                    displayMode = displayMode,
                                )
                                // Everything inside this block runs asynchronously in pdfScope
                                // after the handler has returned.
                                pdfScope.launch {
                                    // The draft commit has to run before rich text mode is
                                    // cleared, because the flag selects whether pages are passed.
                                    commitDesktopPdfRichTextActiveDraft(
                                        activeTextDraft = activeTextDraft,
                                        document = document,
                                        pages = if (isRichTextMode.value) pdfState.value.pages else null,
                                        zoomSpec = zoomSpec,
                                        documentHandleId = documentHandleId,
                                    )
                                    // The stroke being drawn is dropped before the viewport moves.
                                    activeStroke.value = null
                                    eraserPosition.value = null
                                    // The flag is cleared only after the draft commit above has
                                    // read it.
                                    isRichTextMode.value = false
                                    // Selection handles, hits and the menu offset are reset so
                                    // none of them refer to the page being left.
                                    resetDesktopPdfSelectionState(
                                        selectionStartIndex = selectionStartIndex,
                                        selectionEndIndex = selectionEndIndex,
                                        selectionStartHit = selectionStartHit,
                                        selectionEndHit = selectionEndHit,
                                        textSelection = textSelection,
                                        selectionMenuOffset = selectionMenuOffset,
                                        activeSelectionHandle = activeSelectionHandle,
                                    )
                                    // The remembered anchor records the page and scroll fraction
                                    // being left; the fraction is null when there is no vertical
                                    // scroll range. The reason string marks this as the forward
                                    // jump.
                                    restoreDesktopPdfViewportAfterRender(
                                        targetPage = forwardPage,
                                        displayMode = displayMode,
                                        fallbackZoom = pdfState.value.zoom,
                                        rememberedAnchor = DesktopPdfNavigationAnchor(
                                            pageIndex = pageIndex,
                                            viewportFraction = pageVerticalScrollState.maxValue
                                                .takeIf { it > 0 }
                                                ?.let { maxScroll -> pageVerticalScrollState.value / maxScroll.toFloat() },
                                            horizontalScroll = pageHorizontalScrollState.value,
                                        ),
                                        pageHorizontalScrollState = pageHorizontalScrollState,
                                        pageVerticalScrollState = pageVerticalScrollState,
                                        jumpHistory = jumpHistory,
                                        document = document,
                                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                                        pdfState = pdfState,
                                        pdfReaderSettings = pdfReaderSettings,
                                        zoomCommitJob = zoomCommitJob,
                                        zoomAnchorJob = zoomAnchorJob,
                                        pdfZoomPreview = pdfZoomPreview,
                                        pdfScope = pdfScope,
                                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                                        verticalListState = verticalListState,
                                        reason = "desktop PDF jump history forward",
                                    )
                                }
    }
