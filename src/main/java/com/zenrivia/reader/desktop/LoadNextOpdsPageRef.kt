/*
 * Wraps the OPDS next-page load as a no-argument callback: the constructor captures every object
 * that loadNextOpdsPage needs.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import kotlinx.coroutines.CoroutineScope

internal class LoadNextOpdsPageRef(
    private val featurePolicy: SharedFeaturePolicy,
    private val scope: CoroutineScope,
    private val opdsController: SharedOpdsController,
    private val opdsState: MutableState<SharedOpdsScreenState>,
) : () -> Unit { override fun invoke() {
        // Each call forwards the same captured objects; the state holder itself goes through, so
        // the callee reads the current screen state.
        loadNextOpdsPage(featurePolicy, scope, opdsController, opdsState)
    } }
