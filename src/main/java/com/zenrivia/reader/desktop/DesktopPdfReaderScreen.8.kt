package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderTtsCacheSummary
import com.zenrivia.reader.shared.SaveMode
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfPagePoint
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfBookmark
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfSearchResult
import com.zenrivia.reader.shared.pdf.SharedPdfTextDraft
import com.zenrivia.reader.shared.ui.SharedStringResolver
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets the user pick a target file, then writes a copy of the document there, with annotations
 * when mode is ANNOTATED. The write runs through runPdfFileAction on pdfScope.
 */
internal fun savePdfCopy(
    localPdfFile: File?,
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    richTextController: SharedPdfRichTextController,
    activeTextDraft: MutableState<SharedPdfTextDraft?>,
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
    selectionMenuOffset: MutableState<Offset?>,
    activeSelectionHandle: MutableState<DesktopPdfSelectionHandle?>,
    isRichTextMode: MutableState<Boolean>,
    pdfScope: CoroutineScope,
    isPdfFileActionLoading: MutableState<Boolean>,
    pdfFileActionNotice: MutableState<DesktopPdfFileActionNotice?>,
    mode: SaveMode,
) {
    // A local file's name is preferred over the document title for the suggested filename.
    val sourceName = localPdfFile?.name ?: document.title
    // When no target file is chosen, nothing is started and no loading state or notice is set.
    val target = chooseSavePdfFile(desktopSuggestedPdfFilename(sourceName, mode == SaveMode.ANNOTATED)) ?: return
    runPdfFileAction(
        pdfScope,
        isPdfFileActionLoading,
        pdfFileActionNotice,
        stringResolver,
        pdfString(stringResolver, "desktop_pdf_saved", "PDF saved"),
    ) {
        // Runs before annotations and layouts are read below, so the export sees the state this
        // step leaves behind. Plain copies skip it entirely.
        if (mode == SaveMode.ANNOTATED) {
            preparePdfAnnotationExport(
                controller = richTextController,
                activeTextDraft = activeTextDraft,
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
                isRichTextMode = isRichTextMode,
            )
        }
        // Both values are read here, before switching to Dispatchers.IO, so buildPdfCopy gets them
        // as they are at this point and never reads the MutableState from the IO thread.
        val annotations = pdfState.value.annotations
        val layouts = richTextController.pageLayouts
        withContext(Dispatchers.IO) {
            buildPdfCopy(
                document = document,
                output = target,
                mode = mode,
                annotations = annotations,
                textLayouts = layouts,
            )
        }
        // The block ends with this message, which names the absolute path of the written file.
        pdfString(stringResolver, "desktop_saved_to_path_format", "Saved to %1\$s", target.absolutePath)
    }
}

/**
 * Starts a print job for the document through runPdfFileAction, labelled with the "Print" string.
 */
internal fun requestPrintAction(
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
    pdfScope: CoroutineScope,
    isPdfFileActionLoading: MutableState<Boolean>,
    pdfFileActionNotice: MutableState<DesktopPdfFileActionNotice?>,
) {
    runPdfFileAction(
        pdfScope,
        isPdfFileActionLoading,
        pdfFileActionNotice,
        stringResolver,
        pdfString(stringResolver, "action_print", "Print"),
    ) {
        requestPrintJob(document, stringResolver)
    }
}

// Compares two ARGB colors while ignoring their alpha channel.
private fun sameRgb(left: Int, right: Int): Boolean =
    (left and 0xFFFFFF) == (right and 0xFFFFFF)

internal fun updatePdfHighlighterPalette(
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
    nextPalette: SharedPdfHighlighterPalette,
) {
    // The slot index comes from the old palette, before the change is published. It is -1 when the
    // selected color was not in that palette, so getOrNull below yields null.
    val selectedSlot = pdfHighlighterPalette.sanitized().colors.indexOfFirst { sameRgb(it, selectedColor) }
    val sanitizedPalette = nextPalette.sanitized()
    // The new palette is published before the color check, and the check compares against the same
    // sanitized palette that was published.
    onPdfHighlighterPaletteChange(sanitizedPalette)
    // If the active highlighter color left the palette, switch to the color now in its slot.
    if (isDesktopHighlighter(selectedTool) && sanitizedPalette.colors.none { sameRgb(it, selectedColor) }) {
        // Keep the same slot position when it still exists, otherwise fall back to the first
        // color. Example: the selected color was in slot 2 and the new palette has 2 colors, so
        // the first color is used.
        val slotColor = sanitizedPalette.colors.getOrNull(selectedSlot)
            ?: sanitizedPalette.colors.firstOrNull()
        // With an empty palette no color is dispatched and the old selection stays.
        if (slotColor != null) {
            dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.ColorSelected(slotColor))
        }
    }
}

/**
 * The speaker id is read from the sanitized settings, so the summary uses the same cleaned value
 * as the rest of the reader.
 */
internal fun currentPdfTtsCacheSummary(
    ttsAdapter: DesktopGeminiCloudTtsAdapter,
    document: DesktopPdfDocument,
    aiByokSettings: ReaderAiByokSettings,
): ReaderTtsCacheSummary =
    ttsAdapter.cacheSummary(
        bookTitle = document.title,
        speakerId = aiByokSettings.sanitized().ttsSpeakerId,
    )

/**
 * These small factories turn a MutableState into a setter callback that can be passed to loaders.
 */
private fun onAnnotationsLoadedChange(
    arePdfAnnotationsLoaded: MutableState<Boolean>,
): (Boolean) -> Unit = { arePdfAnnotationsLoaded.value = it }

/**
 * Wraps loaded annotations in an AnnotationsLoaded action so they reach pdfState through
 * dispatchPdf, not by direct assignment.
 */
private fun annotationsLoadedAction(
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
): (List<SharedPdfAnnotation>) -> Unit = { loadedAnnotations ->
    dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.AnnotationsLoaded(loadedAnnotations))
}

private fun onRichTextLoadedChange(
    isRichTextLoaded: MutableState<Boolean>,
): (Boolean) -> Unit = { isRichTextLoaded.value = it }

private fun onBookmarksLoadedChange(
    arePdfBookmarksLoaded: MutableState<Boolean>,
): (Boolean) -> Unit = { arePdfBookmarksLoaded.value = it }

/**
 * Wraps loaded bookmarks in a BookmarksLoaded action so they reach pdfState through dispatchPdf.
 */
private fun bookmarksLoadedAction(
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
): (List<SharedPdfBookmark>) -> Unit = { loadedBookmarks ->
    dispatchPdf(zoomSpec, document, documentHandleId, pdfState, activeStroke, eraserPosition, selectionStartIndex, selectionEndIndex, selectionStartHit, selectionEndHit, textSelection, selectionMenuOffset, activeSelectionHandle, SharedPdfReaderAction.BookmarksLoaded(loadedBookmarks))
}

private fun onIndexedSearchPageCountChange(
    indexedSearchPageCount: MutableState<Int>,
): (Int) -> Unit = { indexedSearchPageCount.value = it }

private fun onSearchIndexingChange(
    isSearchIndexing: MutableState<Boolean>,
): (Boolean) -> Unit = { isSearchIndexing.value = it }

private fun onSearchResultsChange(
    searchResults: MutableState<List<SharedPdfSearchResult>>,
): (List<SharedPdfSearchResult>) -> Unit = { searchResults.value = it }
