/*
 * Wraps the feature policy, coroutine scope, OPDS controller and OPDS screen-state holder into an
 * object of type (OpdsCatalog) -> Unit, so UI code can take it as a plain callback; each call
 * forwards the chosen catalog with those four captured values, by name, to openOpdsCatalog.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.opds.OpdsCatalog
import com.zenrivia.reader.shared.opds.SharedOpdsController
import com.zenrivia.reader.shared.opds.SharedOpdsScreenState
import kotlinx.coroutines.CoroutineScope

internal class OpenOpdsCatalogAction(
    private val featurePolicy: SharedFeaturePolicy,
    private val scope: CoroutineScope,
    private val opdsController: SharedOpdsController,
    private val opdsStateDelegate: MutableState<SharedOpdsScreenState>,
) : (OpdsCatalog) -> Unit {
    override fun invoke(catalog: OpdsCatalog) {
        openOpdsCatalog(
            featurePolicy = featurePolicy,
            scope = scope,
            opdsController = opdsController,
            opdsStateDelegate = opdsStateDelegate,
            catalog = catalog,
        )
    }
}
