/*
 * Adapts ApplicationScope into a no-argument function that exits the application when invoked.
 */
package com.zenrivia.reader.desktop

import androidx.compose.ui.window.ApplicationScope

internal class ExitApplicationAction(
    private val applicationScope: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        applicationScope.exitApplication()
    }
}
