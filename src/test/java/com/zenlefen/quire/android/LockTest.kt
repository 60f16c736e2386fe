/*
 * Locks a note through the menu and checks both the file and the workspace. While the note is
 * locked the file never holds its plain text, and a stop drops the passphrase and the body. Short
 * or wrong passphrases end in a notice.
 */
package com.zenlefen.quire.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LockTest : AppTest() {
    /**
     * Reads the note's file straight from disk, under Vault/Notes, to see what is actually stored.
     */
    private val file get() = File(application.filesDir, "Vault/Notes/Secret.md")

    private fun lockSecret() {
        vault.createNote("", "Secret", "My bank PIN")
        launch()
        click("Secret")
        menu("Lock")
        field("Passphrase", "long enough phrase")
        click("Lock")
    }

    private fun unlock(phrase: String) {
        click("Enter passphrase")
        field("Passphrase", phrase)
        click("Unlock")
    }

    @Test
    fun locksUnlocksAndRemovesTheLock() {
        lockSecret()
        assertTrue(workspace.noteLocked)
        assertFalse(file.readText().contains("PIN"))
        assertTrue(shows("This note is locked."))
        unlock("long enough phrase")
        assertEquals("My bank PIN", workspace.body)
        menu("Remove lock")
        assertFalse(workspace.noteLocked)
        // Removing the lock writes the plain text back into the same file.
        assertEquals("My bank PIN", file.readText())
    }

    @Test
    fun aStoppedAppConcealsTheUnlockedNote() {
        lockSecret()
        unlock("long enough phrase")
        stop()
        assertEquals("", workspace.body)
        assertNull(workspace.password)
        assertFalse(file.readText().contains("PIN"))
    }

    @Test
    fun shortAndWrongPassphrasesAreRefused() {
        vault.createNote("", "Secret", "My bank PIN")
        launch()
        click("Secret")
        menu("Lock")
        field("Passphrase", "short")
        click("Lock")
        assertTrue(shows("Use at least eight characters."))
        assertFalse(workspace.noteLocked)
        click("OK")
        menu("Lock")
        field("Passphrase", "long enough phrase")
        click("Lock")
        // The note was locked with a different phrase, so this unlock must fail.
        unlock("not the phrase")
        assertTrue(shows("The passphrase is incorrect."))
        // After a wrong passphrase no plain text is loaded, so the body stays empty.
        assertEquals("", workspace.body)
    }
}
