package com.zenrivia.reader.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Changes of the app's state that the app's screens dispatch. */
sealed interface AppAction {
    /** A null colour goes back to the default seed colour. */
    data class AppSeedColorChanged(val color: Color?) : AppAction
}

fun reduce(state: SharedReaderScreenState, action: AppAction): SharedReaderScreenState = when (action) {
    is AppAction.AppSeedColorChanged -> state.copy(appSeedColorArgb = action.color?.toArgb())
}

@JvmName("reduceWith")
fun SharedReaderScreenState.reduce(action: AppAction): SharedReaderScreenState = reduce(this, action)
