/*
 * Wraps OPDS back navigation as a no-argument callback that captures the scope, controller and
 * state holder and forwards them to navigateOpdsBack on every invocation.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import kotlinx.coroutines.CoroutineScope

internal class NavigateOpdsBackRef(
    private val scope: CoroutineScope,
    private val opdsController: SharedOpdsController,
    private val opdsState: MutableState<SharedOpdsScreenState>,
) : () -> Unit { override fun invoke() {
        navigateOpdsBack(scope, opdsController, opdsState)
    } }
