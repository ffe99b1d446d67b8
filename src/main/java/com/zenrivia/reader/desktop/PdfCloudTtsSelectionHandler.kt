/*
 * Adapts a PDF text selection into a call of togglePdfCloudTts, so one object can be registered
 * wherever a selection callback is expected. The constructor captures the page index, document,
 * coroutine scope, TTS job holder and the full set of selection, zoom, scroll and settings state.
 * invoke forwards all of it unchanged and adds only the selected text. State holders are passed by
 * reference, so togglePdfCloudTts reads and writes the same live values the page uses.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Captures what togglePdfCloudTts needs for one page. pageIndex, displayMode, zoomSpec,
 * documentHandleId and cloudTtsControlsAvailable are plain values fixed at construction, so a
 * handler keeps the values it was built with, and changing them needs a new handler. The
 * MutableState, MutableIntState, AtomicReference, scroll and list state fields are shared holders
 * that are read and written through at call time. onCloudTtsEntitlementRequired and
 * onPaidFeatureError are passed through unchanged.
 */
internal class PdfCloudTtsSelectionHandler(
    private val aiByokSettings: ReaderAiByokSettings,
    private val ttsAdapter: DesktopGeminiCloudTtsAdapter,
    private val onCloudTtsEntitlementRequired: () -> Boolean,
    private val pageIndex: Int,
    private val ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    private val document: DesktopPdfDocument,
    private val pdfExtrasState: MutableState<ReaderExtrasState>,
    private val pdfScope: CoroutineScope,
    private val pdfTtsJobState: MutableState<Job?>,
    private val cloudTtsControlsAvailable: Boolean,
    private val stringResolver: SharedStringResolver,
    private val pdfState: MutableState<SharedPdfReaderState>,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfReaderSettings: MutableState<ReaderSettings>,
    private val isRichTextMode: MutableState<Boolean>,
    private val activeTextDraft: MutableState<SharedPdfTextDraft?>,
    private val zoomSpec: PdfZoomSpec,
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
    private val jumpHistory: MutableState<SharedPdfJumpHistory>,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    private val pdfZoomSettleSequence: MutableIntState,
    private val pdfNavigationScrollRestoreSequence: MutableIntState,
    private val pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    private val verticalListState: LazyListState,
    private val onPaidFeatureError: (String?) -> Unit,
) : (DesktopPdfTextSelection) -> Unit {
    // Only selection.text is read and any other data on the selection is not used, so two
    // selections with the same text produce the same call.
    override fun invoke(selection: DesktopPdfTextSelection) {
        // Each argument is passed by name, one to one, except that pdfTtsJobState goes to the
        // parameter named pdfTtsJob. That argument is the holder itself, not its current Job, so
        // the callee can see and replace the running TTS job.
        togglePdfCloudTts(
            aiByokSettings = aiByokSettings,
            ttsAdapter = ttsAdapter,
            onCloudTtsEntitlementRequired = onCloudTtsEntitlementRequired,
            pageIndex = pageIndex,
            ttsReplacementPreferences = ttsReplacementPreferences,
            document = document,
            pdfExtrasState = pdfExtrasState,
            pdfScope = pdfScope,
            pdfTtsJob = pdfTtsJobState,
            cloudTtsControlsAvailable = cloudTtsControlsAvailable,
            stringResolver = stringResolver,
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
            text = selection.text,
        )
    }
}
