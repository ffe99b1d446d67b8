package com.zenrivia.reader.desktop

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select

// Waits until the turn completes, or rethrows the failure reported through `failure`.
internal suspend fun awaitTurnCompleteOrFailure(
    turnComplete: CompletableDeferred<Unit>,
    failure: CompletableDeferred<Throwable>,
) {
    // If both are already complete, select takes the first clause, so completion wins over
    // failure.
    select<Unit> {
        turnComplete.onAwait {}
        failure.onAwait { throw it }
    }
}
