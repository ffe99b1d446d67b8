/*
 * Adapts a Compose MutableState into a (SharedOpdsScreenState) -> Unit callback; each call hands
 * the holder and the new state to emitOpds.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState

private class OpdsFeedUrlEmitter(
    private val opdsStateDelegate: MutableState<SharedOpdsScreenState>,
) : (SharedOpdsScreenState) -> Unit {
    override fun invoke(state: SharedOpdsScreenState) {
        emitOpds(opdsStateDelegate, state)
    }
}
