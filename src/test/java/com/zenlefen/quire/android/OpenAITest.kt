/*
 * Runs the AI features against an OpenAIStandIn started before each test and stopped after it. It
 * is built with the key and model set it accepts. The tests cover Tidy and its backup, cited chat
 * answers, organize moves and merges, duplicate grouping, handwriting transcription, the error
 * texts, and the encrypted secret store.
 */
package com.zenlefen.quire.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.OpenAIStandIn

class OpenAITest : AppTest() {
    private lateinit var openAI: OpenAIStandIn

    @Before
    fun startOpenAI() {
        openAI = OpenAIStandIn("sk-test-key", setOf("gpt-test")).start()
    }

    @After
    fun stopOpenAI() = openAI.stop()

    /**
     * Stores a key, gives consent and picks a model through Workspace. idle then lets posted work
     * finish before the test goes on.
     */
    private fun allow(key: String = "sk-test-key", model: String = "gpt-test") {
        workspace.updateKey(key)
        workspace.consent(true)
        workspace.updateModel(model)
        idle()
    }

    /**
     * Unlike shows, this also matches text inside a longer node, such as an answer or a report.
     */
    private fun showsPart(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tidyRewritesTheNoteAndTheOriginalCanBeRestored() {
        val original = "first  line   here\n\n\n\nsecond line  "
        vault.createNote("", "Messy", original)
        launch()
        allow()
        click("Messy")
        menu("Tidy")
        click("Send note")
        // The reply is finished by other threads, so the test waits for the button to appear
        // instead of asserting at once.
        eventually { shows("Apply rewrite") }
        click("Apply rewrite")
        assertEquals("First line here\n\nSecond line", vault.read("Messy.md"))
        // The text from before the rewrite is kept as a backup until Restore original puts it back
        // and clears it.
        assertEquals(original, vault.tidyBackup("Messy.md"))
        click("OK")
        menu("Restore original")
        assertEquals(original, vault.read("Messy.md"))
        assertNull(vault.tidyBackup("Messy.md"))
    }

    @Test
    fun asksAboutTheNotesAndShowsTheCitedAnswer() {
        vault.createNote("", "Garden", "Plant tomatoes in May")
        vault.createNote("", "Car", "Oil change due")
        launch()
        allow()
        menu("Chat")
        field("Question", "When to plant tomatoes?")
        click("Ask")
        click("Continue")
        eventually { showsPart("These notes answer") }
        // Only Garden mentions tomatoes, so only its path is cited.
        assertTrue(showsPart("Garden.md"))
        assertFalse(showsPart("Car.md"))
    }

    @Test
    fun organizeAppliesAMoveAndCreatesAMerge() {
        vault.createNote("", "a", "Same text")
        vault.createNote("", "b", "Same text")
        vault.createNote("", "c", "# Better title\nBody")
        launch()
        allow()
        menu("Chat")
        click("Organize")
        click("Continue")
        eventually { shows("Preview merge") }
        // Apply carries out the suggested rename of c.md to its heading, Better title.md.
        click("Apply")
        assertTrue(vault.exists("Better title.md"))
        assertFalse(vault.exists("c.md"))
        click("Preview merge")
        click("Send both notes")
        eventually { shows("Create merged note") }
        click("Create merged note")
        // The first of the two matching notes in the vault's order names the merge.
        assertEquals("Same text", vault.read(vault.notes().single { it.path.endsWith(" combined.md") }.path))
        // Creating the merged note keeps both source notes.
        assertTrue(vault.exists("a.md") && vault.exists("b.md"))
    }

    @Test
    fun duplicateReviewGroupsMatchingNotes() {
        vault.createNote("", "One", "Hello  World")
        vault.createNote("", "Two", "hello world\n")
        vault.createNote("", "Three", "Other")
        launch()
        // There is no allow here, so duplicates are found without a key or consent. The match
        // ignores case, repeated spaces and a trailing newline.
        menu("Chat")
        click("Find duplicates")
        eventually { shows("2 notes with matching text") }
        click("One.md")
        assertEquals("One.md", workspace.path)
    }

    @Test
    fun handwritingIsTranscribedAndInserted() {
        vault.createNote("", "Sketch", "Start")
        launch()
        allow()
        click("Sketch")
        menu("Handwriting")
        // A swipe inside the dialog draws one stroke on the handwriting page.
        compose.onNode(isDialog()).performTouchInput {
            swipe(Offset(centerX - 50, top + height * 0.35f), Offset(centerX + 50, top + height * 0.45f), 300)
        }
        compose.waitForIdle()
        click("Reviewable text")
        eventually { showsPart("ink pixels") }
        click("Insert")
        val body = vault.read("Sketch.md")
        assertTrue(body.startsWith("Start\n\n![Handwriting]("))
        // The ink pixel count depends on the stroke, so the test checks only that it is positive,
        // along with the page size.
        assertTrue(Regex("Handwriting with [1-9][0-9]* ink pixels on a 1000x800 page.").containsMatchIn(body))
    }

    @Test
    fun requestsFailAsTheCodeWordsThem() {
        launch()
        fun failure() = assertThrows(IllegalStateException::class.java) {
            // complete is called directly, so the error texts are checked without any screen.
            runBlocking { workspace.openAI.complete(workspace.model, "Rewrite the note.", "text") }
        }.message
        assertEquals("Add an OpenAI API key in Settings first.", failure())
        // A missing key fails before anything is sent, so the request count stays at zero.
        assertEquals(0, openAI.requests)
        allow(key = "sk-wrong-key")
        assertEquals("OpenAI rejected the API key. Check it in Settings.", failure())
        allow(model = "gpt-unknown")
        // The key is back to the accepted one here, so only the unknown model causes this failure.
        assertEquals("This OpenAI model is unavailable for the supplied key.", failure())
    }

    @Test
    fun secretsAreStoredEncryptedAndReadBack() {
        launch()
        val secrets = workspace.secrets
        assertNull(secrets.read("relay"))
        secrets.write("relay", "token-value")
        assertTrue(secrets.has("relay"))
        // No stored preference value contains the plain text. A new SecretStore on the same
        // preferences still reads it back, because the key lives in the Keystore.
        assertFalse(workspace.preferences.all.values.any { it.toString().contains("token-value") })
        assertEquals("token-value", SecretStore(workspace.preferences).read("relay"))
        secrets.remove("relay")
        assertFalse(secrets.has("relay"))
    }
}
