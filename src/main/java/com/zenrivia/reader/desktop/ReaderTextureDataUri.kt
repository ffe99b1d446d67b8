/*
 * Maps a texture id to its data URI string through DesktopReaderTextures.dataUriFor.
 */
package com.zenrivia.reader.desktop

internal class ReaderTextureDataUri(
    private val textures: DesktopReaderTextures,
) : (String) -> String {
  override operator fun invoke(textureId: String) = textures.dataUriFor(textureId)}
