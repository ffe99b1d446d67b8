/*
 * Builds, for one page of the vertical PDF list, the callbacks that page uses for presses,
 * copying, highlighting, lookups, definitions, speech, links, annotations, text boxes, dragging
 * and layout, each kept across recompositions by remember. Every builder forwards the screen's
 * shared holders into a screen-level function or handler class, so a page's callback writes to the
 * same state the rest of the reader reads. Those holders are the reader state, the selection
 * fields, the scroll and list states, the zoom jobs and the sequence counters. Holders arrive as
 * MutableState, MutableIntState, ScrollState, LazyListState, SnapshotStateMap or AtomicReference,
 * so a callback built earlier still sees later writes. Plain values are captured once, which is
 * why the ones that change a callback's behaviour are its remember keys. Because each builder is
 * composable and uses remember, it must be called from composition, in the same order on every
 * pass, as Compose requires.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ClipboardManager
import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SummarizationResult
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

// The callbacks DesktopPdfVerticalPageItem hands to DesktopVerticalPdfPage. Each captures the
// shared reader holders and runs the screen's function for its job.

/** A press with an ink tool makes its page the current one, without scrolling the list. */
@Composable
internal fun rememberPdfPageTapHandler(
    isRichTextMode: MutableState<Boolean>,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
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
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
): (Int) -> Unit = remember(document, displayMode, zoomSpec, pageIndex) {
    { target ->
        if (target != pdfState.value.pageIndex) {
            // pdfState is read through .value at call time, so the check uses the latest current
            // page, not the one seen when the lambda was built. Example: with page 4 current, a
            // press whose target is 4 does nothing, and a target of 6 runs goToPage with
            // scrollVertical = false, which leaves the list where it is. pageIndex is this item's
            // own index and target is the page asked for. Both are passed along with every shared
            // holder, in goToPage's own parameter order.
            goToPage(
                document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState, isRichTextMode,
                activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
                selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
                activeSelectionHandle, jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob,
                zoomAnchorJob, pdfZoomPreview, pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore, verticalListState, target = target, scrollVertical = false,
            )
        }
    }
}

/**
 * Wraps copySelection for the given clipboard. The lambda is rebuilt only when a different
 * ClipboardManager instance arrives, so a page keeps one stable callback across recompositions and
 * the selection is handed straight through at call time.
 */
@Composable
internal fun rememberPdfClipboardCopyHandler(clipboardManager: ClipboardManager): (DesktopPdfTextSelection) -> Unit =
    remember(clipboardManager) { { selection -> copySelection(clipboardManager, selection) } }

/** Highlights a selection in the picked colour. */
@Composable
internal fun rememberPdfHighlightSelectionHandler(
    document: DesktopPdfDocument,
    zoomSpec: PdfZoomSpec,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
): HighlightSelectionHandler = remember(document, zoomSpec) {
    // Keyed on document and zoomSpec only, the two plain values captured here. The stroke, eraser
    // and selection fields go in as holders, so the handler sees whatever they hold when it runs,
    // not what they held when it was built. Arguments are positional and must keep the
    // constructor's order.
    HighlightSelectionHandler(
        document, zoomSpec, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
    )
}

/** Looks the selected text up on the web. */
@Composable
internal fun rememberPdfSearchLookupHandler(featurePolicy: SharedFeaturePolicy): SearchLookupHandler =
    remember(featurePolicy) { SearchLookupHandler(featurePolicy) }

/**
 * Rebuilds the updater whenever the palette, its change callback, the tool, the colour, the zoom
 * or the document changes, because all of these are plain values captured at build time. Example:
 * picking a new colour gives a new selectedColor, so the next call goes to a fresh updater
 * carrying that colour. documentHandleId is not a key, so it comes from the composition that built
 * the current updater. A change callback created anew on each recomposition would rebuild the
 * updater on every pass.
 */
@Composable
internal fun rememberPdfHighlighterPaletteUpdater(
    pdfHighlighterPalette: SharedPdfHighlighterPalette,
    onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    selectedTool: PdfInkTool,
    selectedColor: Int,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
): PdfHighlighterPaletteUpdater = remember(pdfHighlighterPalette, onPdfHighlighterPaletteChange, selectedTool, selectedColor, zoomSpec, document) {
    // The plain values come first and the holders after them, in the constructor's order. Since
    // the holders are MutableState, any write the updater makes to them is seen by every other
    // reader of the page's selection state.
    PdfHighlighterPaletteUpdater(
        pdfHighlighterPalette, onPdfHighlighterPaletteChange, selectedTool, selectedColor, zoomSpec, document,
        documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex,
        selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
    )
}

/** Asks the AI for a definition of the selected text. */
@Composable
internal fun rememberPdfDefineSelectionHandler(
    aiByokSettings: ReaderAiByokSettings,
    onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    pdfScope: CoroutineScope,
    pdfAiResultRequestId: MutableState<Long>,
    dismissedPdfAiResultRequestId: MutableState<Long?>,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    aiAdapter: AiAdapter,
    onPaidFeatureError: (String?) -> Unit,
    document: DesktopPdfDocument,
    pageIndex: Int,
    pdfHubSummaryResult: MutableState<SummarizationResult?>,
    summaryCacheStore: DesktopSummaryCacheStore,
): DefineSelectionHandler = remember(aiByokSettings, onReaderAiEntitlementRequired, aiAdapter, onPaidFeatureError, document, pageIndex) {
    // The keys include both callbacks and the adapter, so passing a new lambda instance for
    // onReaderAiEntitlementRequired or onPaidFeatureError builds a new handler. pdfScope,
    // pdfHubSummaryResult and summaryCacheStore are not keys and stay as first captured. The
    // request id holders are shared with the screen, so the handler and whatever shows the result
    // read the same current and dismissed ids.
    DefineSelectionHandler(
        aiByokSettings, onReaderAiEntitlementRequired, pdfScope, pdfAiResultRequestId, dismissedPdfAiResultRequestId,
        pdfExtrasState, aiAdapter, onPaidFeatureError, document, pageIndex, pdfHubSummaryResult, summaryCacheStore,
    )
}

/** Reads the selected text aloud through cloud speech. */
@Composable
internal fun rememberPdfSelectionTtsHandler(
    aiByokSettings: ReaderAiByokSettings,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    onCloudTtsEntitlementRequired: () -> Boolean,
    pageIndex: Int,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    document: DesktopPdfDocument,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    pdfScope: CoroutineScope,
    pdfTtsJob: MutableState<Job?>,
    cloudTtsControlsAvailable: Boolean,
    stringResolver: SharedStringResolver,
    pdfState: MutableState<SharedPdfReaderState>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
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
    onPaidFeatureError: (String?) -> Unit,
): PdfCloudTtsSelectionHandler = remember(aiByokSettings, ttsAdapter, pageIndex, document, cloudTtsControlsAvailable, displayMode, zoomSpec) {
    // The speech handler gets the same navigation holders as goToPage, plus the speech job holder,
    // the string resolver and the error callback. It is rebuilt when any of these change: the
    // settings, the speech adapter, the page, the document, the availability flag, the display
    // mode or the zoom. So switching cloudTtsControlsAvailable yields a handler built with the new
    // flag. onCloudTtsEntitlementRequired, onPaidFeatureError, ttsReplacementPreferences and
    // stringResolver are not keys, so the versions captured at build time are used. pdfTtsJob is a
    // holder, so a job stored in it is visible to the rest of the screen.
    PdfCloudTtsSelectionHandler(
        aiByokSettings, ttsAdapter, onCloudTtsEntitlementRequired, pageIndex, ttsReplacementPreferences, document,
        pdfExtrasState, pdfScope, pdfTtsJob, cloudTtsControlsAvailable, stringResolver, pdfState, displayMode,
        richTextController, pdfReaderSettings, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId,
        activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle, jumpHistory, pageHorizontalScrollState,
        pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pdfZoomSettleSequence,
        pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState, onPaidFeatureError,
    )
}

/** Selects an annotation stored in the PDF and goes to its page. */
@Composable
internal fun rememberPdfEmbeddedAnnotationTapHandler(
    selectedEmbeddedAnnotationId: MutableState<String?>,
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    activeStroke: MutableState<List<PdfPagePoint>>,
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
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
): SelectEmbeddedAnnotationAction = remember(document, displayMode, zoomSpec, pageIndex) {
    // Uses the same keys as the press handler because it takes the same navigation inputs.
    // selectedEmbeddedAnnotationId goes in as a holder, so the action and the page share one value
    // rather than a copy. The remaining arguments follow goToPage's order after the first one.
    SelectEmbeddedAnnotationAction(
        selectedEmbeddedAnnotationId, document, displayMode, richTextController, pdfScope, pdfReaderSettings, pdfState,
        isRichTextMode, activeTextDraft, zoomSpec, documentHandleId, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
        jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview,
        pageIndex, pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore,
        verticalListState,
    )
}

/** Selects one of the reader's annotations (a tap on a highlight opens its sheet); null deselects. */
@Composable
internal fun rememberPdfSelectAnnotationHandler(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
): PdfReaderScreenSelectAnnotation = remember(document, displayMode, zoomSpec, pageIndex) {
    // The dispatch inputs come first: zoom, document, handle id, reader state and the stroke and
    // selection fields. The navigation inputs follow, matching the constructor rather than this
    // function's parameter list. The handler is rebuilt on a document, display mode, zoom or page
    // change. documentHandleId, pdfScope and richTextController are captured at build time.
    PdfReaderScreenSelectAnnotation(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
        displayMode, richTextController, pdfScope, pdfReaderSettings, isRichTextMode, activeTextDraft, jumpHistory,
        pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview, pageIndex,
        pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore, verticalListState,
    )
}

/** Follows a link on the page: an internal one jumps, an external one asks before opening. */
@Composable
internal fun rememberPdfLinkTapHandler(
    pageIndex: Int,
    document: DesktopPdfDocument,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    pdfState: MutableState<SharedPdfReaderState>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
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
    featurePolicy: SharedFeaturePolicy,
    externalLinkDialogUrl: MutableState<String?>,
): (DesktopPdfLinkTarget) -> Unit = remember(pageIndex, document, displayMode, zoomSpec, featurePolicy) {
    { target ->
        activatePdfLink(
            pageIndex, document, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit,
            selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, displayMode, richTextController,
            pdfScope, pdfReaderSettings, pdfState, isRichTextMode, activeTextDraft, zoomSpec, documentHandleId,
            jumpHistory, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreview,
            pdfZoomSettleSequence, pdfNavigationScrollRestoreSequence, pendingPdfNavigationScrollRestore,
            verticalListState, featurePolicy, externalLinkDialogUrl, target,
        )
    }
}

/** Adds a finished ink stroke to the book. */
@Composable
internal fun rememberPdfAnnotationAddedHandler(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
): (SharedPdfAnnotation) -> Unit = remember(zoomSpec, document) {
    { annotation ->
        dispatchPdf(
            zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
            selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
            activeSelectionHandle, SharedPdfReaderAction.AnnotationAdded(annotation),
        )
    }
}

/** Replaces the book's annotations, as the eraser does. */
@Composable
internal fun rememberPdfAnnotationsChangedHandler(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
): AnnotationsChangedHandler = remember(zoomSpec, document) {
    // Passes the same thirteen dispatch inputs, in the same order, that the added-annotation
    // handler gives dispatchPdf. It is keyed on zoomSpec and document, so documentHandleId and the
    // holder objects are the ones present when it was built.
    AnnotationsChangedHandler(
        zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
        selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle,
    )
}

/** Stores a changed annotation: a text box moved, resized or retyped. */
@Composable
internal fun rememberPdfAnnotationUpdatedHandler(
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
): (SharedPdfAnnotation) -> Unit = remember(zoomSpec, document) {
    { annotation ->
        updateAnnotation(
            zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex,
            selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
            activeSelectionHandle, annotation,
        )
    }
}

/** A tap on a text box selects it for editing. */
@Composable
internal fun rememberPdfPreviewAnnotationTapHandler(
    pdfScope: CoroutineScope,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
): SelectTextAnnotationRef = remember(zoomSpec, document) {
    // Takes the coroutine scope, the rich-text flag and the controller first, then the active
    // draft and the dispatch inputs, and ends with textStyleConfig. The draft, flag and style are
    // holders, so any write to them through this handler is seen by the page's other readers,
    // including the complete-edit handler. pdfScope and richTextController are not keys and stay
    // as captured.
    SelectTextAnnotationRef(
        pdfScope, isRichTextMode, richTextController, activeTextDraft, zoomSpec, document, documentHandleId, pdfState,
        activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit,
        textSelection, selectionMenuOffset, activeSelectionHandle, textStyleConfig,
    )
}

/** Starts a new text box at the pressed point. */
@Composable
internal fun rememberPdfStartTextDraftHandler(
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
): StartActiveTextDraftRef = remember(zoomSpec, document) {
    // Keyed on zoomSpec and document like the other annotation handlers. The draft holder comes
    // first and textStyleConfig last, matching this constructor. Both holders are the same objects
    // given to the complete-edit handler, so both handlers read one shared activeTextDraft.
    StartActiveTextDraftRef(
        activeTextDraft, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle, textStyleConfig,
    )
}

/** Commits the typed text of the active text box (an empty box stays open). */
@Composable
internal fun rememberPdfCompleteTextEditHandler(
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    zoomSpec: PdfZoomSpec,
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
): UpdateActiveTextDraftRef = remember(zoomSpec, document) {
    // Here textStyleConfig comes second, right after the draft, unlike the start handler where it
    // is last. Argument order follows each constructor, so keep it when adding parameters. Rebuilt
    // only on a zoom or document change.
    UpdateActiveTextDraftRef(
        activeTextDraft, textStyleConfig, zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition,
        selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset,
        activeSelectionHandle,
    )
}

/** Puts the page's text box back into the shared draft; null drops it. */
@Composable
internal fun rememberPdfActiveTextDraftChangeHandler(activeTextDraft: MutableState<SharedPdfTextDraft?>): (SharedPdfTextDraft?) -> Unit =
    remember(activeTextDraft) { { draft -> activeTextDraft.value = draft } }

/** Dragging with no tool pans: the list scrolls against the drag. */
@Composable
internal fun rememberPdfDragScrollHandler(
    pdfScope: CoroutineScope,
    pageHorizontalScrollState: ScrollState,
    verticalListState: LazyListState,
): (Offset) -> Unit = remember(pdfScope, pageHorizontalScrollState, verticalListState) {
    // PdfDragScrollCallback is returned directly as the (Offset) -> Unit callback, so it must be
    // callable with one Offset. It is rebuilt only when the scope or either scroll state passed
    // here changes. The page's vertical ScrollState is not passed, so the drag reaches only the
    // horizontal scroll and the list state.
    PdfDragScrollCallback(pdfScope, pageHorizontalScrollState, verticalListState)
}

/** Records where each page is laid out, which anchors zoom in vertical scroll. */
@Composable
internal fun rememberPdfPageLayoutHandler(
    verticalPageRootOffsets: SnapshotStateMap<Int, Offset>,
    scale: Float,
    zoomPreview: DesktopPdfZoomPreview?,
    pageHorizontalScrollState: ScrollState,
    verticalListState: LazyListState,
    pdfZoomSettleSequence: MutableIntState,
): (Int, Offset) -> Unit = remember(verticalPageRootOffsets, scale, zoomPreview) {
    // PdfSettleLogCallback is returned as the (Int, Offset) -> Unit layout callback, taking a page
    // index and an offset. scale and zoomPreview are plain values and keys, so every scale step or
    // preview change builds a new callback holding the new values. verticalPageRootOffsets is a
    // snapshot map shared with the screen and the settle counter is a holder, so both stay live
    // across rebuilds. pageHorizontalScrollState and verticalListState are not keys and remain the
    // instances captured at build time.
    PdfSettleLogCallback(verticalPageRootOffsets, scale, zoomPreview, pageHorizontalScrollState, verticalListState, pdfZoomSettleSequence)
}
