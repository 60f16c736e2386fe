/*
 * Tests two-way note sync against a RelayStandIn that is started before each test and stopped
 * after it. The relay knows one owner token and one scoped token. The app side goes through
 * workspace.sync, set up either from the Settings dialog or directly. The relay side is checked
 * with relay.document or through OtherDevice, a raw WebSocket client logged in as the owner that
 * acts as a second device. Messages are JSON objects with a type field and arrive asynchronously,
 * so the tests wait with eventually rather than asserting at once. The last test covers
 * chooseRemoteChange on its own, with no relay involved.
 */
package com.zenlefen.quire.android

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.RelayStandIn

class RelayTest : AppTest() {
    /**
     * The app accepts only this token. The scoped one is refused with "Owner token required".
     */
    private val owner = "owner-token-0123456789abcdef"
    private val scoped = "scoped-token-0123456789abcdef"
    private lateinit var relay: RelayStandIn

    @Before
    fun startRelay() {
        relay = RelayStandIn(owner, scoped).start()
    }

    @After
    fun stopRelay() = relay.stop()

    /** Another device on the relay: a raw WebSocket client that has said hello. */
    private inner class OtherDevice : WebSocketListener() {
        // Messages arrive on OkHttp's reader thread, and this blocking queue passes them to the
        // test thread. It is declared before socket, so it already exists when the first message
        // comes in.
        val received = LinkedBlockingQueue<JSONObject>()
        // The socket starts connecting as soon as it is built, with this object as its listener.
        val socket: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(relay.address).header("Authorization", "Bearer $owner").build(), this,
        )

        // After hello, every message is dropped until "ready", so a test's next() only sees what
        // follows. If no message arrives within 10 seconds, next throws.
        init {
            send("type" to "hello", "name" to "other", "docs" to JSONObject())
            while (next().getString("type") != "ready") Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(JSONObject(text))
        }

        fun next(): JSONObject = received.poll(10, TimeUnit.SECONDS) ?: error("Nothing from the relay.")

        fun send(vararg values: Pair<String, Any>) {
            // The pairs become one JSON object. If a key is repeated, its last value wins.
            socket.send(JSONObject(values.toMap()).toString())
        }
    }

    private fun connect() {
        workspace.action { workspace.sync.configure(relay.address, owner) }
        // connect sets the owner token and waits for "Connected". Tests that need a live link call
        // it right after launch.
        eventually { workspace.sync.status == "Connected" }
    }

    @Test
    fun configuringFromSettingsUploadsUnlockedNotes() {
        vault.createNote("", "Open", "plain text")
        vault.createNote("", "Closed")
        vault.write("Closed.md", "secret", "long enough phrase".toCharArray())
        launch()
        menu("Settings")
        click("Configure relay")
        field("Relay address", relay.address)
        field("Access key", owner)
        click("Validate and enable")
        eventually { relay.document("Open.md") != null }
        assertEquals("Connected", workspace.sync.status)
        assertEquals("plain text", relay.document("Open.md")!!.text)
        assertNull(relay.document("Closed.md"))
    }

    @Test
    fun localCreateEditMoveAndDeleteReachTheRelay() {
        launch()
        connect()
        workspace.createNote("first", "Local")
        eventually { relay.document("Local.md")?.text == "first" }
        workspace.body = "second"
        workspace.save()
        // Creating the note gives the relay version 1, and this save raises it to 2.
        eventually { relay.document("Local.md")?.version == 2 }
        assertEquals("second", relay.document("Local.md")!!.text)
        workspace.move("", "Moved")
        // A move arrives as a rename: the new path appears and the old one is gone.
        eventually { relay.document("Moved.md") != null && relay.document("Local.md") == null }
        workspace.delete()
        eventually { relay.document("Moved.md") == null }
    }

    @Test
    fun remoteUpdateRenameAndDeleteReachTheVault() {
        launch()
        connect()
        val other = OtherDevice()
        // Base 0 means the relay holds no earlier version of this path.
        other.send("type" to "update", "path" to "Remote.md", "base" to 0, "text" to "from afar")
        eventually { vault.exists("Remote.md") }
        assertEquals("from afar", vault.read("Remote.md"))
        other.send("type" to "rename", "from" to "Remote.md", "to" to "Renamed.md")
        eventually { vault.exists("Renamed.md") }
        assertFalse(vault.exists("Remote.md"))
        other.send("type" to "delete", "path" to "Renamed.md")
        eventually { !vault.exists("Renamed.md") }
        other.socket.cancel()
    }

    @Test
    fun anEditOnBothSidesKeepsAConflictCopy() {
        vault.createNote("", "Shared", "base text")
        launch()
        connect()
        eventually { relay.document("Shared.md") != null }
        // The app stops syncing here. It edits locally while the other device moves the relay from
        // version 1 to 2. On restart, both sides have changed since version 1, so the remote text
        // keeps the name and the local text becomes the conflict copy.
        workspace.sync.stop()
        vault.write("Shared.md", "local edit")
        val other = OtherDevice()
        other.send("type" to "update", "path" to "Shared.md", "base" to 1, "text" to "remote edit")
        eventually { relay.document("Shared.md")?.version == 2 }
        other.socket.cancel()
        workspace.sync.start()
        eventually { vault.exists("Shared (conflict copy).md") }
        assertEquals("local edit", vault.read("Shared (conflict copy).md"))
        assertEquals("remote edit", vault.read("Shared.md"))
    }

    @Test
    fun tokensOtherThanTheOwnersAreRefused() {
        launch()
        workspace.action { workspace.sync.configure(relay.address, scoped) }
        eventually { workspace.sync.status == "Owner token required" }
        workspace.action { workspace.sync.configure(relay.address, "not-a-token-of-this-relay") }
        // A token the relay does not know gives a different status from a scoped one.
        eventually { workspace.sync.status == "Invalid owner token" }
    }

    @Test
    fun aDroppedConnectionReconnectsAndDisableForgetsTheRelay() {
        launch()
        connect()
        relay.dropConnections()
        eventually { workspace.sync.status == "Waiting to reconnect" }
        eventually { workspace.sync.status == "Connected" }
        relay.dropConnectionsWithoutCode()
        eventually { workspace.sync.status == "Waiting to reconnect" }
        eventually { workspace.sync.status == "Connected" }
        menu("Settings")
        click("Disable relay sync")
        // Disabling clears the status, the address and the stored "relay" secret.
        assertEquals("Off", workspace.sync.status)
        assertEquals("", workspace.sync.address)
        assertFalse(workspace.secrets.has("relay"))
    }

    @Test
    fun theDialogRefusesABadAddressOrAShortToken() {
        launch()
        menu("Settings")
        click("Configure relay")
        field("Relay address", "https://relay.example")
        field("Access key", owner)
        click("Validate and enable")
        assertTrue(shows("Enter a relay address that starts with wss://."))
        click("OK")
        field("Relay address", relay.address)
        field("Access key", "short")
        click("Validate and enable")
        assertTrue(shows("Enter the relay owner token."))
        assertEquals("Off", workspace.sync.status)
    }

    @Test
    fun remoteChangesAreChosenThreeWays() {
        // The cases fit the arguments read as base, local and remote text. If there is no local
        // text, or it still equals base, the remote change is applied. If local already equals
        // remote, or remote equals base, local is kept. If both differ, even with no base, local
        // is copied aside.
        assertEquals(RemoteChange.APPLY, chooseRemoteChange("b", null, "r"))
        assertEquals(RemoteChange.APPLY, chooseRemoteChange("b", "b", "r"))
        assertEquals(RemoteChange.KEEP_LOCAL, chooseRemoteChange("b", "r", "r"))
        assertEquals(RemoteChange.KEEP_LOCAL, chooseRemoteChange("b", "d", "b"))
        assertEquals(RemoteChange.COPY_LOCAL, chooseRemoteChange("b", "d", "r"))
        assertEquals(RemoteChange.COPY_LOCAL, chooseRemoteChange(null, "d", "r"))
        assertEquals(RemoteChange.KEEP_LOCAL, chooseRemoteChange(null, "r", "r"))
    }
}
