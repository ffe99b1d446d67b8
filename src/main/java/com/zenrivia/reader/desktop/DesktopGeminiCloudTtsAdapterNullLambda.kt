/*
 * Suspending function that always returns null, typed as Any?.
 */
package com.zenrivia.reader.desktop

private suspend fun desktopGeminiCloudTtsAdapterNullLambda(): Any? = null
