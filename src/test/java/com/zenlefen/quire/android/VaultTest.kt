/*
 * Unit tests of Vault on the plain JVM, each on a new temporary root, since JUnit makes a new
 * instance for every test method. They cover path and name checks, non-overwriting names, locked
 * notes, link rewriting on a move, where attachments are served from, archive import and export,
 * and the read limit. Refusals are matched on the exact IllegalArgumentException message through
 * refused.
 */
package com.zenlefen.quire.android

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the vault's jobs rest on. */
class VaultTest {
    private val root: File = Files.createTempDirectory("vault").toFile()
    private val vault = Vault(root)

    private fun refused(message: String, work: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, work).message)

    private fun zip(vararg entries: Pair<String, String>): ByteArrayInputStream {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { archive ->
            entries.forEach { (name, text) -> archive.putNextEntry(ZipEntry(name)); archive.write(text.toByteArray()) }
        }
        // ZipOutputStream refuses a repeated name, so "dup" names are made equal afterwards.
        return ByteArrayInputStream(String(bytes.toByteArray(), Charsets.ISO_8859_1).replace("dup", "a.m").toByteArray(Charsets.ISO_8859_1))
    }

    @Test
    fun pathsThatLeaveTheVaultAreRefused() {
        // The rejected paths are empty, absolute, containing a backslash, an empty segment, a "."
        // or ".." segment, or a trailing slash.
        listOf("", "/etc/passwd.md", "a\\b.md", "a//b.md", "./a.md", "../a.md", "a/../../b.md", "a/").forEach { path ->
            refused("Invalid path.") { checkedPath(path) }
        }
        assertEquals("a/b.md", checkedPath("a/b.md"))
    }

    @Test
    fun typedNamesAreCheckedAndTrimmed() {
        refused("Enter a name.") { vault.createFolder("", "  ") }
        refused("Names cannot contain /, \\ or :.") { vault.createFolder("", "a/b") }
        refused("Names cannot contain /, \\ or :.") { vault.createNote("", "a:b") }
        refused("Names cannot start with a period.") { vault.createFolder("", ".hidden") }
        // Surrounding spaces are trimmed, and the trimmed name is returned.
        assertEquals("Work", vault.createFolder("", "  Work "))
    }

    @Test
    fun anExistingNoteIsNeverOverwritten() {
        assertEquals("Plan.md", vault.createNote("", "Plan", "one"))
        // A taken name gets " 2", then " 3". A typed "Plan.md" is treated as "Plan", not
        // "Plan.md.md".
        assertEquals("Plan 2.md", vault.createNote("", "Plan", "two"))
        assertEquals("Plan 3.md", vault.createNote("", "Plan.md", "three"))
        assertEquals("one", vault.read("Plan.md"))
    }

    @Test
    fun aLockedNoteNeedsItsPassphrase() {
        vault.createNote("", "Secret")
        vault.write("Secret.md", "hidden text", "correct horse".toCharArray())
        // Vault paths are relative to root/Notes. The file there must not hold the plain text.
        assertFalse(File(root, "Notes/Secret.md").readText().contains("hidden"))
        // notes() reports the locked flag without needing the passphrase.
        assertTrue(vault.notes().single().locked)
        refused("This note is locked.") { vault.read("Secret.md") }
        refused("The passphrase is incorrect.") { vault.read("Secret.md", "wrong horse".toCharArray()) }
        assertEquals("hidden text", vault.read("Secret.md", "correct horse".toCharArray()))
    }

    @Test
    fun movingANoteToAnotherDepthRewritesItsAttachmentLinks() {
        vault.createFolder("", "A")
        vault.createNote("", "Note", "![x](Quire%20Attachments/1/x.png) [y](Quire Attachments/2/y.txt) (Quire Attachments/3)")
        val moved = vault.rename("Note.md", "A", "Note")
        // Moving one level down adds "../" to links into Quire Attachments, in both the %20 and
        // the raw-space form. The bare "(Quire Attachments/3)" is not a link, so it stays as it
        // was.
        assertEquals(
            "![x](../Quire%20Attachments/1/x.png) [y](../Quire Attachments/2/y.txt) (Quire Attachments/3)",
            vault.read(moved),
        )
    }

    @Test
    fun attachmentsAreServedOnlyFromTheNotesDepth() {
        vault.createFolder("", "A")
        vault.createNote("A", "Note")
        val link = vault.attach("A/Note.md", "photo.png", ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        assertTrue(link.startsWith("../Quire Attachments/"))
        assertEquals(3L, vault.attachment("A/Note.md", link).length())
        // The link without "../" points from the wrong depth for A/Note.md, so it is refused.
        refused("Unsupported attachment path.") { vault.attachment("A/Note.md", link.removePrefix("../")) }
    }

    @Test
    fun anArchiveRoundTripsIntoAFolder() {
        vault.createFolder("", "Old")
        vault.createNote("Old", "Kept", "Body")
        val exported = ByteArrayOutputStream().also(vault::exportArchive)
        vault.createFolder("", "Imported")
        // Import returns the number of notes, here 1. The exported folder Old is kept beneath the
        // target folder.
        assertEquals(1, vault.importArchive(ByteArrayInputStream(exported.toByteArray()), "Imported"))
        assertEquals("Body", vault.read("Imported/Old/Kept.md"))
    }

    @Test
    fun badArchivesAreRefusedWhole() {
        refused("The archive contains no Markdown notes.") { vault.importArchive(zip("a.txt" to "x"), "") }
        refused("The archive contains duplicate paths.") { vault.importArchive(zip("a.md" to "x", "dupd" to "y"), "") }
        vault.createFolder("", "F")
        refused("Import locked archives into All notes.") {
            // A note that starts with the lock header may only be imported into the root folder
            // "".
            vault.importArchive(zip("l.md" to "QUIRE-ANDROID-LOCK-1\nabc", "b.md" to "x"), "F")
        }
        refused("Invalid path.") { vault.importArchive(zip("../evil.md" to "x"), "") }
        // None of the refused archives left a note behind, so the checks run before anything is
        // written.
        assertTrue(vault.notes().isEmpty())
    }

    @Test
    fun readingBeyondTheLimitFails() {
        // A limit of 10 accepts exactly 10 bytes and refuses the 11th.
        refused("The file is too large.") { ByteArrayInputStream(ByteArray(11)).readLimited(10) }
        assertEquals(10, ByteArrayInputStream(ByteArray(10)).readLimited(10).size)
    }
}
