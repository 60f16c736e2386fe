/*
 * Checks the first screen: an empty vault shows "All notes" and has no notes, and a vault seeded
 * before launch lists its folder, its note and that note's body text.
 */
package com.zenlefen.quire.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun anEmptyVaultShowsTheLibrary() {
        launch()
        compose.onNodeWithText("All notes").assertExists()
        assertTrue(workspace.notes.isEmpty())
    }

    @Test
    fun theLibraryShowsFoldersAndNotes() {
        vault.createFolder("", "Work")
        vault.createNote("", "Groceries", "Milk and bread")
        launch()
        compose.onNodeWithText("Work").assertExists()
        compose.onNodeWithText("Groceries").assertExists()
        compose.onNodeWithText("Milk and bread").assertExists()
        // visibleNotes holds notes only, so the folder Work is not among these paths.
        assertEquals(listOf("Groceries.md"), workspace.visibleNotes().map(Note::path))
    }
}
