/*
 * A dispose result that does nothing, for effects needing no cleanup.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
