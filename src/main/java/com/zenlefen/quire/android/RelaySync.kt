/*
 * Keeps the vault's markdown notes in step with a relay over a WebSocket, sending local edits and
 * applying remote ones. start restores saved revisions and pending deletions, then connects; the
 * relay sends "doc" events for its notes and then "ready", which sets status to Connected, flushes
 * pending deletions and pushes every local note. Local hooks (localChanged, localDeleted,
 * localMoved, presence) produce outgoing messages, while receive merges incoming doc, rename and
 * delete events by comparing fingerprints, saving a conflict copy where both sides changed.
 * Listener callbacks run on the main thread through post, and persist writes revisions and
 * deletions to preferences after each change.
 */
package com.zenlefen.quire.android

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The local callback gives the editor's unsaved text for a path, or null; changed is told of each
 * path written, renamed, deleted or created here; message shows a user-facing notice.
 */
internal class RelaySync(
    private val preferences: SharedPreferences,
    private val secrets: SecretStore,
    private val vault: Vault,
    device: String,
    private val local: (String) -> String?,
    private val changed: (String) -> Unit,
    private val message: (String) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * The device label is cut to 31 characters and gets six random characters, so each instance
     * has its own name; an echoed "doc" whose "by" equals this name is recognised as this device's
     * own update.
     */
    private val model = device.take(31)
    private val name = "$model ${UUID.randomUUID().toString().take(6)}"
    private data class Revision(val version: Int, val fingerprint: String)
    /**
     * The relay's last version and text fingerprint per path, persisted; it supplies the base
     * version for updates and the base fingerprint for conflict checks.
     */
    private val revisions = linkedMapOf<String, Revision>()
    /**
     * Paths deleted locally whose delete has not reached the relay, mapped to the fingerprint of
     * the text the deletion was based on; persisted and resent on ready.
     */
    private val deletions = linkedMapOf<String, String>()
    /**
     * Text of updates sent but not yet echoed back; while a path is here, push sends nothing more
     * for it.
     */
    private val sent = linkedMapOf<String, String>()
    /**
     * Paths the relay reported during this connection; at ready, remembered revisions missing from
     * it count as deleted elsewhere.
     */
    private val received = mutableSetOf<String>()
    private var socket: WebSocket? = null
    private var enabled = false
    /**
     * True from connect until ready, so "doc" events of the initial sync do not push before the
     * relay has listed everything.
     */
    private var opening = false
    /**
     * Doubles after each scheduled reconnect, 1s, 2s, 4s and so on up to 30s, and returns to 1s on
     * ready.
     */
    private var retryDelay = 1_000L
    private var openNote: String? = null

    var status by mutableStateOf("Off")
        private set
    var address by mutableStateOf(preferences.getString("relay_address", "").orEmpty())
        private set

    /**
     * Both inputs are checked before stop, so a bad address or a token shorter than 24 characters
     * throws IllegalArgumentException and leaves the current connection running. Saved revisions
     * and deletions are cleared because they describe the previous relay.
     */
    fun configure(value: String, token: String) {
        val url = checkedRelayAddress(value)
        require(token.trim().length >= 24) { "Enter the relay owner token." }
        stop()
        secrets.write("relay", token.trim())
        address = url
        preferences.edit().putString("relay_address", url)
            .remove("relay_revisions_v2").remove("relay_deletions_v2").apply()
        start()
    }

    fun disable() {
        stop()
        secrets.remove("relay")
        address = ""
        preferences.edit().remove("relay_address").remove("relay_revisions_v2")
            .remove("relay_deletions_v2").apply()
    }

    fun start() {
        // A failing secret read counts as no token, and start then returns without connecting or
        // changing enabled.
        val token = runCatching { secrets.read("relay") }.getOrNull()
        if (token.isNullOrBlank() || address.isBlank()) return
        enabled = true
        revisions.clear()
        deletions.clear()
        // Restore the last known revisions and pending deletions; a corrupt store is ignored.
        runCatching {
            JSONObject(preferences.getString("relay_revisions_v2", "{}") ?: "{}").let { saved ->
                saved.keys().forEach { path ->
                    val entry = saved.getJSONObject(path)
                    revisions[path] = Revision(entry.getInt("version"), entry.getString("fingerprint"))
                }
            }
            JSONObject(preferences.getString("relay_deletions_v2", "{}") ?: "{}").let { saved ->
                saved.keys().forEach { path -> deletions[path] = saved.getString(path) }
            }
        }
        connect(token)
    }

    private fun connect(token: String) {
        status = "Connecting"
        opening = true
        // Sent and received are per connection: unechoed updates are pushed again after the new
        // ready.
        received.clear()
        sent.clear()
        val request = Request.Builder().url(checkedRelayAddress(address))
            .header("Authorization", "Bearer $token").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = post(webSocket) {
                transmit("hello", "name" to name, "docs" to JSONObject())
            }
            // A message that fails to parse or apply only shows a notice; changes made before the
            // failure stay and the connection remains open.
            override fun onMessage(webSocket: WebSocket, text: String) = post(webSocket) {
                runCatching { receive(JSONObject(text)) }.onFailure {
                    message("Quire could not apply a relay update.")
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = post(webSocket) {
                // Answers the close handshake with the same code, or 1000 where the relay gave none
                // (reported as the reserved 1005). Close code 4401, like HTTP 401 or 403, stops
                // reconnecting.
                webSocket.close(if (code == 1005) 1000 else code, null)
                disconnected(token, code == 4401)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = post(webSocket) {
                // An HTTP 401 or 403 on the upgrade stops retrying; failures without a response,
                // such as network errors, schedule a reconnect.
                disconnected(token, response?.code in listOf(401, 403))
            }
        })
    }

    // Runs the action on the main thread, but only while the socket is still the active one.
    private fun post(webSocket: WebSocket, action: () -> Unit) {
        main.post { if (webSocket == socket) action() }
    }

    /**
     * Clears the socket first so post drops any late callbacks from it. An unauthorized close
     * leaves enabled true but schedules nothing, so only start or configure connects again.
     */
    private fun disconnected(token: String, unauthorized: Boolean) {
        socket = null
        if (!enabled) return
        status = if (unauthorized) "Invalid owner token" else "Waiting to reconnect"
        if (!unauthorized) main.postDelayed({
            if (enabled && socket == null) connect(token)
        }, retryDelay).also { retryDelay = (retryDelay * 2).coerceAtMost(30_000) }
    }

    /**
     * Removing every pending main-thread callback also drops scheduled reconnects and queued
     * listener actions.
     */
    fun stop() {
        enabled = false
        status = "Off"
        main.removeCallbacksAndMessages(null)
        socket?.cancel()
        socket = null
        sent.clear()
    }

    fun localChanged(path: String) {
        // Editing a path that is waiting to be deleted cancels that deletion, so push can send the
        // new text.
        if (enabled && deletions.remove(path) != null) persist()
        push(path)
    }

    fun mayHaveSynced(path: String): Boolean =
        path in revisions || path in sent || path in received

    /**
     * The baseline is the fingerprint of an unechoed update if one exists, else of the last
     * revision. If the delete cannot be sent now it is kept in deletions; a path known only from
     * received has no baseline and is not recorded.
     */
    fun localDeleted(path: String) {
        if (enabled && mayHaveSynced(path)) {
            val pending = sent.remove(path)
            val baseline = pending?.let(::fingerprint) ?: revisions[path]?.fingerprint
            revisions.remove(path)
            if (status != "Connected" || !transmit("delete", "path" to path)) {
                baseline?.let { deletions[path] = it }
            } else deletions.remove(path)
            persist()
        }
    }

    fun localMoved(from: String, to: String) {
        // A move is sent as a delete of the old path and a new note at the new one; presence
        // follows the note if it was open.
        if (from == to) return
        localDeleted(from)
        localChanged(to)
        if (openNote == from) presence(to)
    }

    fun presence(path: String?) {
        // A locked note is reported as no open note (JSON null).
        openNote = path?.takeUnless { vault.locked(it) }
        if (status == "Connected") transmit("presence", "path" to (openNote ?: JSONObject.NULL))
    }

    private fun push(path: String) {
        // Skips while disconnected, while an update for the path awaits its echo, and while a
        // deletion for it is pending.
        if (status != "Connected" || path in sent || path in deletions) return
        if (!vault.exists(path) || vault.locked(path)) return
        val text = vault.read(path)
        val meta = revisions[path]
        // Sends only when the text differs from the last revision; a note the relay has never seen
        // uses base version 0.
        if (fingerprint(text) != meta?.fingerprint && transmit("update", "path" to path,
                "base" to (meta?.version ?: 0), "text" to text)) sent[path] = text
    }

    private fun receive(event: JSONObject) {
        when (event.getString("type")) {
            "doc" -> {
                val path = checkedPath(event.getString("path"))
                // Non-markdown paths are ignored and not even added to received.
                if (path.endsWith(".md", true)) {
                    received.add(path)
                    val text = event.getString("text")
                    val remote = fingerprint(text)
                    val deleted = deletions[path]
                    // A doc matching the pending deletion's baseline is skipped so the deletion
                    // stands; a different one means it was edited elsewhere, so the deletion is
                    // dropped and the newer text is taken. Locked notes are skipped entirely.
                    if (deleted != remote && !vault.locked(path)) {
                        if (deleted != null) {
                            deletions.remove(path)
                            message(
                                "A note changed on another device while it was being " +
                                    "deleted. Quire kept the newer version."
                            )
                        }
                        val version = event.getInt("version")
                        // For this device's echo the unechoed text is taken out of sent and its
                        // fingerprint becomes the base.
                        val mine = if (event.optString("by") == name) sent.remove(path) else null
                        val meta = revisions[path]
                        val base = mine?.let(::fingerprint) ?: meta?.fingerprint
                        val screen = local(path) ?: if (vault.exists(path)) vault.read(path) else null
                        val device = screen?.let(::fingerprint)
                        // Our own echo arriving while the note was edited further keeps the local text.
                        val action = when {
                            // Example: this device sent "a", then typed "ab", and the echo carries
                            // "a"; screen is neither mine nor text, so "ab" is kept and pushed
                            // later.
                            mine != null && screen != mine && screen != text -> RemoteChange.KEEP_LOCAL
                            else -> chooseRemoteChange(base, device, remote)
                        }
                        // The revision is recorded for every action, so a kept local text becomes
                        // an update on top of this version.
                        revisions[path] = Revision(version, remote)
                        when (action) {
                            RemoteChange.APPLY -> {
                                vault.write(path, text)
                                changed(path)
                            }
                            RemoteChange.COPY_LOCAL -> {
                                screen?.let { saveConflict(path, it) }
                                vault.write(path, text)
                                changed(path)
                            }
                            RemoteChange.KEEP_LOCAL -> Unit
                        }
                        // After the initial sync, push sends the local text if it now differs from
                        // the revision, as after KEEP_LOCAL.
                        if (!opening) push(path)
                        persist()
                    }
                }
            }
            "rename" -> {
                val from = event.getString("from")
                val to = event.getString("to")
                checkedPath(from)
                checkedPath(to)
                revisions.remove(from)?.let { revisions[to] = it }
                if (vault.exists(from) && !vault.locked(from)) {
                    val screen = local(from)
                    // Unsaved editor text is written first so the rename or the conflict copy
                    // carries it.
                    if (screen != null && screen != vault.read(from)) vault.write(from, screen)
                    // When the target already exists, the source text is kept as a conflict copy
                    // and the source removed instead of overwriting the target.
                    if (vault.exists(to)) {
                        saveConflict(from, vault.read(from))
                        vault.delete(from)
                    } else vault.rename(from, to.substringBeforeLast('/', ""), to.substringAfterLast('/'))
                    changed(from)
                    changed(to)
                }
                persist()
            }
            "delete" -> {
                val path = event.getString("path")
                checkedPath(path)
                val meta = revisions.remove(path)
                if (vault.exists(path) && !vault.locked(path)) {
                    val screen = local(path) ?: vault.read(path)
                    // A path with a revision whose local text changed since then is copied before
                    // deletion; without a revision it is deleted without a copy.
                    if (meta != null && fingerprint(screen) != meta.fingerprint) saveConflict(path, screen)
                    vault.delete(path)
                    changed(path)
                }
                deletions.remove(path)
                persist()
            }
            "ready" -> {
                // A non-null scope means the token lacks owner access; stop sets status to Off, so
                // the message is set after it.
                if (!event.isNull("scope")) {
                    stop()
                    status = "Owner token required"
                    return
                }
                // Notes known from an earlier sync but absent on the relay were deleted elsewhere;
                // remove them locally unless they were edited since.
                (revisions.keys - received).forEach { path ->
                    val meta = revisions.remove(path)
                    if (vault.exists(path) && !vault.locked(path)) {
                        val screen = local(path) ?: vault.read(path)
                        if (fingerprint(screen) == meta?.fingerprint) {
                            vault.delete(path)
                            changed(path)
                        }
                    }
                }
                // Pending deletions for paths the relay no longer has are already done there.
                deletions.keys.retainAll(received)
                opening = false
                status = "Connected"
                retryDelay = 1_000
                // The keys are copied because deletions is modified while iterating.
                deletions.keys.toList().forEach { path ->
                    if (transmit("delete", "path" to path)) deletions.remove(path)
                }
                // Each note is offered to push, which sends only new or changed text.
                vault.notes().forEach { push(it.path) }
                presence(openNote)
                persist()
            }
            else -> Unit
        }
    }

    private fun saveConflict(path: String, text: String) {
        // The file name minus its last three characters (".md"), at most 35 characters:
        // "a/Plan.md" gives "Plan (conflict copy)" in folder "a".
        val title = path.substringAfterLast('/').dropLast(3).take(35)
        val copy = vault.createNote(path.substringBeforeLast('/', ""),
            "$title (conflict copy)", text)
        changed(copy)
        message("Quire saved both versions of $title.")
    }

    private fun persist() {
        val saved = JSONObject()
        revisions.forEach { (path, meta) ->
            saved.put(path, JSONObject().put("version", meta.version)
                .put("fingerprint", meta.fingerprint))
        }
        preferences.edit().putString("relay_revisions_v2", saved.toString())
            .putString("relay_deletions_v2", JSONObject(deletions).toString()).apply()
    }

    private fun transmit(type: String, vararg values: Pair<String, Any?>): Boolean {
        val value = JSONObject().put("type", type)
        values.forEach { value.put(it.first, it.second) }
        // False when there is no socket or OkHttp refuses the message because the socket is
        // closing or its queue is full; callers then keep the work pending.
        return socket?.send(value.toString()) == true
    }
}

/**
 * The relay address as typed, trimmed: only a wss:// URL with a host is accepted.
 */
internal fun checkedRelayAddress(value: String): String {
    val address = value.trim()
    // A malformed address makes URI throw, which becomes null and fails the require.
    val uri = runCatching { URI(address) }.getOrNull()
    require(uri != null && uri.scheme.equals("wss", true) && !uri.host.isNullOrEmpty()) {
        "Enter a relay address that starts with wss://."
    }
    return address
}

/**
 * The SHA-256 of the note text's UTF-8 bytes, as hex.
 */
internal fun fingerprint(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }

/**
 * APPLY writes the remote text, COPY_LOCAL saves the local text as a conflict copy and then writes
 * the remote text, KEEP_LOCAL leaves the file alone.
 */
internal enum class RemoteChange { APPLY, COPY_LOCAL, KEEP_LOCAL }

/**
 * Chooses what an arriving document does, from the fingerprints of the last shared revision (base),
 * the local text (device, null when the note is not here) and the arrived text (remote).
 */
internal fun chooseRemoteChange(base: String?, device: String?, remote: String): RemoteChange = when {
    // Unchanged since the base (or absent here): take remote. Example: base A, device A, remote C
    // gives APPLY.
    device == null || device == base -> RemoteChange.APPLY
    // Local already equals remote, or remote is still the base while local moved on (base A,
    // device B, remote A); anything else, such as base A, device B, remote C, gives COPY_LOCAL.
    device == remote || (base != null && remote == base) -> RemoteChange.KEEP_LOCAL
    else -> RemoteChange.COPY_LOCAL
}
