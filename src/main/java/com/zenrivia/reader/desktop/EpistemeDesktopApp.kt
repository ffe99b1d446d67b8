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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension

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
                        TabRow(selectedTabIndex = 0) {
                            Tab(selected = true, onClick = {}, text = { Text("Library") })
                        }
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("Your library is empty.")
                        }
                    }
                }
            }
        }
    }
}
