/*
 * Holds a note app's editor state as Compose-observable properties and routes each user action
 * through the vault and the relay sync. Opening a note loads its text into body and records it in
 * savedBody. persistPending writes body back only when it differs, and only for an unlocked note
 * or a locked one whose passphrase is held, then reports the change to sync. A locked note's
 * passphrase lives in password only while it is unlocked. Most actions run inside action, which
 * turns exceptions into notice text and a false result.
 */
package com.zenlefen.quire.android

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File

class Workspace(val activity: MainActivity, val vault: Vault) {
    val preferences: SharedPreferences = activity.getSharedPreferences("quire", Context.MODE_PRIVATE)
    val secrets = SecretStore(preferences)
    val openAI = OpenAI(secrets)
    var appearance by mutableStateOf(preferences.getString("appearance", "System") ?: "System")
    var folder by mutableStateOf("")
    var query by mutableStateOf<String?>(null)
    var path by mutableStateOf<String?>(null)
        private set
    var body by mutableStateOf("")
    var notes by mutableStateOf<List<Note>>(emptyList())
        private set
    var notice by mutableStateOf("")
    var password by mutableStateOf<CharArray?>(null)
        private set
    var hasOpenAIKey by mutableStateOf(secrets.has("openai"))
    var aiConsent by mutableStateOf(preferences.getBoolean("ai_consent", false))
    var model by mutableStateOf(preferences.getString("openai_model", "") ?: "")
    /**
     * Sync receives the device model cut to 40 characters and three callbacks. The first hands
     * over the live editor text only for the open note while no password is held, so the text of
     * an unlocked locked note is never offered. The second reacts to remote changes, and the third
     * shows messages.
     */
    internal val sync = RelaySync(preferences, secrets, vault, Build.MODEL.take(40), { note ->
        if (note == path && password == null) body else null
    }, { note ->
        if (note == path) {
            // If the open note was deleted remotely, it is left without saving. If it is still
            // unlocked, body and savedBody are both replaced, so the remote text is not taken for
            // a pending edit and any unsaved local edit is dropped.
            if (!vault.exists(note)) leaveNote(persist = false) else if (!vault.locked(note)) {
                body = vault.read(note)
                savedBody = body
            }
        }
        vaultChanged()
    }, { notice = it })
    /**
     * This is the last text known to match the file at path; persistPending compares body against
     * it to decide whether to write.
     */
    private var savedBody = ""
    private var revision by mutableIntStateOf(0)

    val folders: List<String> get() {
        // Reading revision makes observers recompute after the vault changes.
        revision
        return vault.folders(folder)
    }
    /**
     * Both flags derive from notes, so they reflect the vault only as of the last refresh.
     */
    val noteLocked: Boolean get() = notes.any { it.path == path && it.locked }
    val currentPinned: Boolean get() = notes.any { it.path == path && it.pinned }

    init {
        refresh()
        sync.start()
    }

    /**
     * Reloads the note list and bumps revision so that folders is recomputed too.
     */
    fun refresh() {
        notes = vault.notes()
        revision += 1
    }

    private fun vaultChanged() {
        refresh()
    }

    /**
     * Returns true on success; on any Exception it sets notice to the error's message, or a
     * generic one, and returns false instead of throwing.
     */
    fun action(work: () -> Unit): Boolean {
        return try {
            work()
            true
        } catch (error: Exception) {
            notice = error.localizedMessage ?: "Quire could not complete that action."
            false
        }
    }

    /**
     * Walks the folder tree depth-first, so each parent is listed just before its descendants, for
     * example a, a/b, c.
     */
    fun allFolders(): List<String> = buildList {
        fun visit(parent: String) {
            vault.folders(parent).forEach {
                add(it)
                visit(it)
            }
        }
        visit("")
    }

    /**
     * With a query, every note is searched regardless of folder. A note matches on its lowercased
     * path, or, if unlocked, on its content ignoring case; a failed read counts as no match. A
     * blank query trims to an empty needle, which matches every note. Without a query, only notes
     * directly in the current folder are shown.
     */
    fun visibleNotes(): List<Note> {
        val currentQuery = query
        return if (currentQuery != null) {
            val needle = currentQuery.trim().lowercase()
            notes.filter { note ->
                note.path.lowercase().contains(needle) ||
                    (!note.locked && runCatching { vault.read(note.path).contains(needle, true) }.getOrDefault(false))
            }
        } else {
            notes.filter { it.folder == folder }
        }
    }

    /**
     * Takes the first line that is non-empty after stripping leading markers, capped at 110
     * characters. For example, "## Plan" gives "Plan". Locked or unreadable notes give an empty
     * string.
     */
    fun snippet(note: Note): String {
        if (note.locked) return ""
        return runCatching {
            vault.read(note.path).lineSequence()
                .map { it.trim().trimStart('#', ' ', '>', '-', '*') }
                .firstOrNull { it.isNotEmpty() }
                ?.take(110).orEmpty()
        }.getOrDefault("")
    }

    /**
     * Reopening the current note does nothing, so its unsaved edits survive. Otherwise the
     * previous note's edits are saved and its passphrase wiped first. A locked note opens with an
     * empty body until unlock. folder becomes the note's parent, for example "a/b.md" gives "a".
     */
    fun open(note: String): Boolean = action {
        if (note == path) return@action
        persistPending()
        erasePassword()
        body = when { vault.locked(note) -> ""; else -> vault.read(note) }
        savedBody = body
        folder = note.substringBeforeLast('/', "")
        path = note
        sync.presence(note)
    }

    /**
     * When persisting, a failed save stops the exit, so the note stays open rather than losing
     * edits.
     */
    fun leaveNote(persist: Boolean = true) {
        if (persist && !save()) return
        erasePassword()
        path = null
        body = ""
        savedBody = ""
        sync.presence(null)
    }

    /**
     * Creates the note in the current folder, refreshes so it appears in notes, then opens it and
     * announces it to sync.
     */
    fun createNote(content: String = "", candidate: String = "Untitled"): Boolean = action {
        persistPending()
        val created = vault.createNote(folder, candidate, content)
        refresh()
        open(created)
        sync.localChanged(created)
    }

    fun save(): Boolean = action { persistPending() }

    /**
     * A locked note with no password held is never written, since its body is only the empty
     * placeholder. Sync hears only about unlocked notes.
     */
    private fun persistPending() {
        val current = path ?: return
        if (body != savedBody && (!noteLocked || password != null)) {
            vault.write(current, body, password)
            savedBody = body
            refresh()
            if (!noteLocked) sync.localChanged(current)
        }
    }

    /**
     * Trailing whitespace is trimmed and a blank line inserted, so "Hi  " plus "x" gives
     * "Hi\n\nx". A blank body gives just "x".
     */
    fun append(text: String) {
        body = body.trimEnd() + (if (body.isBlank()) "" else "\n\n") + text
    }

    /**
     * Passes the held password so a locked note can be re-encrypted under its new path and then
     * read back into body.
     */
    fun move(destination: String, title: String): Boolean = action {
        val current = path ?: return@action
        persistPending()
        val moved = vault.rename(current, destination, title, password)
        path = moved
        folder = destination
        body = vault.read(moved, password)
        savedBody = body
        refresh()
        if (!noteLocked) sync.localMoved(current, moved)
    }

    /**
     * renamed.first is the new folder path and renamed.second pairs old and new note paths; only
     * unlocked notes are reported to sync.
     */
    fun renameFolder(name: String): Boolean = action {
        val renamed = vault.renameFolder(folder, name)
        folder = renamed.first
        refresh()
        renamed.second.forEach { (old, new) -> if (!vault.locked(new)) sync.localMoved(old, new) }
        sync.presence(null)
    }

    fun removeFolder(): Boolean = action {
        vault.removeEmptyFolder(folder)
        folder = folder.substringBeforeLast('/', "")
        refresh()
    }

    /**
     * original must equal the current body, which rejects the rewrite if the note was edited after
     * Tidy ran. The backup is written before the overwrite so restoreTidy can revert.
     */
    fun applyTidy(original: String, replacement: String): Boolean = action {
        val current = path ?: error("Open a note to apply the rewrite.")
        if (body != original || noteLocked) error("The note changed. Run Tidy again.")
        if (replacement.isBlank()) error("OpenAI returned an empty rewrite.")
        persistPending()
        vault.writeTidyBackup(current, original)
        vault.write(current, replacement)
        body = replacement
        savedBody = replacement
        refresh()
        sync.localChanged(current)
        notice = "Rewrite applied. You can restore the original from the note menu."
    }

    /**
     * Writes the backup back over the note, then clears the backup, so a second restore fails with
     * "No previous rewrite".
     */
    fun restoreTidy(): Boolean = action {
        val current = path ?: error("Open a note to restore its original.")
        if (noteLocked) error("Locked notes cannot use Tidy.")
        val previous = vault.tidyBackup(current) ?: error("No previous rewrite for this note.")
        persistPending()
        vault.write(current, previous)
        body = previous
        savedBody = previous
        vault.clearTidyBackup(current)
        refresh()
        sync.localChanged(current)
    }

    /**
     * Works on any note path, not just the open one, and leaves path untouched.
     */
    fun moveSuggested(previous: String, destination: String, title: String): Boolean = action {
        if (vault.locked(previous)) error("Locked notes are excluded from organization.")
        ensureFolder(destination)
        val moved = vault.rename(previous, destination, title)
        sync.localMoved(previous, moved)
        refresh()
    }

    /**
     * Each source must still exist, be unlocked and match its preview text exactly; otherwise
     * nothing is created.
     */
    fun createMerge(destination: String, title: String, text: String, originals: Map<String, String>): Boolean = action {
        if (text.isBlank()) error("The merged note is empty.")
        if (originals.any { (previous, preview) -> !vault.exists(previous) || vault.locked(previous) || vault.read(previous) != preview }) {
            error("A source note changed. Generate a new merge preview before saving.")
        }
        ensureFolder(destination)
        val created = vault.createNote(destination, title, text)
        refresh()
        sync.localChanged(created)
        notice = "Merged note created. Both originals are available in their folders."
    }

    /**
     * Creates each missing segment in order. For "a/b/c" it checks "a" under "", then "b" under
     * "a", then "c" under "a/b".
     */
    private fun ensureFolder(path: String) {
        if (path.isEmpty()) return
        checkedPath(path)
        var parent = ""
        path.split('/').forEach { child ->
            val full = if (parent.isEmpty()) child else "$parent/$child"
            if (full !in vault.folders(parent)) vault.createFolder(parent, child)
            parent = full
        }
    }

    /**
     * Sharing state is captured before deletion, and leaving skips the save so the deleted file is
     * not rewritten.
     */
    fun delete(): Boolean = action {
        val current = path ?: return@action
        val wasShared = !noteLocked
        vault.delete(current)
        if (wasShared) sync.localDeleted(current)
        leaveNote(persist = false)
        refresh()
    }

    fun pin(): Boolean = action {
        val current = path ?: return@action
        vault.setPinned(current, !currentPinned)
        refresh()
    }

    /**
     * phrase is zeroed in finally on every path, so the caller must not reuse it. The Tidy backup
     * and the cached share copy are removed so no plain copy remains. A note sync may hold is
     * reported deleted. conceal then finds nothing pending and clears the body.
     */
    fun lock(phrase: CharArray) {
        try {
            val current = path ?: return
            require(!body.contains("Quire%20Attachments/") && !body.contains("Quire Attachments/")) { "Remove attachment links before locking this note." }
            require(phrase.size >= 8) { "Use at least eight characters." }
            vault.clearTidyBackup(current)
            vault.write(current, body, phrase)
            File(File(activity.cacheDir, "share"), current.substringAfterLast('/')).delete()
            if (sync.mayHaveSynced(current)) sync.localDeleted(current)
            savedBody = body
            refresh()
            conceal()
        } catch (error: Exception) {
            notice = error.localizedMessage ?: "The note could not be locked."
        } finally {
            phrase.fill('\u0000')
        }
    }

    /**
     * A copy is kept because the argument is zeroed in finally; a wrong phrase leaves the previous
     * state and only sets notice.
     */
    fun unlock(phrase: CharArray) {
        try {
            val current = path ?: return
            val text = vault.read(current, phrase)
            erasePassword()
            password = phrase.copyOf()
            body = text
            savedBody = text
        } catch (error: Exception) {
            notice = error.localizedMessage ?: "The note could not be unlocked."
        } finally {
            phrase.fill('\u0000')
        }
    }

    /**
     * If the save fails, the body and passphrase stay in place.
     */
    fun conceal() {
        if (!save()) return
        erasePassword()
        body = ""
        savedBody = ""
    }

    /**
     * Saves pending edits under the passphrase before removing the lock. The now-plain note is
     * then reported to sync.
     */
    fun removeLock(): Boolean = action {
        val current = path ?: return@action
        val phrase = password ?: return@action
        persistPending()
        vault.removeLock(current, phrase)
        erasePassword()
        refresh()
        sync.localChanged(current)
    }

    private fun erasePassword() {
        password?.fill('\u0000')
        password = null
    }

    fun close() {
        erasePassword()
        sync.stop()
    }

    fun updateAppearance(value: String) {
        appearance = value
        preferences.edit().putString("appearance", value).apply()
    }

    fun updateKey(value: String): Boolean = action {
        require(value.trim().startsWith("")) { "Paste a valid OpenAI API key." }
        secrets.write("openai", value.trim())
        hasOpenAIKey = true
    }

    fun removeKey(): Boolean = action {
        secrets.remove("openai")
        hasOpenAIKey = false
        consent(false)
    }

    fun consent(value: Boolean) {
        aiConsent = value
        preferences.edit().putBoolean("ai_consent", value).apply()
    }

    fun updateModel(value: String) {
        model = value
        preferences.edit().putString("openai_model", value).apply()
    }

    /**
     * Only ACTION_SEND with non-blank text creates a note. In the subject, "/", ":" and "\" become
     * spaces, and the result is trimmed and capped at 60 characters, for example "News: today"
     * gives "News  today".
     */
    fun receive(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString() ?: return
        if (text.isBlank()) return
        val title = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.takeIf { it.isNotBlank() }
            ?.replace(Regex("""[/:\\]"""), " ")?.trim()?.take(60) ?: "Shared note"
        createNote(text, title)
    }

    /**
     * Falls back when the provider returns no cursor or no row.
     */
    fun displayName(uri: Uri, fallback: String): String =
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: fallback

    /**
     * The note is written into cache/share, the folder lock later cleans. It is exposed through
     * the FileProvider authority built from the package name plus ".files". Read access reaches
     * the receiving app through the flag and the clip data.
     */
    fun shareNote(): Boolean = action {
        val current = path ?: return@action
        val name = current.substringAfterLast('/')
        if (noteLocked) return@action
        persistPending()
        val file = File(File(activity.cacheDir, "share").apply { mkdirs() }, name)
        file.writeText(body)
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/markdown"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, body)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newUri(activity.contentResolver, name, uri)
        }
        activity.startActivity(Intent.createChooser(intent, "Share note"))
    }
}
