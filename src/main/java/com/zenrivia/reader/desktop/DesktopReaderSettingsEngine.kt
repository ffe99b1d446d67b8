/*
 * Names two settings engine kinds, TEXT and PDF, as enum constants.
 */
package com.zenrivia.reader.desktop

enum class DesktopReaderSettingsEngine {
    TEXT,
    PDF,
}
