/*
 * Enum with two constants, NOTE and COMMENTS, visible only inside this file because it is private.
 */
package com.zenrivia.reader.desktop

private enum class DesktopPdfAnnotationSheetSection {
    NOTE,
    COMMENTS,
}
