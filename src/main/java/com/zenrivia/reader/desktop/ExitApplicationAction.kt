package com.zenrivia.reader.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Wraps exitApplication as a function value for callers expecting () -> Unit.
 */
internal class ExitApplicationAction(
    private val receiver: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
