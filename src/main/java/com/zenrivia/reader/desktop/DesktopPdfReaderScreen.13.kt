package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderCloudTtsState
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsPlanner
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.withTtsReplacements
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.atomic.AtomicReference

// Cloud text-to-speech toggle and the annotation update, delete, open and select actions of the PDF reader.
private fun togglePdfCloudTts(
    aiByokSettings: ReaderAiByokSettings,
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    onCloudTtsEntitlementRequired: () -> Boolean,
    pageIndex: Int,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    document: DesktopPdfDocument,
    pdfExtrasState: MutableState<ReaderExtrasState>,
    pdfScope: kotlinx.coroutines.CoroutineScope,
    pdfTtsJob: MutableState<kotlinx.coroutines.Job?>,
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
    pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    pageVerticalScrollState: androidx.compose.foundation.ScrollState,
    zoomCommitJob: AtomicReference<kotlinx.coroutines.Job?>,
    zoomAnchorJob: AtomicReference<kotlinx.coroutines.Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pdfZoomSettleSequence: androidx.compose.runtime.MutableIntState,
    pdfNavigationScrollRestoreSequence: androidx.compose.runtime.MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: androidx.compose.foundation.lazy.LazyListState,
    onPaidFeatureError: (String?) -> Unit,
    text: String
) {
    // The trimmed text is used for the blank check, the logged length and chunking. Surrounding
    // whitespace never reaches the planner.
    val normalizedToggleText = text.trim()
    // The sanitized settings feed only the log line. Stop, start and the cache summary all receive
    // the raw aiByokSettings.
    val settings = aiByokSettings.sanitized()
    // The log records only whether a Gemini key is present and a preview of the model name, never
    // the key string.
    logDesktopTts(
        "pdf_toggle textChars=${normalizedToggleText.length} isPlaying=${readPdfExtras(pdfExtrasState).cloudTts.isPlaying} isLoading=${readPdfExtras(pdfExtrasState).cloudTts.isLoading} keyPresent=${settings.geminiKey.isNotBlank()} ttsModel=\"${settings.ttsModel.desktopTtsPreview()}\" available=${ttsAdapter.isAvailable()}"
    )
    // Any active session (playing, loading or paused) makes this call a stop and nothing else,
    // even if the text passed in differs from what is being read. Starting new text needs a second
    // toggle. This check comes before the blank-text check, so stopping still works on a page with
    // no text.
    if (readPdfExtras(pdfExtrasState).cloudTts.isPlaying || readPdfExtras(pdfExtrasState).cloudTts.isLoading || readPdfExtras(pdfExtrasState).cloudTts.isPaused) {
        stopPdfCloudTts(pdfScope, pdfTtsJob, ttsAdapter, pdfExtrasState, cloudTtsControlsAvailable, aiByokSettings, document)
        return
    }
    if (normalizedToggleText.isBlank()) {
        logDesktopTts("pdf_toggle_ignored reason=blank_text")
        // This copies the current cloud TTS state, so play flags and other fields are kept and
        // only the error and cache summary change.
        writePdfExtras(
            pdfExtrasState,
            readPdfExtras(pdfExtrasState).copy(
                cloudTts = readPdfExtras(pdfExtrasState).cloudTts.copy(
                    errorMessage = pdfString(stringResolver, "desktop_no_text_on_page_to_read", "There is no text on this page to read."),
                    cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings)
                )
            )
        )
        return
    }
    if (!ttsAdapter.isAvailable()) {
        logDesktopTts("pdf_toggle_blocked reason=adapter_unavailable")
        onCloudTtsEntitlementRequired()
        // This swaps in a fresh ReaderCloudTtsState instead of copying, so every earlier cloud TTS
        // field except the error and cache summary is reset. The Boolean returned by
        // onCloudTtsEntitlementRequired is not used.
        writePdfExtras(
            pdfExtrasState,
            readPdfExtras(pdfExtrasState).copy(
                cloudTts = ReaderCloudTtsState(
                    false,
                    errorMessage = pdfCloudTtsUnavailableMessage(stringResolver),
                    cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings)
                )
            )
        )
        return
    }
    // The whole page text is planned from offset 0. The label is 1-based, so pageIndex 0 is
    // labelled "Page 1". Replacements are looked up with the document path, so per-document rules
    // apply here.
    val selectionChunks = ReaderTtsPlanner.chunksForText(
        text = normalizedToggleText,
        pageIndex = pageIndex,
        startOffset = 0,
        sourceLabel = pdfString(stringResolver, "pdf_page_short", "Page %1\$d", pageIndex + 1)
    ).withTtsReplacements(ttsReplacementPreferences, document.path)
    // The text was not blank, but planning plus replacements can still yield no chunks, for
    // example when replacements remove everything. The same no-text message is shown.
    if (selectionChunks.isEmpty()) {
        writePdfExtras(
            pdfExtrasState,
            readPdfExtras(pdfExtrasState).copy(
                cloudTts = readPdfExtras(pdfExtrasState).cloudTts.copy(
                    errorMessage = pdfString(stringResolver, "desktop_no_text_on_page_to_read", "There is no text on this page to read."),
                    cacheSummary = currentPdfTtsCacheSummary(ttsAdapter, document, aiByokSettings)
                )
            )
        )
        return
    }
    // Read scope is PAGE because the chunks come from this page's text alone, not from a
    // selection.
    startPdfCloudTts(
        aiByokSettings = aiByokSettings,
        ttsAdapter = ttsAdapter,
        onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
        pdfScope = pdfScope,
        pdfExtrasState = pdfExtrasState,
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
        pageIndex = pageIndex,
        readScope = ReaderTtsReadScope.PAGE,
        chunks = selectionChunks,
        onPaidFeatureError = onPaidFeatureError
    )
}

/**
 * The update goes through dispatchPdf rather than writing pdfState directly, so the shared reducer
 * and the stroke, eraser and text-selection states passed alongside are handled together.
 */
private fun updateAnnotation(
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
    annotation: SharedPdfAnnotation
) {
    // All selection and stroke states are passed through so the dispatcher can reset or adjust
    // them along with the annotation change.
    dispatchPdf(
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
        SharedPdfReaderAction.AnnotationUpdated(annotation)
    )
}

/**
 * Deletion is by id only. The dispatcher decides what to do when no annotation has that id.
 */
private fun deleteAnnotation(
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
    annotationId: String
) {
    dispatchPdf(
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
        SharedPdfReaderAction.AnnotationDeleted(annotationId)
    )
}

/**
 * Jumps to an annotation without keeping it selected. Both the shared annotation selection and the
 * embedded annotation selection are cleared before navigating.
 */
private fun goToAnnotation(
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
    selectedEmbeddedAnnotationId: MutableState<String?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: kotlinx.coroutines.CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    pageVerticalScrollState: androidx.compose.foundation.ScrollState,
    zoomCommitJob: AtomicReference<kotlinx.coroutines.Job?>,
    zoomAnchorJob: AtomicReference<kotlinx.coroutines.Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: androidx.compose.runtime.MutableIntState,
    pdfNavigationScrollRestoreSequence: androidx.compose.runtime.MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: androidx.compose.foundation.lazy.LazyListState,
    annotation: SharedPdfAnnotation
) {
    // Deselection is dispatched before goToPage, so the target page is not shown with a stale
    // selected annotation.
    dispatchPdf(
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
        SharedPdfReaderAction.AnnotationSelected(annotationId = null)
    )
    // The embedded annotation selection is held apart from pdfState, so clearing it needs this
    // separate step.
    setSelectedEmbeddedAnnotationId(selectedEmbeddedAnnotationId, null)
    // rememberBackStack = true records the jump in jumpHistory, so back navigation returns to the
    // page the user came from.
    goToPage(
        targetPage = annotation.pageIndex,
        pdfDocument = document,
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
        rememberBackStack = true
    )
}

/**
 * A null annotation only clears the selection and leaves the page as it is. A non-null one is
 * selected and then navigated to. Unlike goToAnnotation, this never touches the embedded
 * annotation selection.
 */
private fun selectAnnotation(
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
    pdfScope: kotlinx.coroutines.CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    isRichTextMode: MutableState<Boolean>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: androidx.compose.foundation.ScrollState,
    pageVerticalScrollState: androidx.compose.foundation.ScrollState,
    zoomCommitJob: AtomicReference<kotlinx.coroutines.Job?>,
    zoomAnchorJob: AtomicReference<kotlinx.coroutines.Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndex: Int,
    pdfZoomSettleSequence: androidx.compose.runtime.MutableIntState,
    pdfNavigationScrollRestoreSequence: androidx.compose.runtime.MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: androidx.compose.foundation.lazy.LazyListState,
    annotation: SharedPdfAnnotation?
) {
    // annotation?.id turns a null annotation into a deselect action, so one path handles both
    // select and clear.
    dispatchPdf(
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
        SharedPdfReaderAction.AnnotationSelected(annotationId = annotation?.id)
    )
    // Navigation happens only for a real annotation. The selection is dispatched first, so it is
    // already in pdfState when goToPage runs.
    annotation?.let {
        goToPage(
            targetPage = it.pageIndex,
            pdfDocument = document,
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
            rememberBackStack = true
        )
    }
}
