package com.zenlefen.quire.android

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.KeystoreStandIn

/** Starts MainActivity as the launcher does, after the Keystore stand-in is registered. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var activity: MainActivity

    val application: Application get() = ApplicationProvider.getApplicationContext()

    /** The vault the app opens, for arranging files before the launch and checking them after. */
    val vault: Vault by lazy { Vault(File(application.filesDir, "Vault")) }

    val workspace: Workspace
        get() = MainActivity::class.java.getDeclaredField("workspace").apply { isAccessible = true }.get(activity) as Workspace

    fun launch(intent: Intent = Intent(application, MainActivity::class.java)): MainActivity {
        KeystoreStandIn.register()
        // FileProvider caches its roots statically, and each test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        compose.waitForIdle()
        return activity
    }

    fun recreate() {
        scenario!!.recreate().onActivity { activity = it }
        compose.waitForIdle()
    }

    fun stop() {
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
    }

    fun click(text: String) {
        val node = compose.onNodeWithText(text)
        // Content below the screen's edge is scrolled to first, as a person would.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Replaces the text of the field with this label. */
    fun field(label: String, text: String) {
        compose.onNodeWithText(label).performTextReplacement(text)
        compose.waitForIdle()
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out." }
            Thread.sleep(20)
            // Delayed work such as a reconnect runs as the looper's clock moves on.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            compose.waitForIdle()
        }
    }

    fun menu(item: String) {
        click("Menu")
        click(item)
    }

    fun idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    fun shows(text: String): Boolean = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @After
    fun close() {
        scenario?.close()
    }
}
