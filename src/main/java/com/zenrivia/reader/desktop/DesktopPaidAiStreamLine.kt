/*
 * Bundles an optional text chunk, cost and remaining free count, each defaulting to null when
 * absent.
 */
package com.zenrivia.reader.desktop

internal data class DesktopPaidAiStreamLine(
    val chunk: String? = null,
    val cost: Double? = null,
    val freeRemaining: Int? = null
)
