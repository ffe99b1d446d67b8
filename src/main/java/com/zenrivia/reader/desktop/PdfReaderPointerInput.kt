/*
 * Runs an endless pointer loop for one paginated page and sends each press to the first handler
 * that claims it. A primary press is tested in a fixed order: stored text-selection highlights,
 * then links, then embedded annotations, then clearing an open selection; each hit hands off to a
 * shared action helper and consumes the event, so later tests never see it. A secondary press
 * opens the selection menu at the pointer when a text selection exists. All reader state comes in
 * as Compose state holders shared with the rest of the reader, so these writes are visible to the
 * composables that read the same holders.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.IntSize

import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfEmbeddedAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfJumpHistory
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.sharedPdfEmbeddedHitTest
import com.zenrivia.reader.shared.ui.sharedPdfHitTest

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Handles presses on a paginated page: highlight, link and embedded annotation hits, selection clearing and the selection menu.
internal suspend fun AwaitPointerEventScope.awaitPdfReaderPointerInput(
    isTextSelectionMode: Boolean,
    selectedTool: PdfInkTool,
    document: DesktopPdfDocument,
    pageIndex: Int,
    pageEmbeddedAnnotations: List<SharedPdfEmbeddedAnnotation>,
    currentTextSelection: State<DesktopPdfTextSelection?>,
    selectionMenuOffset: MutableState<Offset?>,
    isRichTextMode: MutableState<Boolean>,
    currentPdfAnnotations: State<List<SharedPdfAnnotation>>,
    pageCanvasSize: MutableState<IntSize>,
    zoomSpec: PdfZoomSpec,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset?>,
    selectionStartIndex: MutableState<Int?>,
    selectionEndIndex: MutableState<Int?>,
    selectionStartHit: MutableState<DesktopPdfCharHit?>,
    selectionEndHit: MutableState<DesktopPdfCharHit?>,
    textSelection: MutableState<DesktopPdfTextSelection?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    displayMode: PdfDisplayMode,
    richTextController: SharedPdfRichTextController,
    pdfScope: CoroutineScope,
    pdfReaderSettings: MutableState<ReaderSettings>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    jumpHistory: MutableState<SharedPdfJumpHistory>,
    pageHorizontalScrollState: ScrollState,
    pageVerticalScrollState: ScrollState,
    zoomCommitJob: AtomicReference<Job?>,
    zoomAnchorJob: AtomicReference<Job?>,
    pdfZoomPreview: MutableState<DesktopPdfZoomPreview?>,
    pageIndexForActions: Int,
    pdfZoomSettleSequence: MutableIntState,
    pdfNavigationScrollRestoreSequence: MutableIntState,
    pendingPdfNavigationScrollRestore: MutableState<DesktopPdfPendingPaginatedScrollRestore?>,
    verticalListState: LazyListState,
    featurePolicy: SharedFeaturePolicy,
    externalLinkDialogUrl: MutableState<String?>,
    selectedEmbeddedAnnotationId: MutableState<String?>,
) {
    // The loop only ends when the surrounding pointer-input coroutine is cancelled; each pass
    // handles exactly one pointer event.
    while (true) {
        val event = awaitPointerEvent()
        // Only the first change of an event is examined, so with several pointers down, the others
        // do not affect hit testing; an event with no changes is skipped.
        val change = event.changes.firstOrNull() ?: continue
        val position = change.position
        when {
            // A press with the primary button held; moves, releases and other event types fall
            // through the `when` without action.
            event.type == PointerEventType.Press && event.buttons.isPrimaryPressed -> {
                // Press diagnostics are logged only in text-selection mode, recording whether
                // another handler already consumed the change and what selection and menu state
                // the press found.
                if (isTextSelectionMode) {
                    logPdfChromeTap {
                        "page_press source=paginated_inline_page page=${pageIndex + 1} x=${formatLogFloat(position.x)} y=${formatLogFloat(position.y)} consumedBefore=${event.changes.any { it.isConsumed }} selectionActive=${currentTextSelection.value != null} selectionMenuOpen=${selectionMenuOffset.value != null} selectedTool=$selectedTool richText=${isRichTextMode.value}"
                    }
                }
                // Walking the list back to front makes the last matching entry win; if highlights
                // at list indices 1 and 3 both contain the point, index 3 is chosen. The tool
                // checks sit inside the predicate, so with the TEXT or ERASER tool every entry
                // fails and no highlight can be hit.
                val highlightHit = currentPdfAnnotations.value.asReversed().firstOrNull { annotation ->
                    selectedTool != PdfInkTool.TEXT &&
                        selectedTool != PdfInkTool.ERASER &&
                        isDesktopTextSelectionHighlight(annotation) &&
                        annotation.pageIndex == pageIndex &&
                        annotation.sharedPdfHitTest(position, pageCanvasSize.value)
                }
                // A highlight hit takes priority over links and embedded annotations under the
                // same point.
                if (highlightHit != null) {
                    logPdfChromeTap { "page_press_consume source=paginated_inline_page page=${pageIndex + 1} reason=text_selection_highlight annotation=${highlightHit.id}" }
                    // The hit test above uses `pageIndex`, while the action receives
                    // `pageIndexForActions`; the two are passed separately and need not be equal.
                    selectAnnotation(
                        zoomSpec = zoomSpec,
                        document = document,
                        documentHandleId = documentHandleId,
                        pdfState = pdfState,
                        activeStroke = activeStroke,
                        eraserPosition = eraserPosition,
                        selectionStartIndex = selectionStartIndex,
                        selectionEndIndex = selectionEndIndex,
                        selectionStartHit = selectionStartHit,
                        selectionEndHit = selectionEndHit,
                        textSelection = textSelection,
                        selectionMenuOffset = selectionMenuOffset,
                        activeSelectionHandle = activeSelectionHandle,
                        displayMode = displayMode,
                        richTextController = richTextController,
                        pdfScope = pdfScope,
                        pdfReaderSettings = pdfReaderSettings,
                        isRichTextMode = isRichTextMode,
                        activeTextDraft = activeTextDraft,
                        jumpHistory = jumpHistory,
                        pageHorizontalScrollState = pageHorizontalScrollState,
                        pageVerticalScrollState = pageVerticalScrollState,
                        zoomCommitJob = zoomCommitJob,
                        zoomAnchorJob = zoomAnchorJob,
                        pdfZoomPreview = pdfZoomPreview,
                        pageIndex = pageIndexForActions,
                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                        verticalListState = verticalListState,
                        annotation = highlightHit,
                    )
                    // After the annotation is selected, any stroke, eraser position, character
                    // selection, handle drag and selection menu left from earlier input are reset,
                    // so they do not remain alongside the new selection.
                    clearPdfInteractionState(
                        activeStroke = activeStroke,
                        eraserPosition = eraserPosition,
                        selectionStartIndex = selectionStartIndex,
                        selectionEndIndex = selectionEndIndex,
                        selectionStartHit = selectionStartHit,
                        selectionEndHit = selectionEndHit,
                        textSelection = textSelection,
                        selectionMenuOffset = selectionMenuOffset,
                        activeSelectionHandle = activeSelectionHandle,
                    )
                    // Consuming every change, not only the first, marks the whole press as handled
                    // for other pointer handlers on the same page.
                    event.changes.forEach { it.consume() }
                    continue
                }
                // Links are skipped only for the TEXT tool, so a press with the ERASER tool can
                // still follow a link when no highlight was hit.
                if (selectedTool != PdfInkTool.TEXT) {
                    // The link lookup uses the current canvas size, so it matches the page at the
                    // size it is currently drawn.
                    val linkHit = linkAt(document, pageIndex, position, pageCanvasSize.value)
                    if (linkHit != null) {
                        logPdfChromeTap { "page_press_consume source=paginated_inline_page page=${pageIndex + 1} reason=link target=${formatLogTarget(linkHit)}" }
                        logPdfLink("tap_hit mode=page page=${pageIndex + 1} x=${formatLogFloat(position.x)} y=${formatLogFloat(position.y)} textSelection=$isTextSelectionMode target=${formatLogTarget(linkHit)}")
                        // Receives the shared navigation, zoom and scroll state along with the
                        // feature policy and the external link dialog holder, which the link
                        // action can use to show or navigate to the target.
                        activatePdfLink(
                            pageIndex = pageIndexForActions,
                            document = document,
                            activeStroke = activeStroke,
                            eraserPosition = eraserPosition,
                            selectionStartIndex = selectionStartIndex,
                            selectionEndIndex = selectionEndIndex,
                            selectionStartHit = selectionStartHit,
                            selectionEndHit = selectionEndHit,
                            textSelection = textSelection,
                            selectionMenuOffset = selectionMenuOffset,
                            activeSelectionHandle = activeSelectionHandle,
                            displayMode = displayMode,
                            richTextController = richTextController,
                            pdfScope = pdfScope,
                            pdfReaderSettings = pdfReaderSettings,
                            pdfState = pdfState,
                            isRichTextMode = isRichTextMode,
                            activeTextDraft = activeTextDraft,
                            zoomSpec = zoomSpec,
                            documentHandleId = documentHandleId,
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
                            featurePolicy = featurePolicy,
                            externalLinkDialogUrl = externalLinkDialogUrl,
                            target = linkHit,
                        )
                        // A followed link consumes the press and skips the embedded-annotation and
                        // selection checks below.
                        event.changes.forEach { it.consume() }
                        continue
                    }
                }
                // Embedded annotations are tested for every tool, and, as with highlights, the
                // last matching entry in the list wins.
                val embeddedHit = pageEmbeddedAnnotations.asReversed().firstOrNull { annotation ->
                    annotation.sharedPdfEmbeddedHitTest(position, pageCanvasSize.value)
                }
                // Reached only when no highlight and no link claimed the press.
                if (embeddedHit != null) {
                    logPdfChromeTap { "page_press_consume source=paginated_inline_page page=${pageIndex + 1} reason=embedded_annotation annotation=${embeddedHit.id}" }
                    // Gets `selectedEmbeddedAnnotationId` to record which embedded annotation is
                    // chosen, together with the same shared reader state the other actions use.
                    selectEmbeddedAnnotation(
                        selectedEmbeddedAnnotationId = selectedEmbeddedAnnotationId,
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
                        pageIndex = pageIndexForActions,
                        pdfZoomSettleSequence = pdfZoomSettleSequence,
                        pdfNavigationScrollRestoreSequence = pdfNavigationScrollRestoreSequence,
                        pendingPdfNavigationScrollRestore = pendingPdfNavigationScrollRestore,
                        verticalListState = verticalListState,
                        annotation = embeddedHit,
                    )
                    // Interaction state is cleared after the embedded annotation is selected, in
                    // the same way as after a highlight hit.
                    clearPdfInteractionState(
                        activeStroke = activeStroke,
                        eraserPosition = eraserPosition,
                        selectionStartIndex = selectionStartIndex,
                        selectionEndIndex = selectionEndIndex,
                        selectionStartHit = selectionStartHit,
                        selectionEndHit = selectionEndHit,
                        textSelection = textSelection,
                        selectionMenuOffset = selectionMenuOffset,
                        activeSelectionHandle = activeSelectionHandle,
                    )
                    event.changes.forEach { it.consume() }
                    continue
                }
                // A press on empty page area while a selection exists but its menu is closed
                // dismisses the selection. If the menu is open, this branch is skipped and the
                // press changes nothing, so the menu and selection remain.
                if (currentTextSelection.value != null && selectionMenuOffset.value == null) {
                    logPdfChromeTap { "page_press_passthrough source=paginated_inline_page page=${pageIndex + 1} action=clear_selection consumed=false" }
                    selectionMenuOffset.value = null
                    // Only the selection value and its two character hits are cleared here; the
                    // start and end indices and the active handle stay as they are, unlike the
                    // full reset done after an annotation hit.
                    textSelection.value = null
                    selectionStartHit.value = null
                    selectionEndHit.value = null
                    // The press is not consumed, so other pointer handlers on the page still
                    // receive it after the selection is dropped.
                    continue
                }
                // Reached when nothing was hit and no selection was cleared; the press is logged
                // as passed through and left unconsumed.
                if (isTextSelectionMode) {
                    logPdfChromeTap { "page_press_passthrough source=paginated_inline_page page=${pageIndex + 1} action=none consumed=false" }
                }
            }

            // A secondary-button press, such as a right click, handled independently of the tool
            // and of text-selection mode.
            event.type == PointerEventType.Press && event.buttons.isSecondaryPressed -> {
                val selection = currentTextSelection.value
                // Without an active selection the secondary press is neither consumed nor acted
                // on, so other handlers can still respond to it.
                if (selection != null) {
                    // The menu opens at the pointer position; a non-null offset is also what stops
                    // the next primary press from clearing the selection.
                    selectionMenuOffset.value = position
                    logPdfSelection(
                        "menu_open page=${pageIndex + 1} x=${formatLogFloat(position.x)} y=${formatLogFloat(position.y)} range=${selection.startIndex}..${selection.endIndex} chars=${selection.text.length}"
                    )
                    // Consumed only when the menu was opened, so no other handler reacts to the
                    // same right click.
                    event.changes.forEach { it.consume() }
                }
            }
        }
    }
}
