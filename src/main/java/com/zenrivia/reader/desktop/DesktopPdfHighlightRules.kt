package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.pdf.PdfAnnotationKind
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation
import com.zenrivia.reader.shared.pdf.SharedPdfReaderAction
import com.zenrivia.reader.shared.pdf.SharedPdfReaderState
import com.zenrivia.reader.shared.pdf.reduce

/** A highlight made from selected text (rather than drawn with the highlighter pen). */
internal fun isDesktopTextSelectionHighlight(annotation: SharedPdfAnnotation): Boolean =
    annotation.kind == PdfAnnotationKind.HIGHLIGHT && annotation.bounds.isNotEmpty()

internal fun isDesktopHighlighter(tool: PdfInkTool): Boolean = tool == PdfInkTool.HIGHLIGHTER

/** The state with a highlight made from the text selection added. */
internal fun withDesktopPdfTextSelectionHighlightAdded(
    state: SharedPdfReaderState,
    annotation: SharedPdfAnnotation,
    zoomSpec: PdfZoomSpec,
): SharedPdfReaderState = state.reduce(SharedPdfReaderAction.AnnotationAdded(annotation), zoomSpec)

/** The state once the sheet of the selected highlight is closed: no annotation is selected. */
internal fun withDesktopPdfTextHighlightSheetDismissed(state: SharedPdfReaderState, zoomSpec: PdfZoomSpec): SharedPdfReaderState =
    state.reduce(SharedPdfReaderAction.AnnotationSelected(null), zoomSpec)
