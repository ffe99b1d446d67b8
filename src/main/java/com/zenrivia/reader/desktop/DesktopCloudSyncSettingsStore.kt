package com.zenrivia.reader.desktop

import java.io.File

/**
 * The sync settings kept beside the library: the folder that folder sync keeps in the library.
 * Whether folder sync is on is the app state's isFolderSyncEnabled.
 */
class DesktopCloudSyncSettingsStore(private val file: File = File(desktopDataDir(), "sync-folder")) {
    var folder: String?
        get() = file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
        set(value) {
            file.parentFile?.mkdirs()
            if (value == null) file.delete() else file.writeText(value)
        }
}
