package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// This file holds one slice of the desktop PDF reader's bottom chrome wiring: it builds the
// navigation, page-scrub and jump-history callbacks and hands them to the chrome.
// Members used here but declared elsewhere:
// pdfReaderNavigateFirst(...), pdfReaderNavigateSecond(...), pdfReaderScrubValueChange(...),
// pdfReaderScrubFinished(...), pdfReaderJumpBack(...), pdfReaderJumpForward(...),
// pdfReaderScreenBottomChromeContent(...)

@Composable
private fun DesktopPdfReaderBottomChrome(
    pageIndex: Int,
    document: DesktopPdfDocument,
    pdfPageLabel: String,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    isPdfSearchActive: Boolean,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<PdfReaderSettings>,
    pdfState: MutableState<PdfAnnotationState?>,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<PdfDraftTextAnnotation?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<Offset>?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<SelectionHandle.Start?>,
    selectionEndHit: MutableState<SelectionHandle.End?>,
    textSelection: MutableState<PageTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<SelectionHandle?>,
    pdfScope: CoroutineScope,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pdfZoomPreview: MutableState<PdfZoomPreview?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    pdfZoomSettleSequence: MutableIntState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<PdfNavigationScrollRestoreRequest?>,
    verticalListState: LazyListState,
    pageScrubStartPage: MutableState<Int?>,
    pageScrubPreview: MutableState<Int?>,
    cloudTtsControlsAvailable: Boolean,
    aiByokSettings: ReaderAiByokSettings,
    credits: Int,
    showPaidCredits: Boolean,
    isPdfTtsOverlayCollapsed: MutableState<Boolean>,
    pdfExtrasState: MutableState<PdfReaderExtrasState?>,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pdfTtsJob: MutableState<Job?>,
    onCloudTtsEntitlementRequired: () -> Unit,
    stringResolver: SharedStringResolver,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    onPaidFeatureError: (AiCoreOcrException) -> Unit,
    isTextSelectionMode: Boolean,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    strokeWidth: Float,
    pdfHighlighterColors: List<Int>,
    pdfSelectionSheetActive: Boolean,
    annotations: List<PdfAnnotation>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    onPdfHighlighterPaletteChange: (List<Int>) -> Unit,
    externalLinkDialogUrl: MutableState<String?>,
) {
    // The chrome takes its arguments by position, so their order is the contract. The seven
    // callbacks before the content lambda are, in order: first navigation, second navigation,
    // scrub value change, scrub finished, jump back, jump forward and clear history. Six of them
    // take no parameters, so swapping two still compiles but rewires the buttons without any
    // error. The sixth argument is the negation of isPdfSearchActive, so the chrome receives false
    // whenever search is active. backPage and forwardPage are read from jumpHistory during
    // composition, which subscribes this composable to that state. The clear callback assigns the
    // result of clear() back to jumpHistory.value, and that assignment notifies the readers of
    // backPage and forwardPage.
    DesktopPdfFullscreenBottomChrome(
        pageIndex,
        document.pageCount,
        pdfPageLabel,
        canGoPrevious,
        canGoNext,
        !isPdfSearchActive,
        jumpHistory.value.backPage,
        jumpHistory.value.forwardPage,
        {
            // pageIndex, displayMode and zoomSpec are plain values captured when this lambda is
            // created, so a click uses the values from the latest composition. The MutableState,
            // scroll, list and AtomicReference arguments are holders, so the callee reads and
            // writes their contents at the moment of the click. The same capture rule applies to
            // every callback in this call.
            pdfReaderNavigateFirst(
                displayMode = displayMode,
                pageIndex = pageIndex,
                document = document,
                pdfReaderSettings = pdfReaderSettings,
                richTextController = richTextController,
                scope = pdfScope,
                pdfState = pdfState,
                isRichTextMode = isRichTextMode,
                activeTextDraft = activeTextDraft,
                zoomSpec = zoomSpec,
                documentHandleId = documentHandleId,
                activeStroke = activeStroke,
                eraserPosition = eraserPosition,
                selectionStartIndex = selectionStartIndex,
                selectionEndIndex = selectionEndIndex,
                selectionStartHit = selectionStartHit,
                selectionEndHit = selectionEndHit,
                textSelection = textSelection,
                selectionMenuOffset = selectionMenuOffset,
                activeSelectionHandle = activeSelectionHandle,
                jumpHistory = jumpHistory,
                pageHorizontalScrollState = pageHorizontalScrollState,
                pageVerticalScrollState = pageVerticalScrollState,
                zoomCommitJob = zoomCommitJob,
                zoomAnchorJob = zoomAnchorJob,
                pdfZoomPreview = pdfZoomPreview,
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                verticalListState = verticalListState,
            )
        },
        {
            // Takes exactly the same arguments as the first navigation callback. When adding
            // state, keep the two lists in step.
            pdfReaderNavigateSecond(
                displayMode = displayMode,
                pageIndex = pageIndex,
                document = document,
                pdfReaderSettings = pdfReaderSettings,
                richTextController = richTextController,
                scope = pdfScope,
                pdfState = pdfState,
                isRichTextMode = isRichTextMode,
                activeTextDraft = activeTextDraft,
                zoomSpec = zoomSpec,
                documentHandleId = documentHandleId,
                activeStroke = activeStroke,
                eraserPosition = eraserPosition,
                selectionStartIndex = selectionStartIndex,
                selectionEndIndex = selectionEndIndex,
                selectionStartHit = selectionStartHit,
                selectionEndHit = selectionEndHit,
                textSelection = textSelection,
                selectionMenuOffset = selectionMenuOffset,
                activeSelectionHandle = activeSelectionHandle,
                jumpHistory = jumpHistory,
                pageHorizontalScrollState = pageHorizontalScrollState,
                pageVerticalScrollState = pageVerticalScrollState,
                zoomCommitJob = zoomCommitJob,
                zoomAnchorJob = zoomAnchorJob,
                pdfZoomPreview = pdfZoomPreview,
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                verticalListState = verticalListState,
            )
        },
        { page ->
            pdfReaderScrubValueChange(
                page = page,
                document = document,
                displayMode = displayMode,
                pageScrubStartPage = pageScrubStartPage,
                pdfState = pdfState,
                pdfReaderSettings = pdfReaderSettings,
                pageScrubPreview = pageScrubPreview,
            )
        },
        {
            // Scrubbing is split across two callbacks. The value-change callback gets only the
            // page, document, display mode, settings, annotation state and the two scrub holders.
            // This finished callback also gets jumpHistory and every zoom, scroll, selection and
            // ink holder. Anything that records a jump or moves the view for a scrub has to live
            // in this path, because the value-change path cannot reach those holders through its
            // arguments. Both callbacks share pageScrubStartPage and pageScrubPreview, and these
            // carry the scrub from the drag to its end.
            pdfReaderScrubFinished(
                document = document,
                pageScrubStartPage = pageScrubStartPage,
                pageScrubPreview = pageScrubPreview,
                pdfState = pdfState,
                jumpHistory = jumpHistory,
                displayMode = displayMode,
                richTextController = richTextController,
                scope = pdfScope,
                pdfReaderSettings = pdfReaderSettings,
                isRichTextMode = isRichTextMode,
                activeTextDraft = activeTextDraft,
                zoomSpec = zoomSpec,
                documentHandleId = documentHandleId,
                activeStroke = activeStroke,
                eraserPosition = eraserPosition,
                selectionStartIndex = selectionStartIndex,
                selectionEndIndex = selectionEndIndex,
                selectionStartHit = selectionStartHit,
                selectionEndHit = selectionEndHit,
                textSelection = textSelection,
                selectionMenuOffset = selectionMenuOffset,
                activeSelectionHandle = activeSelectionHandle,
                pageHorizontalScrollState = pageHorizontalScrollState,
                pageVerticalScrollState = pageVerticalScrollState,
                zoomCommitJob = zoomCommitJob,
                zoomAnchorJob = zoomAnchorJob,
                pdfZoomPreview = pdfZoomPreview,
                pageIndex = pageIndex,
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                verticalListState = verticalListState,
            )
        },
        {
            // Jump back and jump forward take identical argument lists and differ only in the
            // function called. jumpHistory is passed as the state holder rather than its value, so
            // the callee can write the updated history back and the chrome's back and forward
            // pages follow.
            pdfReaderJumpBack(
                jumpHistory = jumpHistory,
                document = document,
                displayMode = displayMode,
                richTextController = richTextController,
                scope = pdfScope,
                pdfReaderSettings = pdfReaderSettings,
                pdfState = pdfState,
                isRichTextMode = isRichTextMode,
                activeTextDraft = activeTextDraft,
                zoomSpec = zoomSpec,
                documentHandleId = documentHandleId,
                activeStroke = activeStroke,
                eraserPosition = eraserPosition,
                selectionStartIndex = selectionStartIndex,
                selectionEndIndex = selectionEndIndex,
                selectionStartHit = selectionStartHit,
                selectionEndHit = selectionEndHit,
                textSelection = textSelection,
                selectionMenuOffset = selectionMenuOffset,
                activeSelectionHandle = activeSelectionHandle,
                pageHorizontalScrollState = pageHorizontalScrollState,
                pageVerticalScrollState = pageVerticalScrollState,
                zoomCommitJob = zoomCommitJob,
                zoomAnchorJob = zoomAnchorJob,
                pdfZoomPreview = pdfZoomPreview,
                pageIndex = pageIndex,
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                verticalListState = verticalListState,
            )
        },
        {
            pdfReaderJumpForward(
                jumpHistory = jumpHistory,
                document = document,
                displayMode = displayMode,
                richTextController = richTextController,
                scope = pdfScope,
                pdfReaderSettings = pdfReaderSettings,
                pdfState = pdfState,
                isRichTextMode = isRichTextMode,
                activeTextDraft = activeTextDraft,
                zoomSpec = zoomSpec,
                documentHandleId = documentHandleId,
                activeStroke = activeStroke,
                eraserPosition = eraserPosition,
                selectionStartIndex = selectionStartIndex,
                selectionEndIndex = selectionEndIndex,
                selectionStartHit = selectionStartHit,
                selectionEndHit = selectionEndHit,
                textSelection = textSelection,
                selectionMenuOffset = selectionMenuOffset,
                activeSelectionHandle = activeSelectionHandle,
                pageHorizontalScrollState = pageHorizontalScrollState,
                pageVerticalScrollState = pageVerticalScrollState,
                zoomCommitJob = zoomCommitJob,
                zoomAnchorJob = zoomAnchorJob,
                pdfZoomPreview = pdfZoomPreview,
                pageIndex = pageIndex,
                pdfZoomSettleSequence = pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                verticalListState = verticalListState,
            )
        },
        { jumpHistory.value = jumpHistory.value.clear() },
    ) {
        // The content lambda receives isPdfSearchActive as it is, unlike the chrome's negated
        // sixth argument. It also gets the TTS, AI credit and ink-tool inputs that the navigation
        // callbacks never see. pdfScope is the scope handed to both the navigation callbacks and
        // this content.
        pdfReaderScreenBottomChromeContent(
            cloudTtsControlsAvailable = cloudTtsControlsAvailable,
            aiByokSettings = aiByokSettings,
            credits = credits,
            showPaidCredits = showPaidCredits,
            isPdfTtsOverlayCollapsed = isPdfTtsOverlayCollapsed,
            pdfExtrasState = pdfExtrasState,
            scope = pdfScope,
            ttsAdapter = ttsAdapter,
            pageIndex = pageIndex,
            pdfTtsJob = pdfTtsJob,
            document = document,
            onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
            stringResolver = stringResolver,
            ttsReplacementPreferences = ttsReplacementPreferences,
            pdfState = pdfState,
            displayMode = displayMode,
            pdfReaderSettings = pdfReaderSettings,
            isRichTextMode = isRichTextMode,
            richTextController = richTextController,
            activeTextDraft = activeTextDraft,
            zoomSpec = zoomSpec,
            documentHandleId = documentHandleId,
            activeStroke = activeStroke,
            eraserPosition = eraserPosition,
            selectionStartIndex = selectionStartIndex,
            selectionEndIndex = selectionEndIndex,
            selectionStartHit = selectionStartHit,
            selectionEndHit = selectionEndHit,
            textSelection = textSelection,
            selectionMenuOffset = selectionMenuOffset,
            activeSelectionHandle = activeSelectionHandle,
            jumpHistory = jumpHistory,
            pdfZoomPreview = pdfZoomPreview,
            pageHorizontalScrollState = pageHorizontalScrollState,
            pageVerticalScrollState = pageVerticalScrollState,
            pdfZoomSettleSequence = pdfZoomSettleSequence,
            zoomCommitJob = zoomCommitJob,
            zoomAnchorJob = zoomAnchorJob,
            pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
            pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
            verticalListState = verticalListState,
            onPaidFeatureError = onPaidFeatureError,
            isTextSelectionMode = isTextSelectionMode,
            selectedTool = selectedTool,
            selectedColor = selectedColor,
            strokeWidth = strokeWidth,
            pdfHighlighterColors = pdfHighlighterColors,
            isPdfSearchActive = isPdfSearchActive,
            pdfSelectionSheetActive = pdfSelectionSheetActive,
            annotations = annotations,
            isHighlighterSnapEnabled = isHighlighterSnapEnabled,
            onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
            externalLinkDialogUrl = externalLinkDialogUrl,
        )
    }
}
