/*
 * Draws one note of a lazy library list as a row that opens the note when tapped, with a different
 * badge for locked notes.
 */
package com.zenlefen.quire.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LibraryNoteItem(
    private val items: List<Note>,
    private val isSearching: Boolean,
    private val workspace: Workspace
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val note = items[index]
        // Status labels, or the note's snippet when there are none
        val subtitle = listOfNotNull(
            "Locked".takeIf { note.locked },
            "Pinned".takeIf { note.pinned },
            note.folder.takeIf { it.isNotEmpty() }.takeIf { isSearching }
        ).joinToString("  •  ").ifEmpty { workspace.snippet(note) }
        val action = remember(workspace, note) { LibraryOpenNote(workspace, note) }
        LibraryRow(
            title = note.title,
            subtitle = subtitle.ifEmpty { "Markdown note" },
            badge = if (note.locked) "◇" else "▤",
            action = action
        )
    }
}
