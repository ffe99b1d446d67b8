/*
 * A function object that publishes the screen state after OPDS back navigation into the held
 * mutable state via emitOpds.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState

class NavigateOpdsBackEmitter(
    private val opdsState: MutableState<SharedOpdsScreenState>,
) : (SharedOpdsScreenState) -> Unit {
    override fun invoke(state: SharedOpdsScreenState) {
        emitOpds(opdsState, state)
    }
}
