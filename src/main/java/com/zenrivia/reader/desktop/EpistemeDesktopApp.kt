package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's own object: its main window, and the app functions that later parts join to it.
 */
internal object EpistemeDesktopApp {
    val mainWindowDefaults = DesktopWindowDefaults(
        title = "Zenrivia Reader",
        defaultSize = DpSize(1100.dp, 760.dp),
        minimumSize = Dimension(640, 480),
        iconResourcePath = "icon.png",
    )

    @Composable
    fun MainWindow(onCloseRequest: () -> Unit) {
        Window(
            onCloseRequest = onCloseRequest,
            title = mainWindowDefaults.title,
            icon = painterResource(mainWindowDefaults.iconResourcePath),
            state = rememberWindowState(size = mainWindowDefaults.defaultSize),
        ) {
            window.minimumSize = mainWindowDefaults.minimumSize
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column {
                        Text(
                            text = mainWindowDefaults.title,
                            style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.padding(16.dp),
                        )
                        var selectedTab by remember { mutableStateOf(0) }
                        TabRow(selectedTabIndex = selectedTab) {
                            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("Library") })
                            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text("Settings") })
                        }
                        if (selectedTab == 1) {
                            FontsSettingsPlace()
                        } else {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("Your library is empty.")
                            }
                        }
                    }
                }
            }
        }
    }

    /** Settings, Fonts: the downloaded fonts kept in the data folder, downloaded and deleted through the store. */
    @Composable
    private fun FontsSettingsPlace() {
        val customFontStore = remember { DesktopCustomFontStore() }
        val customFonts = remember { mutableStateOf(customFontStore.loadFonts()) }
        val readerFontFamily = remember { mutableStateOf<String?>(null) }
        val notice = remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()
        DesktopFontsSettings(
            customFonts = customFonts.value,
            readerFontFamily = readerFontFamily.value,
            notice = notice.value,
            onDownload = { fontName, onDownloaded ->
                scope.launch {
                    withContext(Dispatchers.IO) { downloadGoogleFontResult(customFontStore, fontName) }
                        .onSuccess { font ->
                            customFonts.value = (customFonts.value.filter { it.displayName != font.displayName } + font)
                                .sortedWith(downloadGoogleFontDisplayNameComparator())
                            notice.value = null
                            onDownloaded()
                        }
                        .onFailure { notice.value = "Could not download $fontName: ${it.message}" }
                }
            },
            onChooseForReading = { readerFontFamily.value = it },
            onDelete = { font ->
                customFontStore.deleteFont(font)
                customFonts.value = customFonts.value - font
                if (readerFontFamily.value == font.displayName) readerFontFamily.value = null
            },
        )
    }
}
