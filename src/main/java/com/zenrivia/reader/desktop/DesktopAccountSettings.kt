/*
 * Draws the Account settings panel and the shelves bar; neither does any work itself, each only
 * shows state and forwards clicks to callbacks. The account panel picks between a sign-in form and
 * a signed-in view by reading the auth repository's session, and its text fields edit the
 * repository's own e-mail and password states, which the sign-in function later reads. The shelves
 * bar keeps the new shelf's name in local state and lists one button per shelf with a count of its
 * book references.
 */
package com.zenrivia.reader.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.ShelfRecord
import javax.swing.JFileChooser

/**
 * Settings, Account: sign in with e-mail and password (or, signed in, the account's e-mail and
 * credits with refresh and sign out), sync now, and folder sync on or off with its folder.
 */
@Composable
internal fun DesktopAccountSettings(
    auth: DesktopFirebaseAuthRepository,
    profile: DesktopAccountProfile?,
    busy: Boolean,
    syncBusy: Boolean,
    message: String?,
    folderSyncEnabled: Boolean,
    folder: String?,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onRefresh: () -> Unit,
    onSyncNow: () -> Unit,
    onFolderSyncChange: (Boolean) -> Unit,
    onFolderChosen: (String) -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Account", style = MaterialTheme.typography.titleMedium)
        // Reading session.value during composition makes the panel recompose when sign-in or
        // sign-out changes the session.
        val session = auth.session.value
        if (session == null) {
            // The fields write straight into the repository's states rather than local copies, so
            // what is typed is what signInDesktopAccount sends.
            OutlinedTextField(auth.email.value, { auth.email.value = it }, label = { Text("E-mail") }, singleLine = true)
            OutlinedTextField(
                auth.password.value, { auth.password.value = it }, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // Needs a non-blank e-mail only; an empty password still enables the button.
            Button(onClick = onSignIn, enabled = !busy && auth.email.value.isNotBlank()) { Text("Sign in") }
        } else {
            Text("Signed in as ${session.email}")
            // profile is null between sign-in and the end of its refresh, and after an ended
            // session.
            Text(profile?.let { "Credits: ${it.credits}" } ?: "Profile not loaded yet")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Refresh and sign out share the single busy flag with sign-in, so none of them
                // starts while another runs.
                OutlinedButton(onClick = onRefresh, enabled = !busy) { Text("Refresh") }
                OutlinedButton(onClick = onSignOut, enabled = !busy) { Text("Sign out") }
            }
        }
        if (busy) Text("Working…")
        message?.let { Text(it) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sync has its own flag, so it is not blocked by account work.
            Button(onClick = onSyncNow, enabled = !syncBusy) { Text("Sync now") }
            if (syncBusy) Text("Syncing…")
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The switch is controlled: it shows folderSyncEnabled, and a flip shows only once the
            // caller changes that value.
            Switch(checked = folderSyncEnabled, onCheckedChange = onFolderSyncChange)
            Text("Folder sync: ${folder ?: "no folder chosen"}")
            // The chooser is modal with no parent window and blocks until closed; only an approved
            // choice calls onFolderChosen, and DIRECTORIES_ONLY means the path is a folder.
            TextButton(onClick = {
                val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) onFolderChosen(chooser.selectedFile.path)
            }) { Text("Choose folder…") }
        }
    }
}

/** The library's shelves: make one by name, and put the selected books on a shelf. */
@Composable
internal fun DesktopShelvesBar(
    shelfRecords: List<ShelfRecord>,
    shelfRefs: List<BookShelfRef>,
    selectedBookIds: Set<String>,
    onCreate: (String) -> Unit,
    onAddSelected: (ShelfRecord) -> Unit,
) {
    // Kept across recompositions of this bar only; it is not saved anywhere.
    var name by remember { mutableStateOf("") }
    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name, { name = it }, label = { Text("Shelf") }, singleLine = true)
        // onCreate receives the trimmed name and the field clears at once, whatever the callback
        // does with it.
        OutlinedButton(onClick = { onCreate(name.trim()); name = "" }, enabled = name.isNotBlank()) { Text("New shelf") }
        // Each shelf's button is disabled while no book is selected.
        shelfRecords.forEach { shelf ->
            TextButton(onClick = { onAddSelected(shelf) }, enabled = selectedBookIds.isNotEmpty()) {
                // Counts entries in shelfRefs carrying this shelf's id; two such refs on a shelf
                // named Fiction show "Add to Fiction (2)".
                Text("Add to ${shelf.name} (${shelfRefs.count { it.shelfId == shelf.id }})")
            }
        }
    }
}
