/*
 * Lays out the PDF reader's settings as one scrolling column 340 dp wide, made from Material 3
 * switches, radio buttons, colour swatches and text fields. The panel keeps no reader state of its
 * own. Each control builds a new value from the parameter it was given, such as a copied
 * ReaderSettings, a new palette or a changed replacement map, and passes it to a callback. The
 * screen must then recompose the panel with the updated parameters, or the control keeps showing
 * the old value. The only local state is the pair of draft fields for a new spoken replacement.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.PdfDisplayMode
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.pdf.PdfInkTool
import com.zenrivia.reader.shared.pdf.SharedPdfHighlighterPalette
import com.zenrivia.reader.shared.pdf.SharedPdfRichTextController
import com.zenrivia.reader.shared.pdf.SharedPdfTextStyleConfig
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.ui.SharedStringResolver

/**
 * The literals are Long because they exceed Int range, so toInt() keeps the 32 ARGB bits and gives
 * negative Ints; for example, 0xFFFFEB3B becomes the Int with those same bits.
 */
private val highlighterChoices = listOf(0xFFFFEB3B, 0xFF8BC34A, 0xFF4FC3F7, 0xFFF48FB1, 0xFFFFB74D, 0xFFBA68C8).map { it.toInt() }
private val textColorChoices = listOf(0xFF212121, 0xFFC62828, 0xFF1565C0, 0xFF2E7D32).map { it.toInt() }

/**
 * A switch followed by its label. Tapping the label does nothing, because only the Switch receives
 * onChange.
 */
@Composable
private fun PanelSwitch(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Switch(checked, onChange, enabled = enabled)
        Text(label)
    }
}

/**
 * The PDF reader's settings panel: the app colour (appThemeControls), page layout (display mode,
 * spread, page gap, page numbers), the reader theme and texture, rich-text mode, the highlighter
 * palette, the text-box style, and read-aloud (a scope to read, the voice, spoken replacements).
 * Each change goes to the callback the screen built for it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DesktopPdfInspectorPanel(
    document: DesktopPdfDocument,
    displayMode: PdfDisplayMode,
    readerSettings: ReaderSettings,
    appThemeControls: @Composable () -> Unit,
    customReaderThemes: List<ThemeDefinition>,
    onCustomReaderThemesChange: (List<ThemeDefinition>) -> Unit,
    customTextureIds: List<String>,
    onImportTexture: (onComplete: (String?) -> Unit) -> Unit,
    onReaderSettingsChange: (ReaderSettings) -> Unit,
    selectedTool: PdfInkTool,
    isRichTextMode: Boolean,
    highlighterPalette: SharedPdfHighlighterPalette,
    textStyleConfig: SharedPdfTextStyleConfig,
    richTextController: SharedPdfRichTextController,
    extrasState: ReaderExtrasState,
    aiByokSettings: ReaderAiByokSettings,
    cloudTtsControlsAvailable: Boolean,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    onDisplayModeChange: (PdfDisplayMode) -> Unit,
    onToggleRichText: () -> Unit,
    onHighlighterPaletteChange: (SharedPdfHighlighterPalette) -> Unit,
    onTextStyleChange: (SharedPdfTextStyleConfig) -> Unit,
    onTtsRequest: (ReaderTtsReadScope) -> Unit,
    onAiByokVoiceChange: (String) -> Unit,
    onTtsReplacementPreferencesChange: (ReaderTtsReplacementPreferences) -> Unit,
    stringResolver: SharedStringResolver,
) {
    Column(
        Modifier.width(340.dp).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(document.title, style = MaterialTheme.typography.titleMedium)
        appThemeControls()
        HorizontalDivider()
        Text("Layout", style = MaterialTheme.typography.titleSmall)
        // One radio button per display mode; PAGINATION is labelled as single pages and every
        // other mode as scrolling.
        PdfDisplayMode.entries.forEach { mode ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = displayMode == mode, onClick = { onDisplayModeChange(mode) })
                Text(if (mode == PdfDisplayMode.PAGINATION) "One page at a time" else "Scrolling pages")
            }
        }
        // The spread switch can be used only in PAGINATION and the gap switch only in
        // VERTICAL_SCROLL; in the other mode each switch still shows its stored value but is
        // disabled.
        PanelSwitch("Two-page spread", readerSettings.pdfTwoPageSpread, enabled = displayMode == PdfDisplayMode.PAGINATION) {
            onReaderSettingsChange(readerSettings.copy(pdfTwoPageSpread = it))
        }
        PanelSwitch("Gap between pages", readerSettings.pdfVerticalPageGapVisible, enabled = displayMode == PdfDisplayMode.VERTICAL_SCROLL) {
            onReaderSettingsChange(readerSettings.copy(pdfVerticalPageGapVisible = it))
        }
        PanelSwitch("Page numbers", readerSettings.pdfPageNumberOverlayVisible) {
            onReaderSettingsChange(readerSettings.copy(pdfPageNumberOverlayVisible = it))
        }
        HorizontalDivider()
        DesktopReaderAppearanceControls(readerSettings, customReaderThemes, onCustomReaderThemesChange, customTextureIds, onImportTexture, onReaderSettingsChange)
        HorizontalDivider()
        // The switch ignores the Boolean it receives and asks the screen to toggle, so what it
        // shows depends on isRichTextMode being passed back.
        PanelSwitch("Rich text", isRichTextMode) { onToggleRichText() }
        Text(if (selectedTool == PdfInkTool.HIGHLIGHTER) "Highlighter colours (in use)" else "Highlighter colours", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Palette colours are compared by RGB only, with alpha masked off. A palette entry
            // 0x80FFEB3B therefore marks the yellow choice as in use.
            val palette = highlighterPalette.colors.map { it and 0x00FFFFFF }
            highlighterChoices.forEach { argb ->
                val inPalette = (argb and 0x00FFFFFF) in palette
                ColorSwatch(Color(argb), inPalette) {
                    // Tapping a swatch that is in use removes every palette entry with that RGB,
                    // whatever its alpha. Tapping one that is not in use appends the choice with
                    // full alpha. The new palette goes through sanitized() before the callback.
                    val colors = if (inPalette) highlighterPalette.colors.filterNot { (it and 0x00FFFFFF) == (argb and 0x00FFFFFF) } else highlighterPalette.colors + argb
                    onHighlighterPaletteChange(SharedPdfHighlighterPalette(colors).sanitized())
                }
            }
        }
        Text("Text boxes", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
            // The size moves in steps of 2 pt and is clamped to 8–72. For example, 9 goes to 8,
            // not 7, and 71 goes to 72. The label truncates, so 9.5 shows as "9 pt".
            TextButton(onClick = { onTextStyleChange(textStyleConfig.copy(fontSize = (textStyleConfig.fontSize - 2f).coerceAtLeast(8f))) }) { Text("A−") }
            Text("${textStyleConfig.fontSize.toInt()} pt")
            TextButton(onClick = { onTextStyleChange(textStyleConfig.copy(fontSize = (textStyleConfig.fontSize + 2f).coerceAtMost(72f))) }) { Text("A+") }
            textColorChoices.forEach { argb -> ColorSwatch(Color(argb), textStyleConfig.colorArgb == argb) { onTextStyleChange(textStyleConfig.copy(colorArgb = argb)) } }
        }
        HorizontalDivider()
        Text("Read aloud", style = MaterialTheme.typography.titleSmall)
        // The read-scope buttons appear only when cloud speech controls are available. The status
        // line and the voice list below are shown either way.
        if (cloudTtsControlsAvailable) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ReaderTtsReadScope.entries.forEach { scope ->
                    OutlinedButton(onClick = { onTtsRequest(scope) }) { Text(pdfReadScopeLabel(stringResolver, scope)) }
                }
            }
        }
        // Shows the first non-null of the error, the status label and the status message, so an
        // error hides any status; if all three are null, nothing is shown.
        extrasState.cloudTts.let { tts -> (tts.errorMessage ?: tts.statusLabel ?: tts.statusMessage)?.let { Text(it) } }
        // Voice choice: the radio button is selected when aiByokSettings.voiceId equals the voice
        // string.
        ReaderAiByokSettings.VOICES.forEach { voice ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = aiByokSettings.voiceId == voice, onClick = { onAiByokVoiceChange(voice) })
                Text(voice)
            }
        }
        // Draft fields for a new replacement. They are remembered across recompositions and
        // cleared after Add.
        var word by remember { mutableStateOf("") }
        var spoken by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(word, { word = it }, Modifier.width(110.dp), label = { Text("Word") }, singleLine = true)
            OutlinedTextField(spoken, { spoken = it }, Modifier.width(110.dp), label = { Text("Say") }, singleLine = true)
            // Add is enabled only when the word is not blank. The spoken form may be empty, and
            // both values are trimmed before they are stored, so " cat " is stored as "cat". The
            // replacements are keyed by word, so adding an existing word replaces its spoken form.
            TextButton(
                onClick = {
                    onTtsReplacementPreferencesChange(ttsReplacementPreferences.copy(replacements = ttsReplacementPreferences.replacements + (word.trim() to spoken.trim())))
                    word = ""
                    spoken = ""
                },
                enabled = word.isNotBlank(),
            ) { Text("Add") }
        }
        // Lists the current replacements. Remove drops the entry by its word key and sends the new
        // map to the callback.
        ttsReplacementPreferences.replacements.forEach { (from, to) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$from → $to", Modifier.padding(end = 8.dp))
                TextButton(onClick = { onTtsReplacementPreferencesChange(ttsReplacementPreferences.copy(replacements = ttsReplacementPreferences.replacements - from)) }) {
                    Text("Remove")
                }
            }
        }
    }
}
