package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.zenrivia.reader.shared.ui.readerString

// Cached composable lambdas used by the desktop PDF chrome UI.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$DesktopPdfChromeUiKt` {
    /**
     * Emits nothing. It is kept as one shared instance, so every composition reuses the same
     * lambda object. The underscore in a name stands for the minus sign of its key.
     */
    internal val `lambda$942099186`: @Composable ColumnScope.() -> Unit =
        composableLambdaInstance(
            key = 942099186,
            tracked = false,
            block = @Composable { _: ColumnScope ->
            },
        ) as @Composable ColumnScope.() -> Unit

    /**
     * Also empty, with its own key. Two lambdas must never share a key, since the key identifies
     * the group.
     */
    internal val `lambda$1172579655`: @Composable ColumnScope.() -> Unit =
        composableLambdaInstance(
            key = 1172579655,
            tracked = false,
            block = @Composable { _: ColumnScope ->
            },
        ) as @Composable ColumnScope.() -> Unit

    /**
     * The same Close icon as the clear-search lambda, but with a different content description, so
     * the two actions stay distinguishable for screen readers.
     */
    internal val `lambda$_1096186356`: @Composable () -> Unit =
        composableLambdaInstance(
            key = -1096186356,
            tracked = false,
            block = @Composable {
                Icon(
                    Icons.Filled.Close,
                    readerString("content_desc_close_search", "Close search"),
                )
            },
        ) as @Composable () -> Unit

    internal val `lambda$1178495625`: @Composable () -> Unit =
        composableLambdaInstance(
            key = 1178495625,
            tracked = false,
            block = @Composable {
                Icon(
                    Icons.Filled.Close,
                    readerString("tooltip_clear_search", "Clear search"),
                )
            },
        ) as @Composable () -> Unit

    internal val `lambda$1628996682`: @Composable () -> Unit =
        composableLambdaInstance(
            key = 1628996682,
            tracked = false,
            block = @Composable { Text(readerString("desktop_search_in_pdf", "Search in PDF")) },
        ) as @Composable () -> Unit

    internal val `lambda$_352717563`: @Composable () -> Unit =
        composableLambdaInstance(
            key = -352717563,
            tracked = false,
            block = @Composable {
                // AutoMirrored icons flip in right-to-left layouts, so "previous" keeps pointing
                // backwards in reading order.
                Icon(
                    Icons.AutoMirrored.Filled.NavigateBefore,
                    readerString("desktop_previous_search_result", "Previous search result"),
                )
            },
        ) as @Composable () -> Unit

    internal val `lambda$_488744860`: @Composable () -> Unit =
        composableLambdaInstance(
            key = -488744860,
            tracked = false,
            block = @Composable {
                Icon(
                    Icons.AutoMirrored.Filled.NavigateNext,
                    readerString("desktop_next_search_result", "Next search result"),
                )
            },
        ) as @Composable () -> Unit
}
