/*
 * Suspending no-op that ignores its Unit argument and returns Unit.
 */
package com.zenrivia.reader.desktop

@Suppress("RedundantSuspendModifier", "UNUSED_PARAMETER")
private suspend fun desktopGeminiCloudTtsAdapterEnsureWebSocketUnitLambda(value: Unit) = Unit
