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
internal object `ComposableSingletons$DesktopPdfChromeUiKt` {
    /**
     * Emits nothing. It is kept as one shared instance, so every composition reuses the same
     * lambda object. The underscore in a name stands for the minus sign of its key.
     */
    internal val `lambda$942099186`: @Composable ColumnScope.() -> Unit =
        {
        }

    /**
     * Also empty, with its own key. Two lambdas must never share a key, since the key identifies
     * the group.
     */
    internal val `lambda$1172579655`: @Composable ColumnScope.() -> Unit =
        {
        }

    /**
     * The same Close icon as the clear-search lambda, but with a different content description, so
     * the two actions stay distinguishable for screen readers.
     */
    internal val `lambda$_1096186356`: @Composable () -> Unit =
        {
            Icon(
                Icons.Filled.Close,
                readerString("content_desc_close_search", "Close search"),
            )
        }

    internal val `lambda$1178495625`: @Composable () -> Unit =
        {
            Icon(
                Icons.Filled.Close,
                readerString("tooltip_clear_search", "Clear search"),
            )
        }

    internal val `lambda$1628996682`: @Composable () -> Unit =
        { Text(readerString("desktop_search_in_pdf", "Search in PDF")) }

    internal val `lambda$_352717563`: @Composable () -> Unit =
        {
            // AutoMirrored icons flip in right-to-left layouts, so "previous" keeps pointing
            // backwards in reading order.
            Icon(
                Icons.AutoMirrored.Filled.NavigateBefore,
                readerString("desktop_previous_search_result", "Previous search result"),
            )
        }

    internal val `lambda$_488744860`: @Composable () -> Unit =
        {
            Icon(
                Icons.AutoMirrored.Filled.NavigateNext,
                readerString("desktop_next_search_result", "Next search result"),
            )
        }
}
