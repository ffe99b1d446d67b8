/*
 * When the Compose effect is disposed, writes a mode-switch log line with the mode key, current
 * reading mode and render plan label, then a snapshot log tagged surface_exit_ plus the mode key.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.zenrivia.reader.shared.reader.ReaderSessionState
import com.zenrivia.reader.shared.ui.ReaderContentRenderPlan

class DesktopReaderSurfaceExitEffect(
    private val renderPlanModeKey: String,
    private val session: ReaderSessionState,
    private val renderPlan: ReaderContentRenderPlan,
) : DisposableEffectResult {
    override fun dispose() {
        logReaderModeSwitch(
            "surface_exit modeKey=$renderPlanModeKey readingMode=${session.reader.settings.readingMode} " +
                "renderPlan=${desktopReaderSurfaceModeLabel(renderPlan)}",
        )
        logDesktopWebView2ModeSwitchSnapshot("surface_exit_$renderPlanModeKey")
    }
}
