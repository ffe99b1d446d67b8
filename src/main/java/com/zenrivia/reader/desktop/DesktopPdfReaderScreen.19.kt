package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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

// Content of the bottom chrome: the cloud text-to-speech overlay (only when cloud TTS is
// available and its controls are visible), followed by the markup dock.
@Composable
private fun ColumnScope.PdfReaderBottomChrome(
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
    document: DesktopPdfDocument,
    onCloudTtsEntitlementRequired: () -> Unit,
    stringResolver: SharedStringResolver,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    pdfState: MutableState<PdfUi>,
    displayMode: PdfDisplayMode,
    pdfReaderSettings: MutableState<PdfReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<PdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<PdfInkStroke?>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<PdfTextHit?>,
    selectionEndHit: MutableState<PdfTextHit?>,
    textSelection: MutableState<PdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<PdfSelectionHandleSide?>,
    jumpHistory: MutableState<List<Int>>,
    pdfZoomPreview: MutableState<PdfZoomPreviewState?>,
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
    annotations: List<PdfInkAnnotation>,
    isHighlighterSnapEnabled: MutableState<Boolean>,
    onPdfHighlighterPaletteChange: (Int) -> Unit,
    externalLinkDialogUrl: MutableState<String?>,
) {
    // When cloud TTS is unavailable, nothing about the overlay is composed and
    // readerCloudTtsControlsModel is not called. The handlers below exist only inside this branch,
    // so the cloudTtsControlsAvailable they forward is always true whenever they can be invoked.
    if (cloudTtsControlsAvailable) {
        // Reading pdfExtrasState.value here, during composition, subscribes this composable to
        // that state. The controls model is therefore rebuilt on every cloud TTS change, and the
        // overlay appears or disappears without any other trigger. The same value is read again
        // for ttsState below, so the visibility check and the overlay's state come from one
        // snapshot within a composition.
        val ttsControls = readerCloudTtsControlsModel(pdfExtrasState.value.cloudTts)
        // Availability alone does not show the overlay; the model's isVisible must also be true.
        // If either check fails, only the dock is left in the column.
        if (ttsControls.isVisible) {
            // Skip back and skip forward pass the same state holders and differ only in direction:
            // -1 for back and 1 for forward. Keep the two argument lists in step whenever a
            // parameter is added. The MutableState and AtomicReference arguments are holders, so a
            // handler reads their current values when the button is pressed. Plain values such as
            // pageIndex, displayMode, zoomSpec and documentHandleId are frozen at the last
            // composition, and a recomposition builds new lambdas with fresh ones. The overlay
            // does not own the collapsed flag: isCollapsed reads the caller's holder and
            // onCollapsedChange writes back to it, so the flag outlives the overlay being hidden
            // and shown again.
            SharedReaderTtsOverlayControls(
                settings = aiByokSettings,
                ttsState = pdfExtrasState.value.cloudTts,
                credits = credits,
                showPaidCredits = showPaidCredits,
                isCollapsed = isPdfTtsOverlayCollapsed.value,
                onCollapsedChange = { collapsed -> isPdfTtsOverlayCollapsed.value = collapsed },
                onLoadChunk = { loadPdfCloudTtsChunk(pdfScope, pdfExtrasState, ttsAdapter) },
                onSkipBack = {
                    skipPdfCloudTtsChunk(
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
                        onPaidFeatureError = onPaidFeatureError,
                        direction = -1,
                    )
                },
                onSkipForward = {
                    skipPdfCloudTtsChunk(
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
                        onPaidFeatureError = onPaidFeatureError,
                        direction = 1,
                    )
                },
                onRestore = {
                    restorePdfCloudTtsPosition(
                        pdfExtrasState = pdfExtrasState,
                        document = document,
                        displayMode = displayMode,
                        richTextController = richTextController,
                        pdfScope = pdfScope,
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
                        jumpHistory = jumpHistory,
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
                onResume = {
                    resumePdfCloudTts(
                        pdfScope = pdfScope,
                        pdfTtsJob = pdfTtsJob,
                        ttsAdapter = ttsAdapter,
                        pdfExtrasState = pdfExtrasState,
                        cloudTtsControlsAvailable = cloudTtsControlsAvailable,
                        aiByokSettings = aiByokSettings,
                        document = document,
                    )
                },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp, bottom = 4.dp),
            )
        }
    }
    // The dock is always composed, after the overlay. Inside the column it sits below the overlay
    // when the overlay is present, and takes the top spot otherwise. Alignment.CenterHorizontally
    // comes from the ColumnScope receiver, which is why this function can only be called inside a
    // Column. The dock's 16 dp of horizontal padding differs from the overlay, which has vertical
    // padding only. It receives the same extras state holder as the overlay, so both react to the
    // same changes.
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
        extrasState = pdfExtrasState,
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 4.dp),
    )
}
