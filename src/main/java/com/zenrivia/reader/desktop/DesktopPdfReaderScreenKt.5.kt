package com.zenrivia.reader.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.SharedStringResolver

// Wires the remembered callbacks for the PDF reader and passes them to the inspector panel.
@Composable
internal fun PdfReaderScreenContent(document: DesktopPdfDocument, displayMode: PdfDisplayMode, appThemeControls: @Composable () -> Unit, customReaderThemes: List<ThemeDefinition>, onCustomReaderThemesChange: (List<ThemeDefinition>) -> Unit, customTextureIds: List<String>, onImportTexture: (onComplete: (String?) -> Unit) -> Unit, pdfReaderSettingsHolder: androidx.compose.runtime.MutableState<ReaderSettings>, onReaderSettingsChange: (ReaderSettings) -> Unit, selectedTool: PdfInkTool, pdfHighlighterPalette: SharedPdfHighlighterPalette, effectiveTextStyleConfig: SharedPdfTextStyleConfig, richTextController: SharedPdfRichTextController, aiByokSettings: ReaderAiByokSettings, cloudTtsControlsAvailable: Boolean, ttsReplacementPreferences: ReaderTtsReplacementPreferences, activeTextDraftHolder: androidx.compose.runtime.MutableState<DesktopPdfTextDraft?>, pdfStateHolder: androidx.compose.runtime.MutableState<DesktopPdfState?>, zoomSpec: PdfZoomSpec, documentHandleId: Long, activeStrokeHolder: androidx.compose.runtime.MutableState<DesktopPdfStrokeDraft?>, eraserPositionHolder: androidx.compose.runtime.MutableState<PdfInkPoint?>, selectionStartIndexHolder: androidx.compose.runtime.MutableState<Int?>, selectionEndIndexHolder: androidx.compose.runtime.MutableState<Int?>, selectionStartHitHolder: androidx.compose.runtime.MutableState<DesktopPdfCharacterHit?>, selectionEndHitHolder: androidx.compose.runtime.MutableState<DesktopPdfCharacterHit?>, textSelectionHolder: androidx.compose.runtime.MutableState<Boolean>, selectionMenuOffsetHolder: androidx.compose.runtime.MutableState<com.zenrivia.reader.shared.ovation.OvationSelectionActionPosition?>, activeSelectionHandleHolder: androidx.compose.runtime.MutableState<DesktopPdfSelectionHandle?>, isRichTextModeHolder: androidx.compose.runtime.MutableState<Boolean>, pdfScope: kotlinx.coroutines.CoroutineScope, selectedColor: Int, onPdfHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit, textStyleConfigHolder: androidx.compose.runtime.MutableState<SharedPdfTextStyleConfig>, pageCanvasSizeHolder: androidx.compose.runtime.MutableState<Map<Int, IntSize>>, ttsAdapter: DesktopGeminiCloudTtsAdapter, pdfExtrasStateHolder: androidx.compose.runtime.MutableState<ReaderExtrasState>, stringResolver: SharedStringResolver, onAiByokSettingsChange: (ReaderAiByokSettings) -> Unit, onTtsReplacementPreferencesChange: (ReaderTtsReplacementPreferences) -> Unit) {
    // These are read once per composition and handed to the panel as plain values. The holders
    // themselves stay here for the callbacks.
    val readerSettings = readerSettingsOf(pdfReaderSettingsHolder)
    val extrasState = extrasStateOf(pdfExtrasStateHolder)
    val isRichTextMode = isRichTextModeOf(isRichTextModeHolder)
    // Remembered so the panel gets the same callback instance across recompositions until the
    // holder or outer callback changes.
    val onReaderSettingsChange2 = remember(pdfReaderSettingsHolder, onReaderSettingsChange) { readerSettingsChangeHandler(onReaderSettingsChange, pdfReaderSettingsHolder) }
    // This receives the raw onReaderSettingsChange, not the wrapped onReaderSettingsChange2,
    // alongside the settings holder. Any holder update therefore happens inside
    // applyRichTextDisplayMode.
    val onRichTextDisplayMode = remember(activeTextDraftHolder, zoomSpec, document, documentHandleId, pdfStateHolder, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder, pdfReaderSettingsHolder, onReaderSettingsChange) { { mode: PdfDisplayMode -> applyRichTextDisplayMode(activeTextDraftHolder, zoomSpec, document, documentHandleId, pdfStateHolder, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder, pdfReaderSettingsHolder, onReaderSettingsChange, mode) } }
    // Keys list every holder and argument that activation or deactivation needs. Swapping any of
    // them builds a new lambda, so a stale holder is never written.
    val onToggleRichText = remember(isRichTextModeHolder, pdfStateHolder, richTextController, pdfScope, activeTextDraftHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) {
        {
            // The lambda is not keyed on the rich-text flag, so it reads the holder at click time.
            // The captured isRichTextMode value could be stale after the lambda was remembered.
            if (isRichTextModeOf(isRichTextModeHolder)) {
                deactivateRichTextMode(richTextController, pdfScope, isRichTextModeHolder, pdfStateHolder)
            } else {
                activateRichTextMode(richTextController, pdfStateHolder, activeTextDraftHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder, isRichTextModeHolder)
            }
        }
    }
    // Palette and selected color are plain values, not holders. They are keys so the handler is
    // rebuilt with the current ones whenever either changes.
    val onHighlighterPaletteChange2 = remember(pdfHighlighterPalette, selectedColor, onPdfHighlighterPaletteChange, selectedTool, pdfStateHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) { highlighterPaletteChangeHandler(pdfHighlighterPalette, onPdfHighlighterPaletteChange, selectedTool, selectedColor, zoomSpec, document, documentHandleId, pdfStateHolder, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) }
    // The style config is passed as its holder rather than a value. A style change therefore does
    // not rebuild this handler.
    val onApplyTextStyle = remember(textStyleConfigHolder, activeTextDraftHolder, pdfStateHolder, pageCanvasSizeHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) { textStyleChangeHandler(textStyleConfigHolder, activeTextDraftHolder, pdfStateHolder, pageCanvasSizeHolder, zoomSpec, document, documentHandleId, activeStrokeHolder, eraserPositionHolder, selectionStartIndexHolder, selectionEndIndexHolder, selectionStartHitHolder, selectionEndHitHolder, textSelectionHolder, selectionMenuOffsetHolder, activeSelectionHandleHolder) }
    // Rebuilt when the AI settings or string resolver change, so a request uses the current key
    // and voice settings.
    val onPdfTtsRequest = remember(ttsAdapter, document, aiByokSettings, pdfExtrasStateHolder, stringResolver) { ttsRequestHandler(ttsAdapter, document, aiByokSettings, pdfExtrasStateHolder, stringResolver) }
    // Keyed on aiByokSettings so the chosen voice is applied to the latest settings, not the ones
    // seen when the lambda was first built.
    val onAiByokVoiceChange = remember(onAiByokSettingsChange, aiByokSettings) { { voiceId: String -> applyVoiceSelection(onAiByokSettingsChange, aiByokSettings, voiceId) } }
    // The wrapped callbacks are passed in place of the raw ones, so panel actions go through the
    // handlers above.
    DesktopPdfInspectorPanel(document = document, displayMode = displayMode, readerSettings = readerSettings, appThemeControls = appThemeControls, customReaderThemes = customReaderThemes, onCustomReaderThemesChange = onCustomReaderThemesChange, customTextureIds = customTextureIds, onImportTexture = onImportTexture, onReaderSettingsChange = onReaderSettingsChange2, selectedTool = selectedTool, isRichTextMode = isRichTextMode, highlighterPalette = pdfHighlighterPalette, textStyleConfig = effectiveTextStyleConfig, richTextController = richTextController, extrasState = extrasState, aiByokSettings = aiByokSettings, cloudTtsControlsAvailable = cloudTtsControlsAvailable, ttsReplacementPreferences = ttsReplacementPreferences, onDisplayModeChange = onRichTextDisplayMode, onToggleRichText = onToggleRichText, onHighlighterPaletteChange = onHighlighterPaletteChange2, onTextStyleChange = onApplyTextStyle, onTtsRequest = onPdfTtsRequest, onAiByokVoiceChange = onAiByokVoiceChange, onTtsReplacementPreferencesChange = onTtsReplacementPreferencesChange)
}
