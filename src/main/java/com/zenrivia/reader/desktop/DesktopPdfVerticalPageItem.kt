/*
 * Renders one page of the desktop PDF reader's vertical scroll list and wires that page's user
 * actions back into shared reader state. The class is built from plain values, shared
 * `MutableState` holders, jobs, scroll states and callbacks. Its `invoke` maps a list position to
 * a document page and reads a snapshot of several states. It then derives availability flags and
 * zoom-preview geometry and passes all of it to `DesktopVerticalPdfPage`. Every event handler for
 * that page comes from a `remember…` factory fed the same shared holders, so a tap, selection,
 * annotation edit, pan or layout pass writes to state the rest of the reader also reads.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.SearchHighlightMode
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.toFontFamily
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.ui.SharedStringResolver
import com.zenrivia.reader.shared.SummarizationResult
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

/**
 * The constructor takes three kinds of input. Plain values such as `scale`, `zoomSpec`,
 * `annotations` and `verticalRenderWindow` are fixed for this instance. `MutableState`,
 * `MutableIntState`, `AtomicReference<Job?>` and `SnapshotStateMap` holders are shared by
 * reference and are the channel through which the page handlers change reader state. Lambdas such
 * as `onPaidFeatureError` and `onReaderAiEntitlementRequired` report to the caller. The instance
 * stores these and reads them each time `invoke` runs. Swapping a shared holder for a copy would
 * cut a page off from the state the rest of the reader observes.
 */
internal class DesktopPdfVerticalPageItem(
    private val items: List<Int>,
    private val document: DesktopPdfDocument,
    private val scale: Float,
    private val zoomSpec: PdfZoomSpec,
    private val annotations: List<SharedPdfAnnotation>,
    private val activeSearchIndex: Int,
    private val searchHighlightMode: SearchHighlightMode,
    private val activePdfTtsChunk: ReaderTtsChunk?,
    private val searchQuery: String,
    private val isTextSelectionMode: Boolean,
    private val selectedAnnotationId: String?,
    private val selectedTool: PdfInkTool,
    private val selectedColor: Int,
    private val pdfHighlighterColors: List<Int>,
    private val strokeWidth: Float,
    private val richTextController: SharedPdfRichTextController,
    private val aiByokSettings: ReaderAiByokSettings,
    private val cloudTtsControlsAvailable: Boolean,
    private val featurePolicy: SharedFeaturePolicy,
    private val pdfThemeStyle: DesktopPdfThemeStyle,
    private val verticalRenderWindow: IntRange,
    private val displayMode: PdfDisplayMode,
    private val pdfReaderSettings: MutableState<ReaderSettings>,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val isRichTextMode: MutableState<Boolean>,
    private val activeTextDraft: MutableState<SharedPdfTextDraft?>,
    private val documentHandleId: Long,
    private val activeStroke: MutableState<List<PdfPagePoint>>,
    private val eraserPosition: MutableState<Offset?>,
    private val selectionStartIndex: MutableState<Int?>,
    private val selectionEndIndex: MutableState<Int?>,
    private val selectionStartHit: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHit: MutableState<DesktopPdfCharHit?>,
    private val textSelection: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffset: MutableState<Offset?>,
    private val activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    private val pdfScope: CoroutineScope,
    private val jumpHistory: MutableState<SharedPdfJumpHistory>,
    private val pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val pdfZoomSettleSequence: MutableIntState,
    private val pageIndex: Int,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfNavigationScrollRestoreSequence: MutableIntState,
    private val pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    private val verticalListState: LazyListState,
    private val clipboardManager: ClipboardManager,
    private val pdfHighlighterPalette: SharedPdfHighlighterPalette,
    private val onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    private val onReaderAiEntitlementRequired: (ReaderAiFeature, String?) -> Boolean,
    private val pdfAiResultRequestId: MutableState<Long>,
    private val dismissedPdfAiResultRequestId: MutableState<Long?>,
    private val pdfExtrasState: MutableState<ReaderExtrasState>,
    private val aiAdapter: AiAdapter,
    private val pdfHubSummaryResult: MutableState<SummarizationResult?>,
    private val summaryCacheStore: DesktopSummaryCacheStore,
    private val onPaidFeatureError: (String?) -> Unit,
    private val ttsAdapter: DesktopGeminiCloudTtsAdapter,
    private val pdfTtsJob: MutableState<Job?>,
    private val stringResolver: SharedStringResolver,
    private val onCloudTtsEntitlementRequired: () -> Boolean,
    private val ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    private val selectedEmbeddedAnnotationId: MutableState<String?>,
    private val externalLinkDialogUrl: MutableState<String?>,
    private val textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    private val verticalPageRootOffsets: SnapshotStateMap<Int, Offset>,
    private val searchResults: MutableState<List<SharedPdfSearchResult>>,
    private val isHighlighterSnapEnabled: MutableState<Boolean>,
    private val pdfZoomViewportRootOffset: MutableState<Offset>
) {
    // Declared as an `operator fun invoke`, so an instance can be called like a function with the
    // lazy item scope and the item's position. All per-item work happens here, so everything below
    // runs again each time the item composes.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` is the position inside the lazy list, not a page number, and `items` turns it
        // into the document page index. For example, with `items = [0, 2, 5]` and `index = 1`,
        // this page renders document page 2. An `index` past the end of `items` makes `List.get`
        // throw `IndexOutOfBoundsException`. That page index drives the rendered page and the
        // render-window check. The handlers built further down instead receive the constructor's
        // separate `pageIndex`.
        val verticalPageIndex = items[index]
        // Only a zoom preview made in vertical scroll mode applies to these pages
        val zoomPreview = readPdfZoomPreview(pdfZoomPreview)
            ?.takeIf { it.displayMode == PdfDisplayMode.VERTICAL_SCROLL }
        // Rather than passing the holders, this line and the next four turn shared state into
        // plain values through the `read…` helpers. `DesktopVerticalPdfPage` therefore receives
        // immutable values for search results, the embedded annotation selection, highlighter
        // snap, the active text draft and rich-text mode. The holders themselves still go to the
        // handler factories, which need them to write changes back.
        val searchResultsSnapshot = readSearchResults(searchResults)
        // The embedded annotation selection is read here for display only. The same holder is
        // passed unread to `rememberPdfEmbeddedAnnotationTapHandler`, which is given it so a tap
        // can be routed through that state.
        val selectedEmbeddedAnnotationIdSnapshot = readSelectedEmbeddedAnnotationId(selectedEmbeddedAnnotationId)
        // Highlighter snap is passed to the page as a boolean value. No handler factory below
        // receives the `isHighlighterSnapEnabled` holder.
        val isHighlighterSnapEnabledSnapshot = readIsHighlighterSnapEnabled(isHighlighterSnapEnabled)
        // The draft snapshot may be null, and the page receives it as `activePdfTextDraft`. The
        // holder itself goes to the start, complete, change and bounds handlers and to several tap
        // handlers. All of those share the one `activeTextDraft` instance.
        val activeTextDraftSnapshot = readActiveTextDraft(activeTextDraft)
        // Rich-text mode is read once here for rendering. The tap, TTS, annotation and link
        // handlers receive the `isRichTextMode` holder instead of this snapshot.
        val isRichTextModeSnapshot = readIsRichTextMode(isRichTextMode)
        // The two AI availability flags below are derived from the result of `sanitized()`. The
        // define and TTS handler factories further down receive the unsanitized `aiByokSettings`,
        // so any check they make is their own.
        val sanitizedAiSettings = aiByokSettings.sanitized()
        // This flag is passed to the page as `aiFeaturesAvailable` and taken straight from the
        // sanitized settings with no other condition.
        val aiFeaturesAvailable = sanitizedAiSettings.areReaderAiFeaturesAvailable
        // Both conditions must hold for cloud TTS controls to show. For example, if the caller
        // passes `cloudTtsControlsAvailable = true` but the sanitized settings report cloud TTS
        // unavailable, the page gets `false`. `rememberPdfSelectionTtsHandler` receives the raw
        // `cloudTtsControlsAvailable` rather than this combined value.
        val cloudTtsUiAvailable = cloudTtsControlsAvailable && sanitizedAiSettings.isCloudTtsAvailable()
        // External lookup availability comes only from `featurePolicy`. The same policy object is
        // also passed to the web-search and link handlers.
        val externalLookupAvailable = featurePolicy.externalLookup
        // `IntRange` membership includes both ends. With a window of `3..7`, pages 3 and 7 are
        // inside and page 8 is outside. Only the resulting boolean reaches the page, and the
        // window itself is not passed on.
        val isInVerticalRenderWindow = verticalPageIndex in verticalRenderWindow
        // Looks up the root-space offset of the page the zoom preview belongs to, which may differ
        // from the page rendered here. The result is null when there is no vertical-mode preview
        // or the map has no entry for that page. The same `verticalPageRootOffsets` map is handed
        // to `rememberPdfPageLayoutHandler` further down.
        val zoomPreviewPageOffsetRoot = zoomPreview?.pageIndex?.let { verticalPageRootOffsets[it] }
        // Computed only when a vertical-mode zoom preview exists and null otherwise. The bounds
        // depend on the preview and on the horizontal scroll state's current `value` and
        // `maxValue`, read at this composition.
        val zoomPreviewScrollBounds = zoomPreview?.let {
            // Takes the preview plus the horizontal scroll position and its maximum. The vertical
            // scroll state and the lazy list state play no part in these bounds.
            desktopPdfZoomScrollBoundsWithCommitTargets(
                it,
                pageHorizontalScrollState.value,
                pageHorizontalScrollState.maxValue
            )
        }
        // Reads the zoom viewport's root offset as a plain `Offset` for the page. The holder is
        // not passed to any handler in this file.
        val zoomViewportRootOffset = readPdfZoomViewportRootOffset(pdfZoomViewportRootOffset)
        // Only the page-number overlay flag is taken from the settings snapshot here. The settings
        // are read a second time inside the call below to get the text box font family.
        val pageNumberOverlayVisible = readPdfReaderSettings(pdfReaderSettings).pdfPageNumberOverlayVisible

        // Hands every value and handler to the page composable. All `remember…` factories and
        // `UpdateActiveTextDraftBounds` are called unconditionally, in the same argument order, on
        // every invocation. Most factories get the same group of selection holders (start and end
        // indices, start and end hits, `textSelection`, `selectionMenuOffset`,
        // `activeSelectionHandle`) together with `activeStroke` and `eraserPosition`. That gives
        // them all access to the same selection and ink state. The navigation-related factories
        // (tap, TTS, embedded annotation, annotation select, link) also get `jumpHistory`, both
        // scroll states, the two zoom job references, the zoom preview, the settle and restore
        // sequences, the pending restore and `verticalListState`. `onPan` receives only
        // `pdfScope`, the horizontal scroll state and the vertical list state. `onPageLayout`
        // receives the offset map, `scale`, the filtered zoom preview, the horizontal scroll
        // state, the list state and `pdfZoomSettleSequence`.
        DesktopVerticalPdfPage(
            document = document,
            pageIndex = verticalPageIndex,
            scale = scale,
            zoomSpec = zoomSpec,
            annotations = annotations,
            searchResults = searchResultsSnapshot,
            activeSearchIndex = activeSearchIndex,
            searchHighlightMode = searchHighlightMode,
            activePdfTtsChunk = activePdfTtsChunk,
            searchQuery = searchQuery,
            isTextSelectionMode = isTextSelectionMode,
            selectedAnnotationId = selectedAnnotationId,
            selectedEmbeddedAnnotationId = selectedEmbeddedAnnotationIdSnapshot,
            selectedTool = selectedTool,
            selectedColor = selectedColor,
            pdfHighlighterColors = pdfHighlighterColors,
            currentStrokeWidth = strokeWidth,
            isHighlighterSnapEnabled = isHighlighterSnapEnabledSnapshot,
            activePdfTextDraft = activeTextDraftSnapshot,
            richTextController = richTextController,
            isRichTextMode = isRichTextModeSnapshot,
            aiFeaturesAvailable = aiFeaturesAvailable,
            cloudTtsControlsAvailable = cloudTtsUiAvailable,
            externalLookupAvailable = externalLookupAvailable,
            pdfThemeStyle = pdfThemeStyle,
            isInVerticalRenderWindow = isInVerticalRenderWindow,
            zoomPreview = zoomPreview,
            zoomPreviewPageOffsetRoot = zoomPreviewPageOffsetRoot,
            zoomPreviewScrollBounds = zoomPreviewScrollBounds,
            pdfZoomViewportRootOffset = zoomViewportRootOffset,
            pdfPageNumberOverlayVisible = pageNumberOverlayVisible,
            textBoxFontFamily = readPdfReaderSettings(pdfReaderSettings).customFont.toFontFamily(),
            onTap = rememberPdfPageTapHandler(
                isRichTextMode,
                document,
                displayMode,
                richTextController,
                pdfScope,
                pdfReaderSettings,
                pdfState,
                activeTextDraft,
                zoomSpec,
                documentHandleId,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle,
                jumpHistory,
                pageHorizontalScrollState,
                pageVerticalScrollState,
                zoomCommitJob,
                zoomAnchorJob,
                pdfZoomPreview,
                pageIndex,
                pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore,
                verticalListState
            ),
            onSelectionToolbarCopy = rememberPdfClipboardCopyHandler(clipboardManager),
            onSelectionToolbarHighlight = rememberPdfHighlightSelectionHandler(
                document,
                zoomSpec,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle
            ),
            onSelectionToolbarWebSearch = rememberPdfSearchLookupHandler(featurePolicy),
            onPdfHighlighterPaletteChange = rememberPdfHighlighterPaletteUpdater(
                pdfHighlighterPalette,
                onPdfHighlighterPaletteChange,
                selectedTool,
                selectedColor,
                zoomSpec,
                document,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle
            ),
            onSelectionToolbarDefine = rememberPdfDefineSelectionHandler(
                aiByokSettings,
                onReaderAiEntitlementRequired,
                pdfScope,
                pdfAiResultRequestId,
                dismissedPdfAiResultRequestId,
                pdfExtrasState,
                aiAdapter,
                onPaidFeatureError,
                document,
                pageIndex,
                pdfHubSummaryResult,
                summaryCacheStore
            ),
            onSelectionToolbarTtsSpeak = rememberPdfSelectionTtsHandler(
                aiByokSettings,
                ttsAdapter,
                onCloudTtsEntitlementRequired,
                pageIndex,
                ttsReplacementPreferences,
                document,
                pdfExtrasState,
                pdfScope,
                pdfTtsJob,
                cloudTtsControlsAvailable,
                stringResolver,
                pdfState,
                displayMode,
                richTextController,
                pdfReaderSettings,
                isRichTextMode,
                activeTextDraft,
                zoomSpec,
                documentHandleId,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle,
                jumpHistory,
                pageHorizontalScrollState,
                pageVerticalScrollState,
                zoomCommitJob,
                zoomAnchorJob,
                pdfZoomPreview,
                pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore,
                verticalListState,
                onPaidFeatureError
            ),
            onEmbeddedAnnotationTap = rememberPdfEmbeddedAnnotationTapHandler(
                selectedEmbeddedAnnotationId,
                document,
                displayMode,
                richTextController,
                pdfScope,
                pdfReaderSettings,
                pdfState,
                isRichTextMode,
                activeTextDraft,
                zoomSpec,
                documentHandleId,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle,
                jumpHistory,
                pageHorizontalScrollState,
                pageVerticalScrollState,
                zoomCommitJob,
                zoomAnchorJob,
                pdfZoomPreview,
                pageIndex,
                pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore,
                verticalListState
            ),
            onAnnotationTap = rememberPdfSelectAnnotationHandler(
                zoomSpec,
                document,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle,
                displayMode,
                richTextController,
                pdfScope,
                pdfReaderSettings,
                isRichTextMode,
                activeTextDraft,
                jumpHistory,
                pageHorizontalScrollState,
                pageVerticalScrollState,
                zoomCommitJob,
                zoomAnchorJob,
                pdfZoomPreview,
                pageIndex,
                pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore,
                verticalListState
            ),
            onPdfLinkTap = rememberPdfLinkTapHandler(
                pageIndex,
                document,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle,
                displayMode,
                richTextController,
                pdfScope,
                pdfReaderSettings,
                pdfState,
                isRichTextMode,
                activeTextDraft,
                zoomSpec,
                documentHandleId,
                jumpHistory,
                pageHorizontalScrollState,
                pageVerticalScrollState,
                zoomCommitJob,
                zoomAnchorJob,
                pdfZoomPreview,
                pdfZoomSettleSequence,
                pdfNavigationScrollRestoreSequence,
                pendingPdfNavigationScrollRestore,
                verticalListState,
                featurePolicy,
                externalLinkDialogUrl
            ),
            onAnnotationAdded = rememberPdfAnnotationAddedHandler(
                zoomSpec,
                document,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle
            ),
            onAnnotationsChanged = rememberPdfAnnotationsChangedHandler(
                zoomSpec,
                document,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle
            ),
            onAnnotationUpdated = rememberPdfAnnotationUpdatedHandler(
                zoomSpec,
                document,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle
            ),
            onPreviewAnnotationTap = rememberPdfPreviewAnnotationTapHandler(
                pdfScope,
                isRichTextMode,
                richTextController,
                activeTextDraft,
                zoomSpec,
                document,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle,
                textStyleConfig
            ),
            onStartTextDraft = rememberPdfStartTextDraftHandler(
                activeTextDraft,
                zoomSpec,
                document,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle,
                textStyleConfig
            ),
            onCompleteActiveTextEdit = rememberPdfCompleteTextEditHandler(
                activeTextDraft,
                textStyleConfig,
                zoomSpec,
                document,
                documentHandleId,
                pdfState,
                activeStroke,
                eraserPosition,
                selectionStartIndex,
                selectionEndIndex,
                selectionStartHit,
                selectionEndHit,
                textSelection,
                selectionMenuOffset,
                activeSelectionHandle
            ),
            onActiveTextDraftChange = rememberPdfActiveTextDraftChangeHandler(activeTextDraft),
            onActiveTextDraftBoundsChange = UpdateActiveTextDraftBounds(activeTextDraft),
            onPan = rememberPdfDragScrollHandler(
                pdfScope,
                pageHorizontalScrollState,
                verticalListState
            ),
            onPageLayout = rememberPdfPageLayoutHandler(
                verticalPageRootOffsets,
                scale,
                zoomPreview,
                pageHorizontalScrollState,
                verticalListState,
                pdfZoomSettleSequence
            )
        )
    }
}
