package com.zenrivia.reader.desktop

import androidx.compose.ui.window.application

/**
 * The program's start: runs the Compose application and opens the app's main window. Closing the
 * window ends the program.
 */
fun main() = application {
    EpistemeDesktopApp.MainWindow(onCloseRequest = ExitApplicationAction(this))
}
