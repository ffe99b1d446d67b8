package com.zenrivia.reader.desktop

// Rethrows a failure delivered as a value.
@Suppress("RedundantSuspendModifier")
private suspend fun desktopGeminiCloudTtsAdapterRethrow(error: Throwable) {
    // Never returns normally; the same Throwable instance is thrown, not wrapped.
    throw error
}
