/*
 * Private disposable-effect result that closes the startup splash on disposal; a null splash is
 * skipped.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult

private class LaunchStartupSplashDisposable(
    private val startupSplash: DesktopStartupSplash?,
) : DisposableEffectResult {
    override fun dispose() {
        startupSplash?.close()
    }
}
