/*
 * Tests how the app deals with the Android host under Robolectric: sharing a note out, taking in
 * shared text, attaching and importing picked files, asking for an export document, and dictating.
 * Each test seeds the vault, launches the activity and drives a menu action. It then checks the
 * intent the activity started or what ended up in the vault. A picker's reply is played back
 * through answer, so a menu action that starts an activity for a result must come before each
 * answer call.
 */
package com.zenlefen.quire.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.core.content.FileProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlatformTest : AppTest() {
    /**
     * The file sits in cacheDir/share, and its folder is created so callers can write to it at
     * once. getUriForFile throws IllegalArgumentException for a file outside the provider's
     * declared paths, so uri only works if this folder is one of them.
     */
    private fun shared(name: String): File = File(application.cacheDir, "share/$name").apply { parentFile!!.mkdirs() }

    private fun uri(file: File): Uri = FileProvider.getUriForFile(application, "com.zenlefen.quire.android.files", file)

    /** Answers the activity that the app started for a result, as the host's picker would. */
    private fun answer(data: Intent?): Intent {
        // This is the oldest request still waiting. If the app started none, it is null and
        // reading its intent throws NullPointerException.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        idle()
        return started.intent
    }

    @Test
    fun sharesTheOpenNoteThroughTheFileProvider() {
        vault.createNote("", "Recipe", "Pancakes")
        launch()
        click("Recipe")
        menu("Share")
        // The share is a chooser wrapping a SEND intent. It is read from the application's shadow.
        val chooser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33, so the warning is suppressed.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Pancakes", send.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reading the stream URI back through the content resolver proves that the provider really
        // serves the note's text, not only that the extra was set.
        assertEquals("Pancakes", application.contentResolver.openInputStream(stream)!!.reader().readText())
    }

    @Test
    fun receivesSharedTextAtLaunchAndLater() {
        val send = { text: String, subject: String ->
            Intent(application, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        launch(send("Shared body", "From: a/b"))
        // The subject "From: a/b" becomes "From  a b.md". The ':' and the '/' each turn into a
        // space, so "From:" followed by its space leaves two spaces.
        assertEquals("From  a b.md", workspace.path)
        assertEquals("Shared body", vault.read("From  a b.md"))
        // onNewIntent is protected, so reflection is used to hand a second share to the running
        // activity.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, send("Second", ""))
        idle()
        // An empty subject falls back to the name "Shared note.md".
        assertEquals("Shared note.md", workspace.path)
        assertEquals("Second", vault.read("Shared note.md"))
    }

    @Test
    fun attachesAFileToTheOpenNote() {
        vault.createNote("", "Trip", "Photos")
        launch()
        click("Trip")
        menu("Attach file")
        answer(Intent().setData(uri(shared("beach.png").apply { writeBytes(byteArrayOf(7, 8, 9)) })))
        // The group captures the link target of the Markdown link written into Trip.md. [^)]+
        // stops at the first ')'.
        val link = Regex("\\[beach.png]\\(([^)]+)\\)").find(vault.read("Trip.md"))!!.groupValues[1]
        // single fails unless exactly one file exists under the attachments folder.
        val stored = File(application.filesDir, "Vault/Notes/Quire Attachments").walk().single { it.isFile }
        assertEquals("beach.png", stored.name)
        // Each attachment is kept in its own subfolder, and that folder's name appears in the
        // link.
        assertTrue(link.contains(stored.parentFile!!.name))
    }

    @Test
    fun importsANoteAndAnArchiveIntoTheCurrentFolder() {
        vault.createFolder("", "In")
        launch()
        click("In")
        menu("Import")
        answer(Intent().setData(uri(shared("Recipe.md").apply { writeText("Soup") })))
        assertEquals("Soup", vault.read("In/Recipe.md"))
        assertEquals("Imported one note.", workspace.notice)
        assertTrue(shows("Imported one note."))
        click("OK")
        click("Back")
        val archive = shared("notes.zip")
        ZipOutputStream(archive.outputStream()).use { zip ->
            listOf("a.md", "b/c.md").forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()) }
        }
        menu("Import")
        answer(Intent().setData(uri(archive)))
        // The entry "b/c.md" holds its own name as text. It lands at In/b/c.md, so the archive's
        // folders are rebuilt beneath the current folder.
        assertEquals("b/c.md", vault.read("In/b/c.md"))
        assertTrue(shows("Imported 2 notes."))
    }

    @Test
    fun exportAsksTheHostForAZipDocument() {
        launch()
        menu("Export vault")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("Quire.zip", request.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun dictationAppendsTheRecognisedText() {
        vault.createNote("", "Memo", "Start")
        launch()
        click("Memo")
        menu("Dictate")
        // While no activity resolves RECOGNIZE_SPEECH, the app shows this message instead of
        // starting one.
        assertTrue(shows("No speech recognition app is available."))
        click("OK")
        val recognizer = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "speech"; name = "speech.Recognizer"
                applicationInfo = ApplicationInfo().apply { packageName = "speech" }
            }
        }
        // Once this ResolveInfo is registered, the package manager reports a recognizer, so the
        // second Dictate starts it for a result.
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer)
        menu("Dictate")
        answer(Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("call the bank")))
        // The recognised text is added after a blank line: "Start" + "\n\n" + "call the bank".
        assertEquals("Start\n\ncall the bank", vault.read("Memo.md"))
    }
}
