/*
 * Wraps a Compose state holder as a callback over OPDS screen states; each invocation passes the
 * holder and the received state to emitOpds.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState

private class OpdsCatalogEmitter(
    private val opdsStateDelegate: MutableState<SharedOpdsScreenState>,
) : (SharedOpdsScreenState) -> Unit {
    override fun invoke(state: SharedOpdsScreenState) {
        emitOpds(opdsStateDelegate, state)
    }
}
