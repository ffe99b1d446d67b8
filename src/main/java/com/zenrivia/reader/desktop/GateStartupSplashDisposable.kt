/*
 * Disposable-effect result that closes the startup splash on disposal; a null splash is skipped.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class GateStartupSplashDisposable(
    private val startupSplash: DesktopStartupSplash?,
) : DisposableEffectResult {
    override fun dispose() {
        startupSplash?.close()
    }
}
