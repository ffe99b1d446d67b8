/*
 * Runs the OPDS screen's actions on the desktop: each one publishes the controller's loading state
 * at once, then runs the controller's fetch on the IO dispatcher and publishes the state it
 * returns into the shared MutableState. Back navigation skips the loading step and runs on the
 * scope's own dispatcher.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.opds.OpdsCatalog
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun emitOpds(opdsState: MutableState<SharedOpdsScreenState>, state: SharedOpdsScreenState) {
    opdsState.value = state
}

/** Shows the loading state at once, then the state the controller's fetch ends in. */
private fun launchOpdsLoad(
    scope: CoroutineScope,
    opdsController: SharedOpdsController,
    emit: (SharedOpdsScreenState) -> Unit,
    load: suspend SharedOpdsController.() -> SharedOpdsScreenState,
) {
    // The loading state is set on the caller's thread before the coroutine starts, so the screen
    // shows it at once; the fetch's result replaces it whenever the IO coroutine finishes.
    emit(opdsController.startLoading())
    scope.launch(Dispatchers.IO) { emit(opdsController.load()) }
}

internal fun openOpdsCatalog(
    featurePolicy: SharedFeaturePolicy,
    scope: CoroutineScope,
    opdsController: SharedOpdsController,
    opdsStateDelegate: MutableState<SharedOpdsScreenState>,
    catalog: OpdsCatalog,
) = launchOpdsLoad(scope, opdsController, OpdsStateEmitter(opdsStateDelegate)) { openCatalog(catalog) }

internal fun openOpdsFeedUrl(
    featurePolicy: SharedFeaturePolicy,
    scope: CoroutineScope,
    opdsController: SharedOpdsController,
    opdsState: MutableState<SharedOpdsScreenState>,
    url: String,
) = launchOpdsLoad(scope, opdsController, OpdsStateEmitter(opdsState)) { openFeed(url) }

internal fun searchOpds(
    featurePolicy: SharedFeaturePolicy,
    scope: CoroutineScope,
    opdsController: SharedOpdsController,
    opdsState: MutableState<SharedOpdsScreenState>,
    query: String,
) = launchOpdsLoad(scope, opdsController, OpdsStateEmitter(opdsState)) { search(query) }

internal fun loadNextOpdsPage(
    featurePolicy: SharedFeaturePolicy,
    scope: CoroutineScope,
    opdsController: SharedOpdsController,
    opdsState: MutableState<SharedOpdsScreenState>,
) = launchOpdsLoad(scope, opdsController, LoadNextOpdsPageEmitter(opdsState)) { loadNextPage() }

internal fun navigateOpdsBack(
    scope: CoroutineScope,
    opdsController: SharedOpdsController,
    opdsState: MutableState<SharedOpdsScreenState>,
) {
    val emit = NavigateOpdsBackEmitter(opdsState)
    // Unlike the loads, going back shows no loading state and is launched on the scope's default
    // dispatcher rather than Dispatchers.IO.
    scope.launch { emit(opdsController.navigateBack()) }
}
