package com.zenrivia.reader.desktop

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.zenrivia.reader.shared.reader.ReaderSettings
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.URLConnection
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.jetbrains.skia.Image

/** A reader theme: its name, the page's background colour and the text colour (ARGB). */
data class ThemeDefinition(val name: String, val backgroundArgb: Int, val textArgb: Int)

/** The themes every reader offers; the user's own come after them. */
internal val builtInReaderThemes = listOf(
    ThemeDefinition("Light", 0xFFFFFFFF.toInt(), 0xFF1C1B1F.toInt()),
    ThemeDefinition("Sepia", 0xFFF4ECD8.toInt(), 0xFF5B4636.toInt()),
    ThemeDefinition("Dark", 0xFF1E1E1E.toInt(), 0xFFE6E1E5.toInt()),
)

internal fun ReaderSettings.withTheme(theme: ThemeDefinition) =
    copy(themeName = theme.name, backgroundArgb = theme.backgroundArgb, textArgb = theme.textArgb)

/** The user's own reader themes, kept as JSON in the app's data folder. */
internal class DesktopReaderThemeStore(val file: File = File(desktopDataDir(), "reader-themes.json")) {
    fun load(): List<ThemeDefinition> = if (!file.exists()) emptyList() else
        Json.parseToJsonElement(file.readText()).jsonArray.map { element ->
            val theme = element.jsonObject
            ThemeDefinition(
                theme.getValue("name").jsonPrimitive.content,
                theme.getValue("background").jsonPrimitive.int,
                theme.getValue("text").jsonPrimitive.int,
            )
        }

    fun save(themes: List<ThemeDefinition>) {
        file.parentFile?.mkdirs()
        file.writeText(
            JsonArray(
                themes.map { buildJsonObject { put("name", it.name); put("background", it.backgroundArgb); put("text", it.textArgb) } },
            ).toString(),
        )
    }
}

/** The reader's texture images: copies kept in the data folder's textures/ folder, each known by its file name (its id). */
class DesktopReaderTextures(val dir: File = File(desktopDataDir(), "textures")) {
    fun ids(): List<String> = dir.listFiles { file -> file.isFile }?.map { it.name }?.sorted().orEmpty()

    /** Copies the image in under a new id and returns the id. */
    fun import(source: File): String {
        dir.mkdirs()
        val id = "${UUID.randomUUID()}.${source.extension.lowercase()}"
        source.copyTo(File(dir, id))
        return id
    }

    /** The texture as a data: URI, for pages shown as HTML. */
    fun dataUriFor(id: String): String {
        val mime = URLConnection.guessContentTypeFromName(id) ?: "image/${File(id).extension}"
        return "data:$mime;base64," + Base64.getEncoder().encodeToString(File(dir, id).readBytes())
    }

    fun image(id: String): ImageBitmap? =
        runCatching { Image.makeFromEncoded(File(dir, id).readBytes()).toComposeImageBitmap() }.getOrNull()
}

/** Like EpistemeDesktopApp.importDesktopReaderTexture; with no image chosen the settings stay as they are. */
fun importDesktopReaderTexture(readerCustomTextureIds: MutableState<List<String>>, settings: ReaderSettings): ReaderSettings =
    EpistemeDesktopApp.importDesktopReaderTexture(readerCustomTextureIds, settings) ?: settings

internal fun chooseDesktopTextureFile(): File? {
    val dialog = FileDialog(null as Frame?, "Choose a texture image", FileDialog.LOAD).apply {
        setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "gif", "bmp", "webp") }
    }
    dialog.isVisible = true
    return dialog.files.firstOrNull()
}

/** The page's background: the theme's colour, with the texture tiled over it when one is applied. */
@Composable
internal fun Modifier.readerPageBackground(settings: ReaderSettings): Modifier =
    readerPageBackground(Color(settings.backgroundArgb), rememberReaderTexture(settings.textureId))

/** The texture's image, decoded once per id. */
@Composable
internal fun rememberReaderTexture(textureId: String?): ImageBitmap? {
    val textures = remember { DesktopReaderTextures() }
    return remember(textureId) { textureId?.let(textures::image) }
}

internal fun Modifier.readerPageBackground(color: Color, texture: ImageBitmap?): Modifier {
    val colored = background(color)
    return if (texture == null) colored else colored.background(ShaderBrush(ImageShader(texture, TileMode.Repeated, TileMode.Repeated)))
}
