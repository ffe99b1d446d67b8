/*
 * Draws the Fonts settings panel: a name field whose button asks the caller to download a family,
 * an error notice, and a radio list of Default plus each family in its own face with a Delete
 * button. Every change goes back through the callbacks; only the typed name is held here.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.toFontFamily

/**
 * Settings, Fonts: type a family's name and download it; each downloaded family is listed in its own
 * face, and can be chosen for reading or deleted.
 */
@Composable
internal fun DesktopFontsSettings(
    customFonts: List<CustomFontItem>,
    readerFont: CustomFontItem?,
    notice: String?,
    onDownload: (String, () -> Unit) -> Unit,
    onChooseForReading: (CustomFontItem?) -> Unit,
    onDelete: (CustomFontItem) -> Unit,
) {
    // Survives recomposition and is cleared only when the caller runs the callback passed with
    // onDownload.
    var fontName by remember { mutableStateOf("") }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Fonts", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(fontName, { fontName = it }, label = { Text("Font family") }, singleLine = true)
            // Disabled for blank text; the untrimmed name goes out with a callback that clears the
            // field, and the caller decides whether and when to run it.
            Button(onClick = { onDownload(fontName) { fontName = "" } }, enabled = fontName.isNotBlank()) { Text("Download") }
        }
        notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Default is chosen exactly when readerFont is null, and picking it sends null.
            RadioButton(selected = readerFont == null, onClick = { onChooseForReading(null) })
            Text("Default")
        }
        customFonts.forEach { font ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selection is matched by displayName, not by the item itself.
                RadioButton(selected = readerFont?.displayName == font.displayName, onClick = { onChooseForReading(font) })
                // Keyed on the font, so each item's FontFamily is built once rather than on every
                // recomposition.
                Text(font.displayName, fontFamily = remember(font) { font.toFontFamily() })
                TextButton(onClick = { onDelete(font) }) { Text("Delete") }
            }
        }
    }
}
