package com.zenrivia.reader.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfPageBounds
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextLog
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import com.zenrivia.reader.shared.pdf.sharedPdfTextStyle
import com.zenrivia.reader.shared.pdf.withBounds
import com.zenrivia.reader.shared.pdf.withSharedPdfTextStyle
import com.zenrivia.reader.shared.pdf.withStyle
import com.zenrivia.reader.shared.pdf.withText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PdfReaderScreen(
    document: DesktopPdfDocument,
    documentHandleId: Long,
    pdfState: MutableState<SharedPdfReaderState>,
    pdfScope: CoroutineScope,
    zoomSpec: PdfZoomSpec,
    activeStroke: MutableState<List<PdfPagePoint>>,
    eraserPosition: MutableState<Offset>,
    selectionStartIndex: MutableState<Int>,
    selectionEndIndex: MutableState<Int>,
    selectionStartHit: MutableState<DesktopPdfCharHit>,
    selectionEndHit: MutableState<DesktopPdfCharHit>,
    textSelection: MutableState<DesktopPdfTextSelection>,
    selectionMenuOffset: MutableState<Offset>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle>,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
    textStyleConfig: MutableState<SharedPdfTextStyleConfig>,
    pageCanvasSize: MutableState<IntSize>,
    isRichTextMode: MutableState<Boolean>,
    richTextController: SharedPdfRichTextController,
) {

    // The updated draft goes to persistActiveTextDraftIfReady instead of being written back here.
    // With no active draft, nothing happens.
    fun updateActiveTextDraft(text: String, canvasSize: androidx.compose.ui.unit.IntSize) {
        activeTextDraft.value?.withText(text, canvasSize)?.let {
            persistActiveTextDraftIfReady(it)
        }
    }

    fun updateActiveTextDraftBounds(bounds: PdfPageBounds) {
        activeTextDraft.value = activeTextDraft.value?.withBounds(bounds)
    }

    fun activeTextDraftContains(pageIndex: Int, offset: Offset, canvasSize: IntSize): Boolean {
        return activeTextDraft.value?.containsOffset(pageIndex, offset, canvasSize) ?: false
    }

    fun updateTextStyleConfig(style: SharedPdfTextStyleConfig) {
        textStyleConfig.value = style
        val draft = activeTextDraft.value
        if (draft != null) {
            // Re-layout the draft only when it sits on the current page and that page's canvas has been measured.
            activeTextDraft.value = if (
                draft.pageIndex == pdfState.value.pageIndex &&
                pageCanvasSize.value.width > 0 &&
                pageCanvasSize.value.height > 0
            ) {
                draft.withStyle(style, pageCanvasSize.value)
            } else {
                // If the draft is off the current page or the canvas has no measured size yet,
                // only the style is stored and no re-layout is done.
                draft.copy(style = style)
            }
            // While a draft is open, a style change applies only to that draft and never to a
            // selected annotation.
            return
        }
        // Only a selected annotation of kind TEXT is restyled. If none matches, the style change
        // stays local to textStyleConfig.
        val selectedTextAnnotation = pdfState.value.annotations.firstOrNull {
            it.id == pdfState.value.selectedAnnotationId && it.kind == PdfAnnotationKind.TEXT
        }
        if (selectedTextAnnotation != null) {
            dispatchPdf(SharedPdfReaderAction.AnnotationUpdated(selectedTextAnnotation.withSharedPdfTextStyle(style)))
        }
    }

    fun selectTextAnnotation(annotation: SharedPdfAnnotation) {
        // Annotations that are not text are ignored, so no mode or selection state changes for
        // them.
        if (annotation.kind != PdfAnnotationKind.TEXT) return

        SharedPdfRichTextLog.d(
            "desktop.textBox.select id=${annotation.id} page=${annotation.pageIndex} richMode=${isRichTextMode.value} textLen=${annotation.text.length}",
        )
        // Leaving rich-text mode here saves its content asynchronously, so selecting a box does
        // not wait on the save.
        if (isRichTextMode.value) {
            isRichTextMode.value = false
            pdfScope.launch { richTextController.saveImmediate() }
        }
        // The open draft is committed and interaction state is cleared before textStyleConfig is
        // replaced with the annotation's style.
        commitActiveTextDraft()
        clearPdfInteractionState()
        textStyleConfig.value = annotation.sharedPdfTextStyle()
        dispatchPdf(SharedPdfReaderAction.AnnotationSelected(annotation.id))
    }

    fun activateRichTextMode() {
        SharedPdfRichTextLog.d(
            "desktop.mode.activate page=${pdfState.value.pageIndex} globalLen=${richTextController.globalTextFieldValue.text.length} layouts=${richTextController.pageLayouts.size}",
        )
        // Entering rich-text mode drops any draft, any annotation selection and text-selection
        // mode first, and sets the flag only after that.
        commitActiveTextDraft()
        clearPdfInteractionState()
        dispatchPdf(SharedPdfReaderAction.AnnotationSelected(null))
        if (pdfState.value.isTextSelectionMode) {
            dispatchPdf(SharedPdfReaderAction.TextSelectionModeChanged(false))
        }
        isRichTextMode.value = true
    }

    // save=false discards the controller's selection without saving. If the mode is already
    // inactive, the call does nothing.
    fun deactivateRichTextMode(save: Boolean = true) {
        if (!isRichTextMode.value) return

        SharedPdfRichTextLog.d(
            "desktop.mode.deactivate page=${pdfState.value.pageIndex} save=$save activePage=${richTextController.activePageIndex} globalLen=${richTextController.globalTextFieldValue.text.length}",
        )
        isRichTextMode.value = false
        if (save) {
            pdfScope.launch { richTextController.saveImmediate() }
        } else {
            richTextController.clearSelection()
        }
    }

}
