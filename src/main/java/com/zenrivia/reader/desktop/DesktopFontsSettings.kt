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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.CustomFontItem
import java.io.File

/**
 * The font family a reader setting names: the custom font of that name, else the default, which is
 * also what a reader falls back to once its font is deleted.
 */
fun customFontFamily(customFonts: List<CustomFontItem>, name: String?): FontFamily =
    customFonts.firstOrNull { it.displayName == name }?.let { font -> FontFamily(font.filePaths.map { Font(File(it)) }) }
        ?: FontFamily.Default

/**
 * Settings, Fonts: type a family's name and download it; each downloaded family is listed in its own
 * face, and can be chosen for reading or deleted.
 */
@Composable
internal fun DesktopFontsSettings(
    customFonts: List<CustomFontItem>,
    readerFontFamily: String?,
    notice: String?,
    onDownload: (String, () -> Unit) -> Unit,
    onChooseForReading: (String?) -> Unit,
    onDelete: (CustomFontItem) -> Unit,
) {
    var fontName by remember { mutableStateOf("") }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Fonts", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(fontName, { fontName = it }, label = { Text("Font family") }, singleLine = true)
            Button(onClick = { onDownload(fontName) { fontName = "" } }, enabled = fontName.isNotBlank()) { Text("Download") }
        }
        notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = readerFontFamily == null, onClick = { onChooseForReading(null) })
            Text("Default")
        }
        customFonts.forEach { font ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = readerFontFamily == font.displayName, onClick = { onChooseForReading(font.displayName) })
                Text(font.displayName, fontFamily = remember(font) { customFontFamily(listOf(font), font.displayName) })
                TextButton(onClick = { onDelete(font) }) { Text("Delete") }
            }
        }
    }
}
