/*
 * A private ReaderSettings -> ReaderSettings transform that hands the held custom texture id list
 * and the settings to importDesktopReaderTexture.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.reader.ReaderSettings

private class ImportDesktopReaderTextureRef2(
    private val readerCustomTextureIdsDelegate: MutableState<List<String>>,
) : (ReaderSettings) -> ReaderSettings {
  override operator fun invoke(settings: ReaderSettings) = importDesktopReaderTexture(readerCustomTextureIdsDelegate,
      settings)}
