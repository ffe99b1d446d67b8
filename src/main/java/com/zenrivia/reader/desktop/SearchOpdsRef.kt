package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import kotlinx.coroutines.CoroutineScope

internal class SearchOpdsRef(
    private val featurePolicy: SharedFeaturePolicy,
    private val scope: CoroutineScope,
    private val opdsController: SharedOpdsController,
    private val opdsState: MutableState<SharedOpdsScreenState>,
) : (String) -> Unit { override fun invoke(query: String) {
        // query goes through unchanged as the last argument, and the MutableState is passed whole so
        // no stale value is captured.
        searchOpds(featurePolicy, scope, opdsController, opdsState, query)
    } }
