/*
 * Private disposable-effect result whose dispose does nothing.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult

private class ReaderKeyDispatcherNoOpDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
