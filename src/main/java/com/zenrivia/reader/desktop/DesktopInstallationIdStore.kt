package com.zenrivia.reader.desktop

import java.io.File
import java.util.UUID

/** This installation's id, made once and kept in the data folder; cloud records name the device that wrote them by it. */
class DesktopInstallationIdStore(private val file: File = File(desktopDataDir(), "installation-id")) {
    val installationId: String by lazy {
        file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { id ->
                file.parentFile?.mkdirs()
                file.writeText(id)
            }
    }
}
