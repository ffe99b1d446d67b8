/*
 * Adapts dismissDesktopFeatureNotice on the held nullable notice state into a () -> Unit callback.
 */
package com.zenrivia.reader.desktop

import androidx.compose.runtime.MutableState

internal class DismissDesktopFeatureNoticeRef(
    private val desktopFeatureNoticeStateDelegate: MutableState<DesktopFeatureNoticeState?>,
) : () -> Unit {
  override operator fun invoke() = dismissDesktopFeatureNotice(desktopFeatureNoticeStateDelegate)}
