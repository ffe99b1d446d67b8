/*
 * Pairs an optional cost with an optional remaining free count; both default to null.
 */
package com.zenrivia.reader.desktop

internal data class DesktopPaidAiUsage(
    val cost: Double? = null,
    val freeRemaining: Int? = null
)
