package com.zenrivia.reader.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.pdf.PdfZoomSpec
import kotlin.math.pow

/** The page the scrubber points at while it is dragged. */
data class DesktopPdfPageScrubPreview(val pageIndex: Int)

/** While the page scrubber is dragged, a bubble in the middle of the viewport names its page. */
@Composable
internal fun BoxScope.DesktopPdfPageScrubOverlay(
    preview: DesktopPdfPageScrubPreview?,
    pageCount: Int,
    label: String,
) {
    if (preview == null || pageCount <= 0) return
    Text(
        text = label,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.inverseOnSurface,
        modifier = Modifier
            .align(Alignment.Center)
            .background(MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** Each wheel notch with Ctrl held zooms by this factor. */
private const val PDF_WHEEL_ZOOM_STEP = 1.1f

/**
 * Ctrl+wheel over the viewport zooms, anchored at the pointer: [onZoomGesture] gets the target
 * zoom (clamped by [zoomSpec]), the pointer in viewport coordinates, and whether it zooms in. The
 * wheel without Ctrl is left to the scroll containers.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.desktopPdfZoomGestures(
    scale: Float,
    zoomSpec: PdfZoomSpec,
    onZoomGesture: (Float, Offset, Boolean) -> Unit,
): Modifier = onPointerEvent(PointerEventType.Scroll) { event ->
    if (!event.keyboardModifiers.isCtrlPressed) return@onPointerEvent
    val change = event.changes.firstOrNull() ?: return@onPointerEvent
    val notches = change.scrollDelta.y
    if (notches == 0f) return@onPointerEvent
    val target = zoomSpec.clamp(scale * PDF_WHEEL_ZOOM_STEP.pow(-notches))
    change.consume()
    if (target != scale) onZoomGesture(target, change.position, target > scale)
}

/**
 * While a zoom preview runs, the committed page is drawn scaled to the preview zoom around the
 * anchor, so the gesture shows at once and the page is rendered again only when it settles.
 */
internal fun Modifier.desktopPdfZoomPreviewLayer(
    preview: DesktopPdfZoomPreview?,
    committedScale: Float,
    viewportRootOffset: Offset,
    pageRootOffset: Offset,
    canvasSize: IntSize,
    predictedPageRootOffset: Offset?,
    scrollBounds: DesktopPdfZoomScrollBounds?,
): Modifier {
    if (preview == null || committedScale <= 0f || canvasSize.width <= 0 || canvasSize.height <= 0) return this
    val ratio = preview.zoom / committedScale
    val anchorInPage = (preview.anchor?.let { viewportRootOffset + it } ?: pageRootOffset) - pageRootOffset
    val origin = TransformOrigin(
        (anchorInPage.x / canvasSize.width).coerceIn(0f, 1f),
        (anchorInPage.y / canvasSize.height).coerceIn(0f, 1f),
    )
    return graphicsLayer {
        scaleX = ratio
        scaleY = ratio
        transformOrigin = origin
    }
}

/**
 * A rendered page image (transparent where the page is blank), stretched over the page's laid-out box and its
 * themed background; each colour channel is mapped from black..white to the theme's text..page colour, so a dark
 * theme shows light ink.
 */
@Composable
internal fun DesktopPdfThemedPageImage(
    image: ImageBitmap,
    contentDescription: String,
    style: DesktopPdfThemeStyle,
    modifier: Modifier = Modifier,
) {
    Image(
        bitmap = image,
        contentDescription = contentDescription,
        contentScale = ContentScale.FillBounds,
        colorFilter = style.inkColorFilter(),
        modifier = modifier.readerPageBackground(style.pageBackgroundColor, style.pageTexture),
    )
}

private fun DesktopPdfThemeStyle.inkColorFilter(): ColorFilter? {
    val ink = pageTextColor.takeIf { it.isSpecified } ?: return null
    val paper = pageBackgroundColor
    return ColorFilter.colorMatrix(
        ColorMatrix(
            floatArrayOf(
                paper.red - ink.red, 0f, 0f, 0f, ink.red * 255f,
                0f, paper.green - ink.green, 0f, 0f, ink.green * 255f,
                0f, 0f, paper.blue - ink.blue, 0f, ink.blue * 255f,
                0f, 0f, 0f, 1f, 0f,
            ),
        ),
    )
}

/** A cached render can be drawn at once. */
internal val DesktopPdfCachedPageRender.isReady: Boolean get() = render.width > 0 && render.height > 0

internal val DesktopPdfCachedPageRender.displayImage: ImageBitmap? get() = render.image.takeIf { isReady }

/** A render's size for log lines. */
internal fun DesktopPdfPageRender?.formatLogSize(): String = if (this == null) "none" else "${width}x$height"
