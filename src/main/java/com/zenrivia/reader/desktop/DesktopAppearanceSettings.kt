/*
 * Builds the app's Material colour scheme from an optional seed colour and draws the appearance
 * controls. The seed is held as an ARGB Int, and swatches count as selected when their toArgb
 * equals it. The reader controls combine built-in and custom themes into one radio list; adding a
 * theme both updates the custom list and selects it through the settings callback, textures set
 * readerSettings.textureId, and a sample box previews the current theme and texture together.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.reader.ReaderSettings

/**
 * A seed not in this list still works but leaves no swatch selected, since selection is an exact
 * ARGB match.
 */
private val seedColorChoices = listOf(0xFF6750A4, 0xFF1565C0, 0xFF00796B, 0xFF2E7D32, 0xFFEF6C00, 0xFFC62828).map { Color(it) }
/**
 * Entries 1 and 6 are the starting background and text colours of a new theme.
 */
private val readerColorChoices =
    listOf(0xFFFFFFFF, 0xFFF4ECD8, 0xFFE3F2E1, 0xFFD7E3F4, 0xFF1E1E1E, 0xFF000000, 0xFF5B4636, 0xFF1A3D5C).map { Color(it) }

/** The app's Material colours: the default ones, or tones of the chosen seed colour. */
internal fun desktopColorScheme(seedArgb: Int?): ColorScheme {
    // No seed gives the stock light scheme.
    if (seedArgb == null) return lightColorScheme()
    val seed = Color(seedArgb)
    // Light seeds, with luminance above 0.5, get black text on them; darker ones get white.
    val onSeed = if (seed.luminance() > 0.5f) Color.Black else Color.White
    // Each fraction is how far the seed moves toward the other colour: 0.75 toward white is a pale
    // container, 0.96 is almost white with a tint. Roles not listed keep lightColorScheme's
    // defaults.
    return lightColorScheme(
        primary = seed,
        onPrimary = onSeed,
        primaryContainer = lerp(seed, Color.White, 0.75f),
        onPrimaryContainer = lerp(seed, Color.Black, 0.6f),
        secondary = lerp(seed, Color.Gray, 0.4f),
        onSecondary = onSeed,
        secondaryContainer = lerp(seed, Color.White, 0.8f),
        onSecondaryContainer = lerp(seed, Color.Black, 0.6f),
        surfaceVariant = lerp(seed, Color.White, 0.88f),
        surfaceContainerHighest = lerp(seed, Color.White, 0.88f),
        background = lerp(seed, Color.White, 0.96f),
        surface = lerp(seed, Color.White, 0.96f),
    )
}

@Composable
internal fun ColorSwatch(color: Color, selected: Boolean, onClick: () -> Unit) {
    // The selected swatch gets the stronger onSurface ring and a 3 dp border instead of 1 dp.
    val outline = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline
    // clip comes before background so the fill is a circle, not a square.
    Box(
        Modifier.size(28.dp).clip(CircleShape).background(color).border(if (selected) 3.dp else 1.dp, outline, CircleShape)
            .clickable(onClick = onClick),
    )
}

/** The app colour: a seed colour to choose, and Reset for the default colours. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DesktopSeedColorControls(seedArgb: Int?, onSeedColorChange: (Color?) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
        Text("App colour")
        // The callback receives a Color; the seed is compared as an ARGB Int.
        seedColorChoices.forEach { color -> ColorSwatch(color, seedArgb == color.toArgb()) { onSeedColorChange(color) } }
        // Passing null returns desktopColorScheme to the default colours; disabled when no seed is
        // set.
        TextButton(onClick = { onSeedColorChange(null) }, enabled = seedArgb != null) { Text("Reset") }
    }
}

/**
 * The reader's look: a theme (built in or the user's own, which can be added and deleted), a
 * texture (imported images), and a sample page with both.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DesktopReaderAppearanceControls(
    readerSettings: ReaderSettings,
    customReaderThemes: List<ThemeDefinition>,
    onCustomReaderThemesChange: (List<ThemeDefinition>) -> Unit,
    customTextureIds: List<String>,
    onImportTexture: (onComplete: (String?) -> Unit) -> Unit,
    onReaderSettingsChange: (ReaderSettings) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Reader theme", style = MaterialTheme.typography.titleSmall)
        (builtInReaderThemes + customReaderThemes).forEach { theme ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection is by name, so a custom theme is matched by its name only.
                RadioButton(selected = readerSettings.themeName == theme.name, onClick = { onReaderSettingsChange(readerSettings.withTheme(theme)) })
                Box(Modifier.size(40.dp, 24.dp).background(Color(theme.backgroundArgb)).border(1.dp, MaterialTheme.colorScheme.outline), Alignment.Center) {
                    Text("Aa", color = Color(theme.textArgb))
                }
                Text(theme.name)
                // Only custom themes can be deleted; this does not change readerSettings, even if
                // the deleted theme is the current one.
                if (theme in customReaderThemes) TextButton(onClick = { onCustomReaderThemesChange(customReaderThemes - theme) }) { Text("Delete") }
            }
        }
        // Draft name and colours for a new theme, held only while this composable stays in the
        // composition.
        var name by remember { mutableStateOf("") }
        var background by remember { mutableStateOf(readerColorChoices[1]) }
        var text by remember { mutableStateOf(readerColorChoices[6]) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.weight(1f, fill = false), label = { Text("New theme") }, singleLine = true)
            // A custom theme with the same name is replaced, so adding an existing name updates
            // its colours; the new theme is then selected.
            Button(
                onClick = {
                    val theme = ThemeDefinition(name.trim(), background.toArgb(), text.toArgb())
                    onCustomReaderThemesChange(customReaderThemes.filterNot { it.name == theme.name } + theme)
                    onReaderSettingsChange(readerSettings.withTheme(theme))
                    name = ""
                },
                enabled = name.isNotBlank() && builtInReaderThemes.none { it.name == name.trim() },
            ) { Text("Add theme") }
        }
        // Each row's selection compares against the colour captured here, and the label decides
        // which draft colour a click sets.
        listOf("Background" to background, "Text" to text).forEach { (label, chosen) ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.padding(end = 4.dp))
                readerColorChoices.forEach { color ->
                    ColorSwatch(color, chosen == color) { if (label == "Text") text = color else background = color }
                }
            }
        }
        Text("Texture", style = MaterialTheme.typography.titleSmall)
        (listOf<String?>(null) + customTextureIds).forEach { id ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null id means no texture.
                RadioButton(selected = readerSettings.textureId == id, onClick = { onReaderSettingsChange(readerSettings.copy(textureId = id)) })
                // Each texture's preview applies it through readerPageBackground on a copy of the
                // current settings.
                if (id != null) Box(Modifier.size(40.dp, 24.dp).readerPageBackground(readerSettings.copy(textureId = id)))
                Text(id ?: "None")
            }
        }
        // The completion result is not used here; an imported texture shows once the caller's
        // customTextureIds includes it.
        Button(onClick = { onImportTexture {} }) { Text("Import texture…") }
        // border is drawn before the background and padding comes last, so the text sits 12 dp
        // inside the previewed page.
        Box(Modifier.fillMaxWidth().height(72.dp).border(1.dp, MaterialTheme.colorScheme.outline).readerPageBackground(readerSettings).padding(12.dp)) {
            Text("A sample page in the reader's theme and texture.", color = Color(readerSettings.textArgb))
        }
    }
}
