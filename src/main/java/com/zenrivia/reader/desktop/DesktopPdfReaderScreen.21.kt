package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.readerCloudTtsControlsModel
import com.zenrivia.reader.shared.ui.SharedReaderTtsOverlayControls
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Bottom chrome content of the fullscreen PDF view: the cloud text-to-speech
// overlay controls (when visible) and the bottom markup dock.
@Composable
private fun ColumnScope.pdfReaderScreenBottomChromeContent(
    cloudTtsControlsAvailable: Boolean,
    aiByokSettings: ReaderAiByokSettings,
    credits: Int,
    showPaidCredits: Boolean,
    isPdfTtsOverlayCollapsed: MutableState<Boolean>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    pdfScope: CoroutineScope,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    pageIndex: Int,
    pdfTtsJob: MutableState<Job?>,
    document: DesktopPdfDocument?,
    onCloudTtsEntitlementRequired: () -> Unit,
    stringResolver: SharedStringResolver,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    pdfState: MutableState<DesktopPdfReaderState?>,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<PdfReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<TextDraftAnnotation?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<AnnotationStroke?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfSelectionHit?>,
    selectionEndHit: MutableState<DesktopPdfSelectionHit?>,
    textSelection: MutableState<DesktopPdfTextSelection>,
    selectionMenuOffset: MutableState<DesktopPdfSelectionMenuOffset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandleKind?>,
    jumpHistory: MutableState<List<PdfJumpHistorySnapshot>>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreviewState?>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    pdfZoomSettleSequence: MutableIntState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<PendingPdfNavigationScrollRestore?>,
    verticalListState: LazyListState,
    onPaidFeatureError: (String) -> Unit,
    isTextSelectionMode: Boolean,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    strokeWidth: Float,
    pdfHighlighterColors: List<Int>,
    isPdfSearchActive: Boolean,
    pdfSelectionSheetActive: Boolean,
    annotations: List<PdfAnnotation>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    onPdfHighlighterPaletteChange: (List<Int>) -> Unit,
    externalLinkDialogUrl: MutableState<String?>,
) {
    // The TTS overlay depends on this flag, but the markup dock below does not. When cloud TTS is
    // unavailable, the column holds only the dock.
    if (cloudTtsControlsAvailable) {
        // Reading pdfExtrasState.value here, during composition, subscribes this function to the
        // extras state. Any change to the cloud TTS state recomposes the bottom chrome and
        // recomputes the controls model.
        val ttsControls = readerCloudTtsControlsModel(
            state = pdfExtrasState.value.cloudTts
        )
        // Availability alone does not show the overlay. The model derived from the current
        // cloudTts state must also report it visible, so an available but idle session renders
        // nothing here.
        if (ttsControls.isVisible) {
            // The skip lambdas below are not wrapped in remember. They are rebuilt on every
            // recomposition, so they always capture the current pageIndex and settings. They
            // differ only in direction: -1 steps back one chunk and 1 steps forward. Both take the
            // same long argument list, so a parameter added to one should be added to the other.
            SharedReaderTtsOverlayControls(
                aiByokSettings = aiByokSettings,
                cloudTts = pdfExtrasState.value.cloudTts,
                credits = credits,
                showPaidCredits = showPaidCredits,
                isCollapsed = isPdfTtsOverlayCollapsed.value,
                onCollapsedChange = { collapsed ->
                    isPdfTtsOverlayCollapsed.value = collapsed
                },
                onPlayPause = remember(pdfExtrasState, pdfScope, ttsAdapter) {
                    // The keys are the state holders and the scope, not their values. A new
                    // cloudTts value therefore does not rebuild this play/pause handler; it only
                    // changes if a different holder, scope or adapter instance is passed in.
                    pdfTtsCallback(pdfExtrasState, pdfScope, ttsAdapter)
                },
                onSkipBackward = {
                    skipPdfCloudTtsChunk(
                        direction = -1,
                        pdfExtrasState = pdfExtrasState,
                        aiByokSettings = aiByokSettings,
                        pageIndex = pageIndex,
                        ttsAdapter = ttsAdapter,
                        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
                        pdfScope = pdfScope,
                        pdfTtsJob = pdfTtsJob,
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        document = document,
                        stringResolver = stringResolver,
                        ttsReplacementPreferences = ttsReplacementPreferences,
                        pdfState = pdfState,
                        displayMode = displayMode,
                        richTextController = richTextController,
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
                        onPaidFeatureError = onPaidFeatureError
                    )
                },
                onSkipForward = {
                    skipPdfCloudTtsChunk(
                        direction = 1,
                        pdfExtrasState = pdfExtrasState,
                        aiByokSettings = aiByokSettings,
                        pageIndex = pageIndex,
                        ttsAdapter = ttsAdapter,
                        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
                        pdfScope = pdfScope,
                        pdfTtsJob = pdfTtsJob,
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        document = document,
                        stringResolver = stringResolver,
                        ttsReplacementPreferences = ttsReplacementPreferences,
                        pdfState = pdfState,
                        displayMode = displayMode,
                        richTextController = richTextController,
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
                        onPaidFeatureError = onPaidFeatureError
                    )
                },
                onStop = remember(pdfExtrasState, document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState) {
                    // The key list mirrors the arguments one for one. Plain values such as
                    // pageIndex, documentHandleId and displayMode are keyed, so a page change
                    // rebuilds this stop handler. Any argument added here must also be added to
                    // the keys, or the remembered lambda keeps whatever value it captured first.
                    pdfTtsCallback(
                        pdfExtrasState, document, displayMode, richTextController,
                        pdfScope, pdfReaderSettings, pdfState, isRichTextMode,
                        activeTextDraft, zoomSpec, documentHandleId, activeStroke,
                        eraserPosition, selectionStartIndex, selectionEndIndex,
                        selectionStartHit, selectionEndHit, textSelection,
                        selectionMenuOffset, activeSelectionHandle, jumpHistory,
                        pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob,
                        zoomAnchorJob, pdfZoomPreview, pageIndex,
                        pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore, verticalListState
                    )
                },
                onRetry = remember(pdfTtsJob, pdfScope, ttsAdapter, pdfExtrasState, cloudTtsControlsAvailable, aiByokSettings, document) {
                    // Same rule as the stop handler: every argument is also a key.
                    // cloudTtsControlsAvailable and aiByokSettings are plain values, so toggling
                    // either one rebuilds the retry handler instead of leaving the old settings in
                    // the closure.
                    pdfTtsCallback(
                        pdfTtsJob, pdfScope, ttsAdapter,
                        pdfExtrasState, cloudTtsControlsAvailable, aiByokSettings, document
                    )
                },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp, bottom = 4.dp)
            )
        }
    }
    // This is composed after the overlay, so in the column it always sits beneath the TTS controls
    // when they are shown. It is centered like the overlay, with 16dp side padding and a slightly
    // larger top gap (6dp vs 8dp above the overlay, 4dp below each).
    DesktopPdfBottomMarkupDock(
        isTextSelectionMode = isTextSelectionMode,
        selectedTool = selectedTool,
        selectedColor = selectedColor,
        strokeWidth = strokeWidth,
        pdfHighlighterColors = pdfHighlighterColors,
        isRichTextMode = isRichTextMode,
        pdfState = pdfState,
        richTextController = richTextController,
        pdfScope = pdfScope,
        activeTextDraft = activeTextDraft,
        zoomSpec = zoomSpec,
        document = document,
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
        pageIndex = pageIndex,
        isPdfSearchActive = isPdfSearchActive,
        pdfSelectionSheetActive = pdfSelectionSheetActive,
        annotations = annotations,
        isHighlighterSnapEnabled = isHighlighterSnapEnabled,
        onPdfHighlighterPaletteChange = onPdfHighlighterPaletteChange,
        externalLinkDialogUrl = externalLinkDialogUrl,
        pdfExtrasState = pdfExtrasState,
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 4.dp)
    )
}
