/*
 * Passes a chunk index on to the given suspending start callback.
 */
package com.zenrivia.reader.desktop

private suspend fun desktopGeminiCloudTtsAdapterChunkStart(onChunkStart: suspend (Int) -> Unit, index: Int) =
    onChunkStart(index)
