package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

/** A notice the main window shows until it is dismissed, such as the outcome of an import. */
data class DesktopFeatureNoticeState(
    val message: String,
)

/** Hides the notice. */
fun dismissDesktopFeatureNotice(desktopFeatureNoticeState: MutableState<DesktopFeatureNoticeState?>) {
    desktopFeatureNoticeState.value = null
}
