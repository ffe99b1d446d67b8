package com.zenrivia.reader.desktop

import androidx.compose.ui.window.application

/**
 * The program's start: runs the Compose application and opens the app's main window. Book paths
 * given as arguments are imported into the library. The startup splash shows until the library is loaded. Closing the window ends the program.
 */
fun main(args: Array<String>) {
    val startupSplash = DesktopStartupSplash()
    application {
        EpistemeDesktopApp.MainWindow(onCloseRequest = ExitApplicationAction(this), importPaths = args.toList(), startupSplash = startupSplash)
    }
}
