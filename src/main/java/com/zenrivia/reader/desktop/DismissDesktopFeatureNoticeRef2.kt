/*
 * A private () -> Unit callback that calls dismissDesktopFeatureNotice with the held nullable
 * notice state.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

private class DismissDesktopFeatureNoticeRef2(
    private val desktopFeatureNoticeStateDelegate: MutableState<DesktopFeatureNoticeState?>,
) : () -> Unit {
  override operator fun invoke() = dismissDesktopFeatureNotice(desktopFeatureNoticeStateDelegate)}
