/*
 * Wraps updateAiByokSettings as a function value that takes new AI BYOK settings, so a settings
 * screen can pass one object as its change callback. All collaborators are fixed at construction:
 * the TTS adapter, coroutine scope, settings and state holders, snackbar and string resolver,
 * reader windows, feature policy, build profile, the credit cloud TTS availability flag and the
 * settings store. Each call forwards them by name, with the new settings as next.
 */
package com.zenrivia.reader.desktop

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope

internal class ReaderAiByokSettingsHandler(
    private val desktopTtsAdapter: DesktopGeminiCloudTtsAdapter,
    private val scope: CoroutineScope,
    private val aiByokSettings: MutableState<ReaderAiByokSettings>,
    private val snackbarHostState: SnackbarHostState,
    private val desktopStringResolver: SharedStringResolver,
    private val readerWindows: MutableState<List<DesktopReaderWindowState>>,
    private val featurePolicy: SharedFeaturePolicy,
    private val desktopBuildProfile: DesktopBuildProfile,
    private val desktopCreditCloudTtsControlsAvailable: Boolean,
    private val state: MutableState<SharedReaderScreenState>,
    private val aiByokStore: DesktopAiByokStore,
) : (ReaderAiByokSettings) -> Unit {
    override fun invoke(settings: ReaderAiByokSettings) {
        // Named arguments keep the many same-typed parameters, such as the MutableState holders,
        // from being swapped.
        updateAiByokSettings(
            desktopTtsAdapter = desktopTtsAdapter,
            scope = scope,
            aiByokSettings = aiByokSettings,
            snackbarHostState = snackbarHostState,
            desktopStringResolver = desktopStringResolver,
            readerWindows = readerWindows,
            featurePolicy = featurePolicy,
            desktopBuildProfile = desktopBuildProfile,
            desktopCreditCloudTtsControlsAvailable = desktopCreditCloudTtsControlsAvailable,
            state = state,
            aiByokStore = aiByokStore,
            next = settings,
        )
    }
}
