/*
 * Adapts importDesktopReaderTexture into a ReaderSettings -> ReaderSettings transform that also
 * receives the held custom texture id list, returning whatever settings it produces.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.reader.ReaderSettings

private class ImportDesktopReaderTextureRef(
    private val readerCustomTextureIdsDelegate: MutableState<List<String>>,
) : (ReaderSettings) -> ReaderSettings {
  override operator fun invoke(settings: ReaderSettings) = importDesktopReaderTexture(readerCustomTextureIdsDelegate,
      settings)}
