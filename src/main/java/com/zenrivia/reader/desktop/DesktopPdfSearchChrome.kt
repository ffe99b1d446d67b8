/*
 * Supplies the icon and text slot lambdas for the desktop PDF search bar. Each is built once as a
 * stored value, so every recomposition passes the same instance. Every label is looked up by key
 * through readerString, with English text passed alongside.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenrivia.reader.shared.ui.readerString

// Cached composable lambdas used by the desktop PDF chrome UI.
internal object DesktopPdfSearchChrome {
    /**
     * Emits nothing. It is kept as one shared instance, so every composition reuses the same
     * lambda object.
     */
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit =
        {
        }

    /** Also empty. */
    internal val otherEmptyColumnContent: @Composable ColumnScope.() -> Unit =
        {
        }

    /**
     * Draws the same Close glyph as clearSearchIcon. Only the content description tells the two
     * buttons apart for screen readers.
     */
    internal val closeSearchIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Filled.Close,
                readerString("content_desc_close_search", "Close search"),
            )
        }

    /**
     * Shares the Close icon with closeSearchIcon, so its label must stay distinct.
     */
    internal val clearSearchIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Filled.Close,
                readerString("tooltip_clear_search", "Clear search"),
            )
        }

    /**
     * Plain Text rather than an Icon, so there is no content description here.
     */
    internal val searchPlaceholder: @Composable () -> Unit =
        { Text(readerString("desktop_search_in_pdf", "Search in PDF")) }

    /**
     * AutoMirrored icons flip in right-to-left layouts, so this arrow always points toward the
     * reading start.
     */
    internal val previousResultIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.AutoMirrored.Filled.NavigateBefore,
                readerString("desktop_previous_search_result", "Previous search result"),
            )
        }

    /**
     * Mirrors in right-to-left layouts like previousResultIcon.
     */
    internal val nextResultIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.AutoMirrored.Filled.NavigateNext,
                readerString("desktop_next_search_result", "Next search result"),
            )
        }
}
