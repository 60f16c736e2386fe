/*
 * Draws the whole app in Compose from one Workspace. Its fields (appearance, folder, path, query,
 * body, notice) decide what shows, and its methods change those fields when the user taps. Quire
 * picks the theme and keeps a local screen choice for settings, graph and chat. Otherwise it shows
 * NoteView when a note path is set and LibraryView when it is not. Each view keeps its own open
 * dialog and menu flag in remember, so they reset when the view leaves composition. A non-empty
 * workspace notice shows as an alert over every screen.
 */
package com.zenlefen.quire.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The app's UI: the library, the open note, and the settings, graph and chat screens.
 */
@Composable
fun Quire(workspace: Workspace) {
    // Only the exact texts "Light" and "Dark" force a theme; every other appearance value follows
    // the system setting.
    val dark = when (workspace.appearance) {
        "Light" -> false
        "Dark" -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            // NoteView and LibraryView share these platform actions, and their menu items call
            // them directly as callbacks.
            val actions = rememberPlatformActions(workspace)
            // Which screen shows over the library: "settings", "graph", "chat", or "" for none.
            var screen by remember { mutableStateOf("") }
            // Opening a note from the graph or chat screen first clears screen. The when below
            // checks screen before path, so without this the overlay would stay in front of the
            // note.
            val openNote: (String) -> Unit = { note -> screen = ""; workspace.open(note) }
            // System Back is intercepted only while there is somewhere inside the app to go back
            // to; at the library root with no overlay it is left to the system. The branches run
            // in a fixed order: an overlay closes first, then an open note, then the folder climbs
            // one level. For example, "Work/2024" becomes "Work", and "Work" becomes "" because
            // the default of substringBeforeLast applies when there is no slash.
            BackHandler(screen.isNotEmpty() || workspace.path != null || workspace.folder.isNotEmpty()) {
                when {
                    screen.isNotEmpty() -> screen = ""
                    workspace.path != null -> workspace.leaveNote()
                    else -> workspace.folder = workspace.folder.substringBeforeLast('/', "")
                }
            }
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                // Overlay screens are checked before the note path. If a note is open, closing the
                // overlay returns to that note rather than to the library.
                when {
                    screen == "settings" -> SettingsView(workspace) { screen = "" }
                    screen == "graph" -> GraphView(workspace, { screen = "" }, openNote)
                    screen == "chat" -> ChatView(workspace, { screen = "" }, openNote)
                    workspace.path != null -> NoteView(workspace, actions)
                    else -> LibraryView(workspace, actions) { screen = it }
                }
            }
            // The alert depends only on workspace.notice, so any workspace call that sets a notice
            // shows it here over any screen. Both OK and dismissing set it back to empty, which
            // removes the alert.
            if (workspace.notice.isNotEmpty()) AlertDialog(
                onDismissRequest = { workspace.notice = "" },
                confirmButton = { TextButton({ workspace.notice = "" }) { Text("OK") } },
                text = { Text(workspace.notice) },
            )
        }
    }
}

/**
 * Lists the folder being browsed, its subfolders first and then its notes, under a top bar. The
 * bar swaps its title for a search field while a query is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LibraryView(workspace: Workspace, actions: PlatformActions, show: (String) -> Unit) {
    // Which dialog is open: "folder", "rename", or "" for none.
    var dialog by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    // Searching means query is not null, so a search that has just started with "" already counts
    // as searching; Close sets it back to null.
    val searching = workspace.query != null
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                if (searching) {
                    // Each keystroke is written straight into workspace.query, and the note list
                    // below is taken from visibleNotes on the next composition.
                    OutlinedTextField(workspace.query.orEmpty(), { workspace.query = it }, placeholder = { Text("Search notes") }, singleLine = true)
                } else Text(workspace.folder.substringAfterLast('/').ifEmpty { "All notes" })
            },
            navigationIcon = {
                if (!searching && workspace.folder.isNotEmpty()) BackButton { workspace.folder = workspace.folder.substringBeforeLast('/', "") }
            },
            actions = {
                TextButton({ workspace.query = if (searching) null else "" }) { Text(if (searching) "Close" else "Search") }
                TextButton({ menu = true }) { Text("Menu") }
                DropdownMenu(menu, { menu = false }) {
                    // Each menu item closes the menu before running its action, so an action that
                    // opens a dialog or another screen never leaves the menu open behind it.
                    val item: @Composable (String, () -> Unit) -> Unit = { label, action ->
                        DropdownMenuItem({ Text(label) }, { menu = false; action() })
                    }
                    item("New folder") { dialog = "folder" }
                    // Rename and delete act on the folder being browsed, so they appear only
                    // inside a folder and never at the root.
                    if (workspace.folder.isNotEmpty()) {
                        item("Rename folder") { dialog = "rename" }
                        // Delete runs at once with no dialog; the tests show that
                        // workspace.removeFolder answers a folder holding notes with a notice and
                        // keeps the folder.
                        item("Delete folder") { workspace.removeFolder() }
                    }
                    // Import and export are passed to the platform actions as they are, so they
                    // run after the menu has closed.
                    item("Import", actions.importFile)
                    item("Export vault", actions.exportVault)
                    item("Graph") { show("graph") }
                    item("Chat") { show("chat") }
                    item("Settings") { show("settings") }
                }
            },
        )
        HorizontalDivider()
        // While searching, folders are left out, so the results list holds notes only.
        val folders = if (searching) emptyList() else workspace.folders
        val notes = workspace.visibleNotes()
        val folderItem = LibraryFolderItem(folders, workspace)
        val noteItem = LibraryNoteItem(notes, searching, workspace)
        // Folders come first, then notes, each group with its own key and content-type lookups
        // built from the same list that gives its count. Folder keys get a "folder/" prefix, and
        // note keys are the note path.
        @Suppress("UNCHECKED_CAST")
        LazyColumn(Modifier.weight(1f)) {
            items(
                folders.size,
                LibraryKeyLookup({ "folder/$it" }, folders) as (Int) -> Any,
                LibraryTypeLookup(LibraryNullLookup, folders),
            ) { index -> folderItem(this, index) }
            items(
                notes.size,
                LibraryNoteKeyLookup({ (it as Note).path }, notes) as (Int) -> Any,
                LibraryNoteTypeLookup(LibraryNoteNullLookup, notes),
            ) { index -> noteItem(this, index) }
        }
        // The list above takes the remaining height through weight(1f), so this button stays on
        // screen however long the list grows.
        Row(Modifier.fillMaxWidth().padding(16.dp), Arrangement.End) {
            ExtendedFloatingActionButton({ workspace.createNote() }) { Text("New note") }
        }
    }
    // Each dialog closes only when its call returns true. A failed create or rename keeps the
    // dialog open with the typed name still in it.
    when (dialog) {
        "folder" -> InputDialog("New folder", "Folder name", "Create", onDismiss = { dialog = "" }) { name ->
            if (workspace.action { workspace.vault.createFolder(workspace.folder, name); workspace.refresh() }) dialog = ""
        }
        "rename" -> InputDialog("Rename folder", "Folder name", "Rename", initial = workspace.folder.substringAfterLast('/'), onDismiss = { dialog = "" }) {
            if (workspace.renameFolder(it)) dialog = ""
        }
    }
}

/**
 * Shows the open note in one of three ways: an editor with a Markdown toolbar, a preview, or a
 * locked placeholder. The menu items depend on the note's lock state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NoteView(workspace: Workspace, actions: PlatformActions) {
    // Which dialog is open: "move", "lock", "unlock", "handwriting", "tidy", or "" for none.
    var dialog by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf(false) }
    // field holds the cursor and selection, which the body string alone cannot. It is used only
    // while its text still equals workspace.body.
    var field by remember { mutableStateOf(TextFieldValue(workspace.body)) }
    // The body can change outside the editor (append, sync, Tidy); the editor then follows it.
    val value = if (field.text == workspace.body) field else TextFieldValue(workspace.body, TextRange(workspace.body.length))
    // A locked note hides its content only while workspace.password is null. Once a passphrase is
    // held, the note shows and can be edited, but the menu offers Remove lock instead of Lock.
    val hidden = workspace.noteLocked && workspace.password == null
    Column(Modifier.fillMaxSize()) {
        // The title drops the folder and the last three characters, so "Work/Plan.md" shows as
        // "Plan".
        TopAppBar(
            title = { Text(workspace.path.orEmpty().substringAfterLast('/').dropLast(3), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { BackButton { workspace.leaveNote() } },
            actions = {
                if (!hidden) TextButton({ preview = !preview }) { Text(if (preview) "Edit" else "Preview") }
                TextButton({ menu = true }) { Text("Menu") }
                DropdownMenu(menu, { menu = false }) {
                    val item: @Composable (String, () -> Unit) -> Unit = { label, action ->
                        DropdownMenuItem({ Text(label) }, { menu = false; action() })
                    }
                    item("Move or rename") { dialog = "move" }
                    item(if (workspace.currentPinned) "Unpin" else "Pin") { workspace.pin() }
                    // Lock, share, attach, handwriting, Tidy and restore are offered only on an
                    // unlocked note. A locked note offers Remove lock instead, and only while its
                    // passphrase is held.
                    if (!workspace.noteLocked) {
                        item("Lock") { dialog = "lock" }
                        item("Share", actions.share)
                        item("Attach file", actions.attach)
                        item("Handwriting") { dialog = "handwriting" }
                        item("Tidy") { dialog = "tidy" }
                        item("Restore original") { workspace.restoreTidy() }
                    } else if (!hidden) item("Remove lock") { workspace.removeLock() }
                    if (!hidden) item("Dictate", actions.dictate)
                    // Delete is offered in every state, even while the note is hidden, and runs
                    // with no confirmation.
                    item("Delete") { workspace.delete() }
                }
            },
        )
        HorizontalDivider()
        when {
            hidden -> Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("This note is locked.")
                Button({ dialog = "unlock" }) { Text("Enter passphrase") }
            }
            preview -> MarkdownPreview(workspace, Modifier.fillMaxSize(), actions.openAttachment)
            else -> {
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Each mark formats the current selection and writes both the editor value and
                    // workspace.body. The new value places the selection, and the equal body keeps
                    // field in use on the next composition. For example, "a bc d" with 2 to 4
                    // selected and BOLD gives "a **bc** d" with 4 to 6 selected.
                    MarkdownMark.entries.forEach { mark ->
                        TextButton({
                            // This reads value, not field, so a mark applies to the current body
                            // even just after an outside change replaced the text.
                            val formatted = formatMarkdown(value.text, value.selection.start, value.selection.end, mark)
                            field = TextFieldValue(formatted.text, TextRange(formatted.selectionStart, formatted.selectionEnd))
                            workspace.body = formatted.text
                        }) { Text(mark.label) }
                    }
                }
                // Every edit updates field and body together, which keeps the text check above
                // true and leaves the cursor where the user put it.
                OutlinedTextField(
                    value,
                    { field = it; workspace.body = it.text },
                    Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    label = { Text("Note") },
                )
            }
        }
    }
    val close = { dialog = "" }
    when (dialog) {
        "move" -> MoveDialog(workspace, close)
        "lock" -> InputDialog("Lock note", "Passphrase", "Lock", true, "Use at least eight characters. Quire cannot recover a lost passphrase.", onDismiss = close) {
            // The dialog closes whatever the result. The tests show that a short passphrase here,
            // or a wrong one on unlock, is reported through workspace.notice.
            workspace.lock(it.toCharArray()); close()
        }
        "unlock" -> InputDialog("Unlock note", "Passphrase", "Unlock", true, onDismiss = close) {
            workspace.unlock(it.toCharArray()); close()
        }
        "handwriting" -> HandwritingDialog(workspace, close)
        "tidy" -> TidyDialog(workspace, close)
    }
}

/**
 * Lets the user retitle the open note and pick its folder, then passes both to workspace.move. The
 * dialog closes only when move returns true.
 */
@Composable
private fun MoveDialog(workspace: Workspace, close: () -> Unit) {
    // With no open note there is nothing to move, so nothing is drawn.
    val note = workspace.path ?: return
    // The title starts as the file name without its folder or last three characters. The
    // destination starts as the folder, so "Work/Plan.md" gives "Plan" and "Work", and a note at
    // the root gives an empty destination.
    var title by remember { mutableStateOf(note.substringAfterLast('/').dropLast(3)) }
    val destination = remember { mutableStateOf(note.substringBeforeLast('/', "")) }
    // The root comes first, ahead of every folder. The list is built once for the dialog's
    // lifetime, so a folder created while it is open is not shown.
    val folders = remember { listOf("") + workspace.allFolders() }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Move or rename") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
                // moveNoteItems receives the state object itself, not its value, so picking a row
                // there changes the destination that the Move button sends.
                LazyColumn(Modifier.heightIn(max = 240.dp)) { moveNoteItems(folders, destination) }
            }
        },
        confirmButton = { TextButton({ if (workspace.move(destination.value, title)) close() }) { Text("Move") } },
        dismissButton = { TextButton(close) { Text("Cancel") } },
    )
}

/**
 * One clickable row: the badge in the primary colour, then a title on one line and a subtitle on
 * up to two lines, both cut with an ellipsis.
 */
@Composable
internal fun LibraryRow(title: String, subtitle: String, badge: String, action: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = action).padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(badge, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
        // weight(1f) gives the text the width the badge leaves, so long titles are cut instead of
        // pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
internal fun BackButton(back: () -> Unit) {
    TextButton(back) { Text("Back") }
}

/**
 * A single-field dialog used for folder names and passphrases. The typed text lives in the
 * dialog's own state and reaches onConfirm only through the confirm button; the caller decides
 * whether to close the dialog.
 */
@Composable
internal fun InputDialog(
    title: String,
    label: String,
    confirmLabel: String,
    secret: Boolean = false,
    message: String = "",
    initial: String = "",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember takes initial only on the first composition, so a later change of initial does not
    // reset what was typed.
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value, { value = it }, label = { Text(label) }, singleLine = true,
                    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                )
                if (message.isNotEmpty()) Text(message, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton({ onConfirm(value) }, enabled = value.isNotBlank()) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}
