package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

import com.zenrivia.reader.shared.opds.SharedOpdsScreenState

// Callback that pushes each new OPDS screen state into the held state holder.
internal class OpdsStateEmitter(
    private val opdsState: MutableState<SharedOpdsScreenState>
) : (SharedOpdsScreenState) -> Unit {
    /**
     * Being a function type, this object can be passed wherever a state callback is expected.
     */
    override fun invoke(state: SharedOpdsScreenState) {
        emitOpds(opdsState, state)
    }
}
