/*
 * Adapts updateAiByokSettings into a (ReaderAiByokSettings) -> Unit callback. The constructor
 * captures the TTS adapter, scope, settings state, snackbar host, string resolver, reader windows,
 * feature policy, build profile, credit cloud TTS flag, screen state and BYOK store, and each call
 * passes them in that order with the new settings last.
 */
package com.zenrivia.reader.desktop

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ui.SharedStringResolver
import kotlinx.coroutines.CoroutineScope

private class UpdateAiByokSettingsRef(
    private val desktopTtsAdapter: DesktopGeminiCloudTtsAdapter, private val scope: CoroutineScope, private val aiByokSettingsDelegate: MutableState<ReaderAiByokSettings>, private val snackbarHostState: SnackbarHostState, private val desktopStringResolver: SharedStringResolver, private val readerWindowsDelegate: MutableState<List<DesktopReaderWindowState>>, private val featurePolicy: SharedFeaturePolicy, private val desktopBuildProfile: DesktopBuildProfile, private val desktopCreditCloudTtsControlsAvailable: Boolean, private val stateDelegate: MutableState<SharedReaderScreenState>, private val aiByokStore: DesktopAiByokStore,
) : (ReaderAiByokSettings) -> Unit {
  /**
   * desktopCreditCloudTtsControlsAvailable is a plain Boolean fixed at construction, unlike the
   * state holders, so a changed value needs a new instance.
   */
  override operator fun invoke(settings: ReaderAiByokSettings) = updateAiByokSettings(desktopTtsAdapter,
      scope, aiByokSettingsDelegate, snackbarHostState, desktopStringResolver, readerWindowsDelegate,
      featurePolicy, desktopBuildProfile, desktopCreditCloudTtsControlsAvailable, stateDelegate,
      aiByokStore, settings)}
