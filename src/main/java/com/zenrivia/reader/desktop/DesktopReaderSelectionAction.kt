/*
 * Enumerates the four actions that a selection action payload can carry.
 */
package com.zenrivia.reader.desktop

enum class DesktopReaderSelectionAction {
    DEFINE,
    SPEAK,
    SEARCH,
    PALETTE,
}
