package com.zenrivia.reader.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Window
import java.io.File
import java.util.Properties
import java.util.concurrent.atomic.AtomicReference

/** A window's position and size in dp, and whether it is maximized. */
data class DesktopWindowStateSnapshot(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val maximized: Boolean,
) {
    val position: WindowPosition get() = WindowPosition(x.dp, y.dp)
    val size: DpSize get() = DpSize(width.dp, height.dp)

    companion object {
        /** Null while the window has no absolute position yet (before it is first shown) or is fullscreen. */
        fun fromWindowState(windowState: WindowState): DesktopWindowStateSnapshot? {
            val position = windowState.position as? WindowPosition.Absolute ?: return null
            if (windowState.placement == WindowPlacement.Fullscreen || windowState.size == DpSize.Unspecified) return null
            return DesktopWindowStateSnapshot(
                position.x.value,
                position.y.value,
                windowState.size.width.value,
                windowState.size.height.value,
                windowState.placement == WindowPlacement.Maximized,
            )
        }
    }
}

/** Keeps a window's last snapshot in a properties file of the app's data folder. */
class DesktopWindowStateStore(private val file: File = File(desktopDataDir(), "main-window.properties")) {
    fun save(snapshot: DesktopWindowStateSnapshot) {
        file.parentFile?.mkdirs()
        val properties = Properties()
        properties["x"] = snapshot.x.toString()
        properties["y"] = snapshot.y.toString()
        properties["width"] = snapshot.width.toString()
        properties["height"] = snapshot.height.toString()
        properties["maximized"] = snapshot.maximized.toString()
        file.outputStream().use { properties.store(it, "window state") }
    }

    fun load(): DesktopWindowStateSnapshot? = runCatching {
        val properties = Properties().apply { file.inputStream().use { load(it) } }
        DesktopWindowStateSnapshot(
            properties.getProperty("x").toFloat(),
            properties.getProperty("y").toFloat(),
            properties.getProperty("width").toFloat(),
            properties.getProperty("height").toFloat(),
            properties.getProperty("maximized").toBoolean(),
        )
    }.getOrNull()
}

/** A reader window's bounds and frame state from before it went fullscreen. */
class DesktopReaderFullscreenSnapshot(
    val bounds: Rectangle,
    val extendedState: Int,
)

/** Makes the window fill its screen, keeping what it looked like before in the snapshot holder. */
fun Window.beginDesktopReaderFullscreenEnter(fullscreenSnapshot: AtomicReference<DesktopReaderFullscreenSnapshot?>) {
    if (!fullscreenSnapshot.compareAndSet(null, DesktopReaderFullscreenSnapshot(bounds, (this as? Frame)?.extendedState ?: 0))) return
    graphicsConfiguration.device.fullScreenWindow = this
}

/** Leaves fullscreen and puts the window back as the snapshot has it; nothing when it isn't fullscreen. */
fun Window.beginDesktopReaderFullscreenExit(fullscreenSnapshot: AtomicReference<DesktopReaderFullscreenSnapshot?>) {
    val snapshot = fullscreenSnapshot.getAndSet(null) ?: return
    val device = graphicsConfiguration.device
    if (device.fullScreenWindow === this) device.fullScreenWindow = null
    bounds = snapshot.bounds
    (this as? Frame)?.extendedState = snapshot.extendedState
}
