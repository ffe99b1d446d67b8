package com.zenrivia.reader.desktop

import androidx.compose.ui.window.application

/**
 * The program's start: runs the Compose application and opens the app's main window. Book paths
 * given as arguments are imported into the library. Closing the window ends the program.
 */
fun main(args: Array<String>) = application {
    EpistemeDesktopApp.MainWindow(onCloseRequest = ExitApplicationAction(this), importPaths = args.toList())
}
