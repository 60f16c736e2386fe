/*
 * Drives the library and note screens through their visible texts, starting each test from a vault
 * prepared before launch. Results are checked both in the Workspace and on disk. The tests cover
 * browsing, search, toolbar formatting, saving on stop, folder and note management, pinning, and
 * state kept across recreation.
 */
package com.zenlefen.quire.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest : AppTest() {
    /**
     * Replaces the text of the one node that accepts input, whether the search field, the editor
     * or a dialog field; the lookup fails if more than one such node shows.
     */
    private fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.waitForIdle()
    }

    @Test
    fun browsesIntoAFolderAndBackUpWithPinnedNotesFirst() {
        vault.createFolder("", "Work")
        vault.createNote("Work", "Plan", "# Weekly plan\nShip it")
        vault.createNote("Work", "Ideas", "Sketches")
        vault.setPinned("Work/Ideas.md", true)
        launch()
        click("Work")
        assertEquals("Work", workspace.folder)
        // The pinned Ideas is listed first, the Pinned marker shows, and Plan's row has a text of
        // exactly Weekly plan.
        assertEquals(listOf("Work/Ideas.md", "Work/Plan.md"), workspace.visibleNotes().map(Note::path))
        assertTrue(shows("Pinned"))
        assertTrue(shows("Weekly plan"))
        click("Back")
        assertEquals("", workspace.folder)
        assertTrue(shows("Work"))
    }

    @Test
    fun searchMatchesPathsAndUnlockedBodies() {
        vault.createNote("", "Recipes", "Pancakes with syrup")
        vault.createNote("", "Travel", "Train to Lyon")
        launch()
        click("Search")
        type("syrup")
        // Only Recipes mentions syrup, and only in its body, so the search reads bodies as well as
        // paths.
        assertEquals(listOf("Recipes.md"), workspace.visibleNotes().map(Note::path))
        assertFalse(shows("Travel"))
        click("Close")
        assertNull(workspace.query)
        assertTrue(shows("Travel"))
    }

    @Test
    fun createsFormatsAndSavesANote() {
        launch()
        click("New note")
        assertEquals("Untitled.md", workspace.path)
        compose.onNode(hasSetTextAction()).performTextInput("Buy milk")
        compose.waitForIdle()
        // Checklist turns the typed line into a task item, and leaving with Back writes it to the
        // file.
        click("Checklist")
        click("Back")
        assertNull(workspace.path)
        assertEquals("- [ ] Buy milk", vault.read("Untitled.md"))
    }

    @Test
    fun savesTheOpenNoteWhenStopped() {
        vault.createNote("", "Diary", "Monday")
        launch()
        click("Diary")
        type("Tuesday")
        // Stopping the activity alone saves the edited body, without pressing Back.
        stop()
        assertEquals("Tuesday", vault.read("Diary.md"))
    }

    @Test
    fun createsRenamesAndDeletesAFolder() {
        launch()
        menu("New folder")
        type("Projects")
        click("Create")
        assertEquals(listOf("Projects"), vault.folders(""))
        click("Projects")
        menu("Rename folder")
        type("Archive")
        click("Rename")
        assertEquals(listOf("Archive"), vault.folders(""))
        // Deleting the folder being browsed also returns the library to the root.
        menu("Delete folder")
        assertEquals(emptyList<String>(), vault.folders(""))
        assertEquals("", workspace.folder)
    }

    @Test
    fun refusesToDeleteAFolderThatHoldsNotes() {
        vault.createFolder("", "Work")
        vault.createNote("Work", "Plan")
        launch()
        click("Work")
        menu("Delete folder")
        assertTrue(shows("Move everything out of this folder before deleting it."))
        assertEquals(listOf("Work"), vault.folders(""))
    }

    @Test
    fun movesAndRenamesANote() {
        vault.createFolder("", "Archive")
        vault.createNote("", "Draft", "Text")
        launch()
        click("Draft")
        menu("Move or rename")
        field("Title", "Final")
        // Archive here is a row in the move dialog's folder list.
        click("Archive")
        click("Move")
        assertEquals("Archive/Final.md", workspace.path)
        assertTrue(vault.exists("Archive/Final.md"))
        assertFalse(vault.exists("Draft.md"))
    }

    @Test
    fun pinsUnpinsAndDeletesANote() {
        vault.createNote("", "Note", "Text")
        launch()
        click("Note")
        menu("Pin")
        assertTrue(workspace.currentPinned)
        menu("Unpin")
        assertFalse(workspace.currentPinned)
        menu("Delete")
        assertNull(workspace.path)
        assertFalse(vault.exists("Note.md"))
    }

    @Test
    fun recreationRestoresFolderQueryAndOpenNote() {
        vault.createFolder("", "Work")
        vault.createNote("Work", "Plan", "Text")
        launch()
        click("Work")
        click("Plan")
        // The query is set directly because the search field belongs to the library screen, not
        // the open note.
        workspace.query = "pl"
        recreate()
        assertEquals("Work", workspace.folder)
        assertEquals("pl", workspace.query)
        assertEquals("Work/Plan.md", workspace.path)
    }
}
