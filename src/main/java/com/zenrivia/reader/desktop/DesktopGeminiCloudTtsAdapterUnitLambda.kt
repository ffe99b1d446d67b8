/*
 * Suspending no-op that returns Unit without doing anything else.
 */
package com.zenrivia.reader.desktop

private suspend fun desktopGeminiCloudTtsAdapterUnitLambda() = Unit
