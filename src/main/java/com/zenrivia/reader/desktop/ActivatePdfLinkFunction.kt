/*
 * Packages every piece of reader state that following a PDF link needs into one object whose
 * invoke takes only the link target, so the object can be passed around and called like a
 * one-argument function. The constructor captures state holders, scroll and list states, job
 * references and fixed values once. Each call forwards them unchanged to activatePdfLink, with the
 * target appended last.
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
 * pageIndex and documentHandleId are plain values fixed when the object is built, so a caller
 * whose page or document changes needs a new instance. The MutableState, ScrollState,
 * LazyListState and AtomicReference fields are passed as the holders themselves. activatePdfLink
 * therefore sees their contents as of each call, and any writes it makes reach every other user of
 * the same holders.
 */
private class ActivatePdfLinkFunction(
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
) {
    // Lets an instance be called as function(target). It returns nothing, so any outcome shows
    // only through the shared holders.
    operator fun invoke(target: DesktopPdfLinkTarget) {
        // Arguments are positional and must follow activatePdfLink's parameter order. Several
        // neighbours share a type: the two selection index states, the two scroll states, the two
        // job references and the two sequence counters. Swapping one of these pairs would still
        // compile but would route state to the wrong place.
        activatePdfLink(
            pageIndex,
            document,
            activeStrokeDelegate,
            eraserPositionDelegate,
            selectionStartIndexDelegate,
            selectionEndIndexDelegate,
            selectionStartHitDelegate,
            selectionEndHitDelegate,
            textSelectionDelegate,
            selectionMenuOffsetDelegate,
            activeSelectionHandleDelegate,
            displayMode,
            richTextController,
            pdfScope,
            pdfReaderSettingsDelegate,
            pdfStateDelegate,
            isRichTextModeDelegate,
            activeTextDraftDelegate,
            zoomSpec,
            documentHandleId,
            jumpHistoryDelegate,
            pageHorizontalScrollState,
            pageVerticalScrollState,
            zoomCommitJob,
            zoomAnchorJob,
            pdfZoomPreviewDelegate,
            pdfZoomSettleSequenceDelegate,
            pdfNavigationScrollRestoreSequenceDelegate,
            pendingPdfNavigationScrollRestoreDelegate,
            verticalListState,
            featurePolicy,
            externalLinkDialogUrlDelegate,
            target,
        )
    }
}
