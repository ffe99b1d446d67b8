/*
 * Bundles a selection action, its text and an optional locator defaulting to null.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.ReaderLocator

data class DesktopReaderSelectionActionPayload(
    val action: DesktopReaderSelectionAction,
    val text: String,
    val locator: ReaderLocator? = null,
)
