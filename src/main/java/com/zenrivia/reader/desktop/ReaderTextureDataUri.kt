package com.zenrivia.reader.desktop

internal class ReaderTextureDataUri(
    private val receiver: DesktopReaderTextures,
) : (String) -> String {
  /**
   * Each call goes to the one DesktopReaderTextures given at construction.
   */
  override operator fun invoke(textureId: String) = receiver.dataUriFor(textureId)}
