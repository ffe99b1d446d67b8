/*
 * Saves AI settings and draws the form that edits them. The save path sanitises the new settings
 * once, writes them to disk, publishes them to Compose state, configures the speech adapter, then
 * updates the read-aloud availability in every open text reader window and launches a snackbar.
 * The form keeps the key and voice as drafts seeded from the saved settings and hands a copy to
 * onSave only when Save is pressed.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes new AI settings: kept in the data folder, handed to the speech adapter, and read-aloud in
 * open text readers shows as available or not with them. A snackbar says they were saved.
 */
fun updateAiByokSettings(
    desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    scope: CoroutineScope,
    aiByokSettings: MutableState<ReaderAiByokSettings>,
    snackbarHostState: SnackbarHostState,
    desktopStringResolver: SharedStringResolver,
    readerWindows: MutableState<List<DesktopReaderWindowState>>,
    featurePolicy: SharedFeaturePolicy,
    desktopBuildProfile: DesktopBuildProfile,
    desktopCreditCloudTtsControlsAvailable: Boolean,
    state: MutableState<SharedReaderScreenState>,
    aiByokStore: DesktopAiByokStore,
    next: ReaderAiByokSettings,
) {
    // The same sanitised value is saved, published and given to the adapter, so file, state and
    // adapter agree.
    val settings = next.sanitized()
    // Saved first: if writing throws, the function stops before any in-memory state or window
    // changes.
    aiByokStore.save(settings)
    aiByokSettings.value = settings
    desktopTtsAdapter.configure(settings)
    // True if either source allows it; with no own key but credit-based controls available,
    // read-aloud still shows as available.
    val available = desktopCreditCloudTtsControlsAvailable || settings.isCloudTtsAvailable()
    // Builds a new list of copies so observers of readerWindows recompose; windows whose content
    // is not Text are kept as they are, and only cloudTts.isAvailable changes.
    readerWindows.value = readerWindows.value.map { window ->
        val content = window.content as? DesktopReaderWindowContent.Text ?: return@map window
        val extras = content.extrasState
        window.copy(content = content.copy(extrasState = extras.copy(cloudTts = extras.cloudTts.copy(isAvailable = available))))
    }
    // showSnackbar suspends until the snackbar goes away, so it runs in the scope and this
    // function returns at once.
    scope.launch { snackbarHostState.showSnackbar(desktopString(desktopStringResolver, "desktop_ai_settings_saved", "AI settings saved")) }
}

/** Settings › AI and voice: the user's own API key and the read-aloud voice. */
@Composable
internal fun DesktopAiSettings(settings: ReaderAiByokSettings, onSave: (ReaderAiByokSettings) -> Unit) {
    // Keyed on settings: when the saved settings change, both drafts reset to them and unsaved
    // edits are dropped.
    val key = remember(settings) { mutableStateOf(settings.geminiKey) }
    val voice = remember(settings) { mutableStateOf(settings.voiceId) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("AI and voice", style = MaterialTheme.typography.titleMedium)
        // Reflects the saved settings, not the draft key in the field below.
        Text(
            if (settings.areReaderAiFeaturesAvailable) "Summaries, definitions and read-aloud use your own key."
            else "Without your own key these need account credits.",
        )
        OutlinedTextField(
            value = key.value,
            onValueChange = { key.value = it },
            label = { Text("API key") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.width(420.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A chip only changes the draft voice; nothing is kept until Save.
            ReaderAiByokSettings.VOICES.forEach { id ->
                FilterChip(selected = voice.value == id, onClick = { voice.value = id }, label = { Text(id) })
            }
        }
        // copy keeps every other field, such as ttsModel, from the saved settings.
        Button(onClick = { onSave(settings.copy(geminiKey = key.value, voiceId = voice.value)) }) { Text("Save") }
    }
}
