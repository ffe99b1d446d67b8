package com.zenrivia.reader.desktop

/** A notice the main window shows until it is dismissed, such as the outcome of an import. */
data class DesktopFeatureNoticeState(
    val message: String,
)
