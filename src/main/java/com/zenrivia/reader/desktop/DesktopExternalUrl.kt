package com.zenrivia.reader.desktop

import java.awt.Desktop
import java.net.URI

/** A link target as the browser takes it: trimmed, and "www." addresses given https. */
internal fun normalizedExternalUrl(raw: String): String {
    val url = raw.trim()
    return if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url
}

/** Asks the system browser to open [url]; does nothing where the desktop has no browser. */
internal fun openExternalUrl(url: String) {
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else return
    if (!desktop.isSupported(Desktop.Action.BROWSE)) return
    runCatching { desktop.browse(URI(url)) }
}
