/*
 * Shows a menu button for one highlight annotation, with a dropdown that either passes the
 * annotation to the selection callback or stores it in the caller's delete-confirmation state. The
 * only local state is whether the menu is open.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.zenrivia.reader.shared.pdf.SharedPdfAnnotation

/**
 * Nothing is deleted here; the row only writes the annotation into deleteHighlightConfirmFor, and
 * the state's owner decides what follows.
 */
@Composable
internal fun HighlightRow(
    annotation: SharedPdfAnnotation,
    onAnnotationSelected: (SharedPdfAnnotation) -> Unit,
    deleteHighlightConfirmFor: MutableState<SharedPdfAnnotation?>,
) {
    Box {
        // Keyed on annotation.id, so if this row is reused for a different highlight, the open
        // flag starts again at false.
        val highlightMenuExpanded = remember(annotation.id) { mutableStateOf(false) }
        IconButton(
            onClick = {
                highlightMenuExpanded.value = true
            },
            content = {
                HighlightMenuIcon()
            },
        )
        // Both items close the menu after acting, and tapping outside also clears the flag.
        DropdownMenu(
            expanded = highlightMenuExpanded.value,
            onDismissRequest = {
                highlightMenuExpanded.value = false
            },
            content = {
                DropdownMenuItem(
                    text = {
                        HighlightMenuItemLabel(annotation)
                    },
                    onClick = {
                        onAnnotationSelected(annotation)
                        highlightMenuExpanded.value = false
                    },
                )
                DropdownMenuItem(
                    text = {
                        DeleteHighlightLabel()
                    },
                    onClick = {
                        deleteHighlightConfirmFor.value = annotation
                        highlightMenuExpanded.value = false
                    },
                )
            },
        )
    }
}
