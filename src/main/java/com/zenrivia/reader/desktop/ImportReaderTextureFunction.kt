/*
 * Wraps importDesktopReaderTexture as a (ReaderSettings) -> ReaderSettings? function bound to one
 * holder of custom texture ids, returning that call's settings or null.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.reader.ReaderSettings

internal class ImportReaderTextureFunction(
    private val readerCustomTextureIdsDelegate: MutableState<List<String>>
) : (ReaderSettings) -> ReaderSettings? {
    override fun invoke(settings: ReaderSettings): ReaderSettings? =
        EpistemeDesktopApp.importDesktopReaderTexture(readerCustomTextureIdsDelegate, settings)
}
