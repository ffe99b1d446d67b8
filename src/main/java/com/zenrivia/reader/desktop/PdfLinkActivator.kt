/*
 * Bundles everything needed to follow a link on one PDF page into a single (DesktopPdfLinkTarget)
 * -> Unit callback. Among other values, an instance captures the page index, the document, the
 * display mode, the rich-text controller, the coroutine scope, the scroll and list states, the
 * zoom job references, the sequence counters, the jump history, the feature policy and the holder
 * for the external-link dialog URL. Each call forwards all of them, with the chosen target, to
 * activatePdfLink. Nothing is read or changed here. The state holders, AtomicReference job slots
 * and int states are passed as shared objects, so whatever activatePdfLink does to them is visible
 * to every other holder of the same objects.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * pageIndex is fixed at construction, so every call from one instance reports the same page; a
 * link on another page needs an activator built with that page's index.
 */
private class PdfLinkActivator(
    private val pageIndex: Int,
    private val document: DesktopPdfDocument,
    private val activeStrokeDelegate: MutableState<List<PdfPagePoint>>,
    private val eraserPositionDelegate: MutableState<Offset?>,
    private val selectionStartIndexDelegate: MutableState<Int?>,
    private val selectionEndIndexDelegate: MutableState<Int?>,
    private val selectionStartHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val selectionEndHitDelegate: MutableState<DesktopPdfCharHit?>,
    private val textSelectionDelegate: MutableState<DesktopPdfTextSelection?>,
    private val selectionMenuOffsetDelegate: MutableState<Offset?>,
    private val activeSelectionHandleDelegate: MutableState<DesktopPdfSelectionHandle?>,
    private val displayMode: PdfDisplayMode,
    private val richTextController: SharedPdfRichTextController,
    private val pdfScope: CoroutineScope,
    private val pdfReaderSettingsDelegate: MutableState<ReaderSettings>,
    private val pdfStateDelegate: MutableState<SharedPdfReaderState>,
    private val isRichTextModeDelegate: MutableState<Boolean>,
    private val activeTextDraftDelegate: MutableState<SharedPdfTextDraft?>,
    private val zoomSpec: PdfZoomSpec,
    private val documentHandleId: Long,
    private val jumpHistoryDelegate: MutableState<SharedPdfJumpHistory>,
    private val pageHorizontalScrollState: ScrollState,
    private val pageVerticalScrollState: ScrollState,
    private val zoomCommitJob: AtomicReference<Job?>,
    private val zoomAnchorJob: AtomicReference<Job?>,
    private val pdfZoomPreviewDelegate: MutableState<DesktopPdfZoomPreview?>,
    private val pdfZoomSettleSequenceDelegate: MutableIntState,
    private val pdfNavigationScrollRestoreSequenceDelegate: MutableIntState,
    private val pendingPdfNavigationScrollRestoreDelegate: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    private val verticalListState: LazyListState,
    private val featurePolicy: SharedFeaturePolicy,
    private val externalLinkDialogUrlDelegate: MutableState<String?>,
) : (DesktopPdfLinkTarget) -> Unit {
    override fun invoke(target: DesktopPdfLinkTarget) {
        // This is a positional call with 33 arguments, and several neighbours share a type: the
        // horizontal and vertical ScrollState, zoomCommitJob and zoomAnchorJob, and the two
        // MutableIntState sequence counters. Swapping any of these would still compile, so match
        // activatePdfLink's parameter order exactly and keep target last.
        activatePdfLink(pageIndex, document, activeStrokeDelegate, eraserPositionDelegate, selectionStartIndexDelegate, selectionEndIndexDelegate, selectionStartHitDelegate, selectionEndHitDelegate, textSelectionDelegate, selectionMenuOffsetDelegate, activeSelectionHandleDelegate, displayMode, richTextController, pdfScope, pdfReaderSettingsDelegate, pdfStateDelegate, isRichTextModeDelegate, activeTextDraftDelegate, zoomSpec, documentHandleId, jumpHistoryDelegate, pageHorizontalScrollState, pageVerticalScrollState, zoomCommitJob, zoomAnchorJob, pdfZoomPreviewDelegate, pdfZoomSettleSequenceDelegate, pdfNavigationScrollRestoreSequenceDelegate, pendingPdfNavigationScrollRestoreDelegate, verticalListState, featurePolicy, externalLinkDialogUrlDelegate, target)
    }
}
