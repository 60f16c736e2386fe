/*
 * Click handler that asks the workspace to open the note at its path.
 */
package com.zenlefen.quire.android

internal class LibraryOpenNote(
    private val workspace: Workspace,
    private val note: Note
) : () -> Unit {
    override fun invoke() { workspace.open(note.path) }
}
