/*
 * Wraps opening an OPDS feed as a callback that takes the URL, with the feature policy, scope,
 * controller and state holder fixed at construction.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import kotlinx.coroutines.CoroutineScope

internal class OpenOpdsFeedUrlRef(
    private val featurePolicy: SharedFeaturePolicy,
    private val scope: CoroutineScope,
    private val opdsController: SharedOpdsController,
    private val opdsState: MutableState<SharedOpdsScreenState>,
) : (String) -> Unit { override fun invoke(url: String) {
        // The URL supplied at call time is the only varying argument and goes last, after the
        // captured objects.
        openOpdsFeedUrl(featurePolicy, scope, opdsController, opdsState, url)
    } }
