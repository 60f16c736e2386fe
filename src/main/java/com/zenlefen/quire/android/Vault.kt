/*
 * Keeps Markdown notes under the root's "Notes" folder, with pinned paths in a hidden ".pins"
 * file, Tidy backups in a "History" folder and uploaded files in an attachments folder inside
 * Notes. Every public Vault method locks the instance, and the lock is reentrant, so methods such
 * as rename can call read and write. Incoming paths pass through directory or noteFile, which
 * apply checkedPath. Locked notes hold a header line followed by Base64 of salt, IV and AES-GCM
 * ciphertext keyed by PBKDF2. Files are written through atomicWrite, and moving a note to another
 * folder depth rewrites its relative attachment links.
 */
package com.zenlefen.quire.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * All note, folder and attachment paths taken or returned here are '/'-separated and relative to
 * the Notes folder.
 */
class Vault(private val root: File) {

    /**
     * Created when the vault is built, so listing works before anything is saved.
     */
    private val files = File(root, "Notes").apply { mkdirs() }

    /**
     * Holds one pinned note path per line.
     */
    private val pinsFile = File(root, ".pins")

    /**
     * onEnter returning false stops the walk from entering the attachments folder. Markdown files
     * are matched case-insensitively. Results put pinned notes first, then the newest, then the
     * path as a tie-breaker. isEncrypted opens every note to read its header.
     */
    @Synchronized
    fun notes(): List<Note> {
        val pinned = pins()
        return files
            .walkTopDown()
            .onEnter { directory -> directory.name != Attachments }
            .filter { file -> file.isFile && file.extension.equals("md", ignoreCase = true) }
            .map { file ->
                val path = file.relativeTo(files).invariantSeparatorsPath
                Note(path, file.lastModified(), path in pinned, file.isEncrypted())
            }
            .sortedWith(compareByDescending<Note> { note -> note.pinned }
                .thenByDescending { note -> note.modified }
                .thenBy { note -> note.path })
            .toList()
    }

    /**
     * Lists only direct subfolders, skipping the attachments folder and dot-named ones, and sorts
     * them case-insensitively. A missing directory gives null from listFiles, which becomes an
     * empty list.
     */
    @Synchronized
    fun folders(parent: String): List<String> {
        val directory = directory(parent)
        return directory.listFiles().orEmpty()
            .filter { file ->
                file.isDirectory && file.name != Attachments && !file.name.startsWith('.')
            }
            .sortedBy { file -> file.name.lowercase() }
            .map { file -> file.relativeTo(files).invariantSeparatorsPath }
    }

    /**
     * mkdirs also creates missing parents. An existing folder fails with IllegalArgumentException,
     * while a failed creation fails with IllegalStateException.
     */
    @Synchronized
    fun createFolder(parent: String, name: String): String {
        val path = join(parent, validName(name))
        val directory = directory(path)
        require(!directory.exists()) { "That folder already exists." }
        check(directory.mkdirs()) { "Could not create the folder." }
        return path
    }

    fun createNote(folder: String, title: String, content: String = ""): String =
        synchronized(this) {
            // " Ideas.md " becomes "Ideas", then "Ideas.md". If that name is taken, uniqueFile
            // picks "Ideas 2.md". The call to write takes the same lock again.
            val name = validName(title.trim().removeSuffix(".md")) + ".md"
            val destination = uniqueFile(directory(folder), name)
            val path = destination.relativeTo(files).invariantSeparatorsPath
            write(path, content)
            path
        }

    /**
     * Plain notes are returned unchanged. A wrong passphrase surfaces as IllegalArgumentException
     * from decrypt.
     */
    @Synchronized
    fun read(path: String, password: CharArray? = null): String {
        val text = noteFile(path).readText()
        if (!text.startsWith(LockHeader)) return text
        require(password != null) { "This note is locked." }
        return decrypt(text.removePrefix(LockHeader), password)
    }

    @Synchronized
    fun exists(path: String): Boolean = noteFile(path).isFile

    @Synchronized
    fun locked(path: String): Boolean {
        val file = noteFile(path)
        return file.isFile && file.isEncrypted()
    }

    @Synchronized
    fun write(path: String, content: String, password: CharArray? = null) {
        val file = noteFile(path)
        // Plain text that began with the header would be read back as a locked note.
        require(!content.startsWith(LockHeader)) { "Invalid note text." }
        // The limit is counted in UTF-8 bytes, not characters.
        require(content.toByteArray().size <= MaxNoteBytes) { "This note is too large." }
        // A locked note cannot be overwritten as plain text without a passphrase. Given one, it is
        // encrypted again with a new salt and IV. Passing a passphrase for an unlocked note locks
        // it.
        check(!file.isFile || !file.isEncrypted() || password != null) {
            "Unlock this note first."
        }
        val encoded = if (password == null) {
            content
        } else {
            LockHeader + encrypt(content, password)
        }
        atomicWrite(file, encoded.toByteArray())
    }

    /**
     * read decrypts first, so a wrong passphrase fails before anything is written. atomicWrite
     * skips write's check that blocks plain text over a locked note.
     */
    @Synchronized
    fun removeLock(path: String, password: CharArray) {
        val file = noteFile(path)
        val plaintext = read(path, password).toByteArray()
        atomicWrite(file, plaintext)
    }

    @Synchronized
    fun rename(
        path: String,
        destinationFolder: String,
        title: String,
        password: CharArray? = null
    ): String {
        val source = noteFile(path)
        val destinationPath = join(
            destinationFolder,
            validName(title.trim().removeSuffix(".md")) + ".md"
        )
        val destination = noteFile(destinationPath)

        // This runs before the existence check, which would otherwise fail because the destination
        // is the source itself.
        if (path == destinationPath) return path
        require(!destination.exists()) { "That note already exists." }

        check(source.isFile) { "The source note no longer exists." }
        destination.parentFile!!.mkdirs()

        // Depth is the number of slashes, so "a/b/n.md" has depth 2. Attachment links are
        // relative, such as "../../Quire Attachments/…", and must change when the depth changes.
        val sourceDepth = path.count { character -> character == '/' }
        val destinationDepth = destinationPath.count { character -> character == '/' }
        if (sourceDepth != destinationDepth) {
            val original = read(path, password)
            val rewritten =
                rewriteAttachmentDepth(original, sourceDepth, destinationDepth)
            // Changed text is written at the destination, encrypted again if a passphrase was
            // given, and the source is then deleted. If that delete fails, the new copy is
            // removed.
            if (rewritten != original) {
                write(destinationPath, rewritten, password)
                check(source.delete()) {
                    destination.delete()
                    "Could not move the note."
                }
            } else {
                Files.move(
                    source.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE
                )
            }
        } else {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE
            )
        }

        // The pin and the Tidy backup are keyed by path, so both follow the note.
        if (path in pins()) updatePins(pins() - path + destinationPath)

        val backup = historyFile(path)
        if (backup.isFile) {
            Files.move(
                backup.toPath(),
                historyFile(destinationPath).toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
        return destinationPath
    }

    /**
     * A note that is already missing is not an error. Its pin and backup are cleared either way.
     */
    @Synchronized
    fun delete(path: String) {
        val file = noteFile(path)
        check(!file.exists() || file.delete()) { "Could not delete the note." }
        if (path in pins()) updatePins(pins() - path)
        clearTidyBackup(path)
    }

    /**
     * The backup is stored as plain text in History, so locked notes are refused.
     */
    @Synchronized
    fun writeTidyBackup(path: String, original: String) {
        check(!locked(path)) { "Locked notes cannot use Tidy." }
        atomicWrite(historyFile(path), original.toByteArray())
    }

    @Synchronized
    fun tidyBackup(path: String): String? =
        historyFile(path).takeIf(File::isFile)?.readText()

    @Synchronized
    fun clearTidyBackup(path: String) {
        val backup = historyFile(path)
        check(!backup.exists() || backup.delete()) {
            "Could not remove the rewrite backup."
        }
    }

    /**
     * Returns the new folder path and a map from each old note path to its new one.
     */
    @Synchronized
    fun renameFolder(path: String, name: String): Pair<String, Map<String, String>> {
        require(path.isNotEmpty())
        val source = directory(path)
        // The folder keeps its parent. "Work/Old" renamed to "New" becomes "Work/New", and
        // "Work/Old/a.md" maps to "Work/New/a.md".
        val destinationPath = join(path.substringBeforeLast('/', ""), validName(name))
        if (destinationPath == path) return path to emptyMap()
        val destination = directory(destinationPath)
        require(source.isDirectory && !destination.exists()) {
            "That folder name is unavailable."
        }

        // The map is built before the move, while the old paths still list. Depth does not change,
        // so links need no rewriting.
        val moved = notes()
            .filter { note -> note.path.startsWith("$path/") }
            .associate { note -> note.path to destinationPath + note.path.removePrefix(path) }

        Files.move(
            source.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE
        )
        updatePins(
            pins()
                .map { pinned -> moved.getOrDefault(pinned, pinned) }
                .toSet()
        )

        moved.forEach { (oldPath, newPath) ->
            val oldBackup = historyFile(oldPath)
            if (oldBackup.isFile) {
                Files.move(
                    oldBackup.toPath(),
                    historyFile(newPath).toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
        }

        return destinationPath to moved
    }

    @Synchronized
    fun removeEmptyFolder(path: String) {
        require(path.isNotEmpty())
        val directory = directory(path)
        // Any entry counts, including hidden files.
        require(directory.isDirectory && directory.listFiles().orEmpty().isEmpty()) {
            "Move everything out of this folder before deleting it."
        }
        check(directory.delete()) { "Could not delete the folder." }
    }

    @Synchronized
    fun setPinned(path: String, pinned: Boolean) {
        // Only existing notes can be pinned. Unpinning uses the same check.
        require(noteFile(path).isFile)
        updatePins(if (pinned) pins() + path else pins() - path)
    }

    @Synchronized
    fun attach(note: String, displayName: String, input: InputStream): String {
        // The call only validates the note path.
        noteFile(note)
        // Only the last path segment of the display name is kept, cut to 140 characters. A random
        // UUID folder keeps equal names apart.
        val clean = validName(displayName.substringAfterLast('/')).take(140)
        val destinationPath = "${UUID.randomUUID()}/$clean"
        val destination = File(files, "$Attachments/$destinationPath")
        // readLimited throws before anything is written if the stream exceeds the limit.
        atomicWrite(destination, input.readLimited(MaxAttachmentBytes))
        val depth = note.count { character -> character == '/' }
        // A note at "a/b.md" has depth 1, so the link is "../Quire Attachments/<uuid>/<name>".
        return attachmentPrefix(depth) + destinationPath
    }

    @Synchronized
    fun attachment(note: String, relativePath: String): File {
        // A link only resolves if it uses the prefix for the note's own depth. The remainder is
        // checked again before it is joined to the attachments folder.
        noteFile(note)
        val depth = note.count { character -> character == '/' }
        val prefix = attachmentPrefix(depth)
        require(relativePath.startsWith(prefix)) { "Unsupported attachment path." }
        val destination = File(
            directory(Attachments),
            checkedPath(relativePath.removePrefix(prefix))
        )
        require(destination.isFile) { "Attachment is missing on this device." }
        return destination
    }

    /**
     * Works in three phases: entries are unpacked into a temporary folder under root, destinations
     * are planned and checked, and then files are written with rollback. Returns the number of
     * Markdown notes in the archive.
     */
    @Synchronized
    fun importArchive(input: InputStream, target: String): Int {
        val destinationRoot = directory(target)
        val staging = Files.createTempDirectory(root.toPath(), "import-").toFile()
        return try {
            var imported = 0
            var entries = 0
            var total = 0L
            ZipInputStream(input).use { archive ->
                while (true) {
                    val entry = archive.nextEntry ?: break
                    entries++
                    require(entries <= MaxArchiveEntries) {
                        "The archive has too many files."
                    }
                    // checkedPath rejects entries that would leave the staging folder, such as
                    // ".." or absolute names.
                    val path = checkedPath(entry.name.trimEnd('/'))
                    val isAttachment = path.startsWith("$Attachments/")
                    // Every entry is read, including directories and skipped files, and each one
                    // counts toward the archive total.
                    val content = archive.readLimited(
                        if (isAttachment) MaxAttachmentBytes else MaxArchiveNoteBytes
                    )
                    total += content.size
                    require(total <= MaxArchiveBytes) { "The archive is too large." }
                    // Only Markdown notes and files under the attachments folder are kept.
                    if (!entry.isDirectory && (isAttachment || path.endsWith(".md", true))) {
                        val candidate = File(staging, path)
                        require(!candidate.exists()) {
                            "The archive contains duplicate paths."
                        }
                        atomicWrite(candidate, content)
                        // Attachments are not counted.
                        if (!isAttachment) imported++
                    }
                    archive.closeEntry()
                }
            }
            require(imported > 0) { "The archive contains no Markdown notes." }

            data class ImportFile(
                val destination: File,
                val content: ByteArray,
                val attachment: Boolean
            )

            fun File.ancestors(): Sequence<File> =
                generateSequence(parentFile) { directory -> directory.parentFile }

            val planned = staging
                .walkTopDown()
                .filter { file -> file.isFile }
                .mapNotNull { source ->
                    val path = source.relativeTo(staging).invariantSeparatorsPath
                    val attachment = path.startsWith("$Attachments/")
                    val destination = if (attachment) {
                        File(files, path)
                    } else {
                        File(destinationRoot, path)
                    }
                    // An attachment that already exists is accepted only with identical bytes, and
                    // is then skipped.
                    if (attachment && destination.exists()) {
                        require(source.readBytes().contentEquals(destination.readBytes())) {
                            "An attachment in this archive conflicts with an existing file."
                        }
                        return@mapNotNull null
                    }
                    var content = source.readBytes()
                    // With a non-empty target, notes sit deeper. For target "Inbox" (noteDepth 1)
                    // and "x/n.md" (oldDepth 1), "](../Quire Attachments/" becomes "](../../Quire
                    // Attachments/". Locked text cannot be rewritten, so it is refused here but
                    // allowed when the target is empty.
                    if (!attachment && target.isNotEmpty()) {
                        val text = content.toString(Charsets.UTF_8)
                        val oldDepth = path.count { character -> character == '/' }
                        val noteDepth = target.count { character -> character == '/' } + 1
                        require(!text.startsWith(LockHeader)) {
                            "Import locked archives into All notes."
                        }
                        content = rewriteAttachmentDepth(
                            text,
                            oldDepth,
                            noteDepth + oldDepth
                        ).toByteArray()
                    }
                    // A file standing where a parent folder is needed would make the later write
                    // fail.
                    destination.ancestors().forEach { parent ->
                        require(!parent.isFile) {
                            "A file conflicts with a folder in this archive."
                        }
                    }
                    ImportFile(destination, content, attachment)
                }
                .toList()

            val committed = mutableListOf<File>()
            try {
                // Notes get a free name through uniqueFile. Attachments keep their exact path,
                // which was checked above.
                planned.forEach { file ->
                    val actualDestination = if (file.attachment) {
                        file.destination
                    } else {
                        uniqueFile(file.destination.parentFile!!, file.destination.name)
                    }
                    atomicWrite(actualDestination, file.content)
                    committed += actualDestination
                }
            } catch (failure: Exception) {
                // Files written so far are deleted, but folders they created stay.
                committed.forEach(File::delete)
                throw failure
            }
            imported
        } finally {
            // The staging folder is removed on success and on failure alike.
            staging.deleteRecursively()
        }
    }

    @Synchronized
    fun exportArchive(output: OutputStream) {
        // Zips everything under Notes, attachments included. Pins and History sit outside Notes
        // and are left out.
        ZipOutputStream(output).use { archive ->
            files.walkTopDown().filter(File::isFile).forEach { file ->
                archive.putNextEntry(ZipEntry(file.relativeTo(files).invariantSeparatorsPath))
                file.inputStream().use { input -> input.copyTo(archive) }
                archive.closeEntry()
            }
        }
    }

    /**
     * An empty path means the Notes folder itself.
     */
    private fun directory(path: String): File =
        if (path.isEmpty()) files else File(files, checkedPath(path))

    private fun noteFile(path: String): File {
        val relative = checkedPath(path)
        // Note paths must end in ".md", in any case, and lie outside the attachments folder.
        require(!relative.startsWith("$Attachments/") && relative.endsWith(".md", true)) {
            "Invalid note path."
        }
        return File(files, relative)
    }

    private fun historyFile(path: String): File {
        // SHA-256 of the path, as unpadded URL-safe Base64, gives a 43-character flat name,
        // whatever slashes the path holds.
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
        )
        return File(root, "History/$encoded.md")
    }

    /**
     * A missing file means nothing is pinned.
     */
    private fun pins(): Set<String> =
        if (pinsFile.exists()) pinsFile.readLines().toSet() else emptySet()

    private fun updatePins(pins: Set<String>) {
        // Sorting gives the same file for the same set.
        atomicWrite(pinsFile, pins.sorted().joinToString("\n").toByteArray())
    }

    private fun File.isEncrypted(): Boolean = reader().use { reader ->
        val header = CharArray(LockHeader.length)
        // A file shorter than the header is not locked.
        reader.read(header) == header.size && String(header) == LockHeader
    }

    // A locked note's body: salt, IV and AES-GCM ciphertext as Base64, keyed by the passphrase.
    private fun encrypt(text: String, password: CharArray): String {
        // A new salt and IV on every call mean the same text never encrypts the same way twice.
        val random = SecureRandom()
        val salt = ByteArray(SaltBytes).also(random::nextBytes)
        val iv = ByteArray(IvBytes).also(random::nextBytes)
        val cipher = Cipher.getInstance(CipherMode)
        cipher.init(Cipher.ENCRYPT_MODE, passphraseKey(password, salt), GCMParameterSpec(128, iv))
        // Layout: 16 salt bytes, 12 IV bytes, then ciphertext with its 128-bit tag.
        return Base64.getEncoder().encodeToString(salt + iv + cipher.doFinal(text.toByteArray()))
    }

    private fun decrypt(text: String, password: CharArray): String = try {
        // decrypt reads the same layout back that encrypt produced.
        val bytes = Base64.getDecoder().decode(text.trim())
        val cipher = Cipher.getInstance(CipherMode)
        cipher.init(
            Cipher.DECRYPT_MODE,
            passphraseKey(password, bytes.copyOfRange(0, SaltBytes)),
            GCMParameterSpec(128, bytes, SaltBytes, IvBytes)
        )
        String(cipher.doFinal(bytes, SaltBytes + IvBytes, bytes.size - SaltBytes - IvBytes))
    } catch (error: GeneralSecurityException) {
        // A failed tag check, from a wrong passphrase or changed data, becomes this message.
        throw IllegalArgumentException("The passphrase is incorrect.")
    }

    private fun passphraseKey(password: CharArray, salt: ByteArray): SecretKeySpec {
        // PBKDF2-HMAC-SHA256 with 120,000 iterations derives a 256-bit AES key. clearPassword
        // clears the spec's copy, not the caller's array.
        val spec = PBEKeySpec(password, salt, KeyIterations, 256)
        return try {
            SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Depth 2 gives "../../Quire Attachments/".
     */
    private fun attachmentPrefix(depth: Int): String = "../".repeat(depth) + "$Attachments/"

    // Moves the attachment links of a note from one folder depth to another.
    private fun rewriteAttachmentDepth(text: String, fromDepth: Int, toDepth: Int): String =
        listOf("Quire%20Attachments/", "$Attachments/").fold(text) { rewritten, folder ->
            rewritten.replace("](" + "../".repeat(fromDepth) + folder, "](" + "../".repeat(toDepth) + folder)
        }

    private companion object {
        /**
         * The header ends with a newline, so ciphertext starts on the second line.
         */
        const val LockHeader = "QUIRE-ANDROID-LOCK-1\n"
        const val Attachments = "Quire Attachments"
        const val MaxNoteBytes = 4 * 1024 * 1024
        const val MaxArchiveNoteBytes = 6 * 1024 * 1024
        const val MaxAttachmentBytes = 20 * 1024 * 1024
        const val MaxArchiveEntries = 2_000
        const val MaxArchiveBytes = 100L * 1024 * 1024
        const val CipherMode = "AES/GCM/NoPadding"
        const val SaltBytes = 16
        const val IvBytes = 12
        const val KeyIterations = 120_000
    }
}

/**
 * A relative vault path of '/'-separated names; anything that could leave the vault is refused.
 */
internal fun checkedPath(path: String): String {
    // Leading slashes and backslashes are refused.
    require(path.isNotEmpty() && !path.startsWith('/') && '\\' !in path) { "Invalid path." }
    // Empty segments from "//" or a trailing slash are refused, as are "." and "..". Valid paths
    // are returned unchanged.
    require(path.split('/').none { name -> name.isEmpty() || name == "." || name == ".." }) { "Invalid path." }
    return path
}

/**
 * Reads at most limit bytes and fails when the stream holds more.
 */
internal fun InputStream.readLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        // On a ZipInputStream, -1 marks the end of the current entry.
        val count = read(buffer)
        if (count < 0) return output.toByteArray()
        // The check comes before the write, so no more than limit bytes are ever buffered. Exactly
        // limit bytes is allowed.
        require(output.size() + count <= limit) { "The file is too large." }
        output.write(buffer, 0, count)
    }
}

private fun validName(name: String): String {
    val trimmed = name.trim()
    require(trimmed.isNotEmpty()) { "Enter a name." }
    // A colon is refused along with both slash kinds.
    require(trimmed.none { character -> character in "/\\:" }) { "Names cannot contain /, \\ or :." }
    require(!trimmed.startsWith('.')) { "Names cannot start with a period." }
    return trimmed
}

private fun join(parent: String, name: String): String = if (parent.isEmpty()) name else "$parent/$name"

// "Title.md", then "Title 2.md", "Title 3.md", … until a name is free.
private fun uniqueFile(directory: File, name: String): File {
    // For "Title.md", stem is "Title" and extension ".md". A name without a dot gets an empty
    // extension.
    val stem = name.substringBeforeLast('.')
    val extension = name.substring(stem.length)
    return generateSequence(1) { number -> number + 1 }
        .map { number -> File(directory, if (number == 1) name else "$stem $number$extension") }
        .first { file -> !file.exists() }
}

private fun atomicWrite(file: File, bytes: ByteArray) {
    val directory = file.absoluteFile.parentFile!!.apply { mkdirs() }
    // The temporary file sits in the target's own directory, so the atomic move stays within one
    // file system. Its ".tmp" name keeps it out of note listings.
    val temporary = File.createTempFile(".quire-", ".tmp", directory)
    try {
        temporary.writeBytes(bytes)
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally {
        // After a successful move this delete finds nothing. After a failure it removes the
        // partial file.
        temporary.delete()
    }
}
