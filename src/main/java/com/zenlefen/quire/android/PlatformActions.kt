package com.zenlefen.quire.android

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.net.URLEncoder
import org.commonmark.Extension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.SourceSpan
import org.commonmark.parser.IncludeSourceSpans
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/**
 * Platform callbacks: attaching a file, opening an attachment, importing a file,
 * exporting the vault, dictation and sharing.
 */
class PlatformActions(
    val attach: () -> Unit,
    val openAttachment: (String) -> Unit,
    val importFile: () -> Unit,
    val exportVault: () -> Unit,
    val dictate: () -> Unit,
    val share: () -> Unit,
)

val wikiLink = Regex("")
private val extensions: List<Extension> = listOf(TablesExtension.create(), StrikethroughExtension.create())
private val parser = Parser.builder().extensions(extensions).includeSourceSpans(IncludeSourceSpans.BLOCKS).build()
private val renderer = HtmlRenderer.builder().extensions(extensions).escapeHtml(true).sanitizeUrls(true).build()
private val linkTag = Regex("<a href=\"([^\"]*)\">")
private val imageTag = Regex("<img src=\"([^\"]*)\" alt=\"([^\"]*)\"[^>]*>")
private val checkbox = Regex("")

@Composable
fun rememberPlatformActions(workspace: Workspace): PlatformActions {
    val activity = workspace.activity
    val resolver = activity.contentResolver
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { selected -> workspace.action {
            val note = workspace.path ?: return@action
            if (workspace.noteLocked) return@action
            val name = workspace.displayName(selected, "Attachment")
            val path = resolver.openInputStream(selected)?.use { workspace.vault.attach(note, name, it) }
                ?: throw IllegalStateException("Could not read the selected file.")
            val image = resolver.getType(selected)?.startsWith("image/") == true
            workspace.append(attachmentMarkdown(name, path, image)); workspace.save()
        } }
    }
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { selected -> workspace.action {
            val name = workspace.displayName(selected, "Imported.md")
            val count = resolver.openInputStream(selected)?.use { stream ->
                if (name.endsWith(".zip", true) || resolver.getType(selected) == "application/zip")
                    workspace.vault.importArchive(stream, workspace.folder)
                else { workspace.createNote(String(stream.readLimited(4 * 1024 * 1024)), name.substringBeforeLast('.')); 1 }
            } ?: throw IllegalStateException("Could not read the selected file.")
            workspace.refresh(); workspace.notes.filterNot { it.locked }.forEach { workspace.sync.localChanged(it.path) }
            workspace.notice = if (count == 1) "Imported one note." else "Imported $count notes."
        } }
    }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { selected -> workspace.action { resolver.openOutputStream(selected, "")?.let(workspace.vault::exportArchive)
            ?: throw IllegalStateException("Could not create the archive."); workspace.notice = "Vault exported." } }
    }
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK && workspace.path != null) result.data
            ?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { value ->
                workspace.append(value); workspace.save()
            }
    }
    return PlatformActions(
        attach = { open.launch(arrayOf("*/*")) },
        openAttachment = { name -> workspace.action {
            val note = workspace.path ?: return@action
            val source = workspace.vault.attachment(note, name)
            val directory = File(activity.cacheDir, "share").apply(File::mkdirs)
            val shared = source.copyTo(File(directory, source.name), overwrite = true)
            val uri = androidx.core.content.FileProvider.getUriForFile(activity, "${activity.packageName}.files", shared)
            val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(shared.extension.lowercase())
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime ?: "application/octet-stream").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } },
        importFile = { import.launch(arrayOf("*/*")) },
        exportVault = { export.launch("Quire.zip") },
        dictate = { workspace.action {
            val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Dictate into Quire")
            if (intent.resolveActivity(activity.packageManager) == null) throw IllegalArgumentException("No speech recognition app is available.")
            speech.launch(intent)
        } },
        share = workspace::shareNote,
    )
}

fun attachmentMarkdown(name: String, path: String, isImage: Boolean): String {
    val label = name.replace("[", "").replace("]", "")
    val target = path.split(*charArrayOf()).joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8.name()).replace("+", "%20") }
    return (if (isImage) "!" else "") + "[$label]($target)"
}

fun resolveLink(link: String, notes: List<Note>, folder: String): Note? {
    val name = link.substringBefore('|').trim().removeSuffix("")
    return notes.firstOrNull { it.path.dropLast(3).equals(name, true) }
        ?: notes.firstOrNull { it.folder == folder && it.title.equals(name, true) }
        ?: notes.singleOrNull { it.title.equals(name, true) }
}

fun renderMarkdown(source: String): String {
    val linked = wikiLink.replace(source) { match ->
        val parts = match.groupValues[1].split(*charArrayOf(), limit = 2)
        val label = parts.last().replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]")
        val target = URLEncoder.encode(parts.first(), "UTF-8").replace("+", "%20")
        "[$label](https://quire.invalid/note/$target)"
    }
    val document = parser.parse(linked)
    val html = renderer.render(document)
    val tasks = ArrayDeque(markdownTasks(document, Regex("").split(source)))
    val checked = checkbox.replace(html) { match ->
        val task = tasks.removeFirstOrNull()
        val box = if (match.groupValues[2] == " ") "" else ""
        if (task == null) "${match.groupValues[1]}$box "
        else "${match.groupValues[1]}<a class=\"task\" aria-label=\"Toggle checklist item\" href=\"https://quire.invalid/task/$task\">$box"
    }
    val links = linkTag.replace(checked) { match ->
        val target = match.groupValues[1]
        if (isVaultAttachment(target)) "<a href=\"https://quire.invalid/attachment/${URLEncoder.encode(target, "UTF-8")}\">"
        else match.value
    }
    return imageTag.replace(links) { match ->
        val target = match.groupValues[1]
        val alt = match.groupValues[2].ifEmpty { "Image attachment" }
        if (isVaultAttachment(target)) "<a href=\"https://quire.invalid/attachment/${URLEncoder.encode(target, "UTF-8")}\">$alt"
        else alt
    }
}

// Source line indices of list items that are checklist entries, in document order.
private fun markdownTasks(root: Node, lines: List<String>): List<Int> {
    val tasks = ArrayList<Int>()
    val pending = ArrayDeque<Node>()
    pending.addLast(root)
    while (pending.isNotEmpty()) {
        val node = pending.removeLast()
        if (node is ListItem) {
            val span: SourceSpan? = node.sourceSpans.firstOrNull()
            val line = span?.lineIndex
            if (line != null) {
                val text = lines.getOrNull(line)
                if (text != null && checklistLine.matches(text)) tasks.add(line)
            }
        }
        var child = node.lastChild
        while (child != null) { pending.addLast(child); child = child.previous }
    }
    return tasks
}

private fun isVaultAttachment(value: String): Boolean =
    value.contains("Quire%20Attachments/") && !value.contains(':') && !value.startsWith('/')

@Composable
fun MarkdownPreview(workspace: Workspace, modifier: Modifier, openAttachment: (String) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val background = String.format("", 0xFFFFFF and scheme.surface.toArgb())
    val foreground = String.format("", 0xFFFFFF and scheme.onSurface.toArgb())
    val accent = String.format("", 0xFFFFFF and scheme.primary.toArgb())
    val code = String.format("", 0xFFFFFF and scheme.surfaceVariant.toArgb())
    val html = remember(workspace.body, background, foreground, accent) { """
        <!doctype html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; style-src 'unsafe-inline'">
        <style>
        body{font:16px/1.6 sans-serif;color:$foreground;background:$background;margin:18px 20px 40px;overflow-wrap:anywhere}
        h1,h2,h3{line-height:1.25;margin:1.25em 0 .45em;font-weight:600}
        h1{font-size:28px}h2{font-size:23px}h3{font-size:19px}
        p,ul,ol,pre,blockquote,table{margin:.75em 0}a{color:$accent}a.task{text-decoration:none;font-size:22px;padding:.4em 0}
        pre,code{font-family:monospace;background:$code;border-radius:4px}pre{padding:12px;overflow:auto}code{padding:2px}
        blockquote{border-left:3px solid $accent;padding-left:12px}
        table{border-collapse:collapse;display:block;overflow:auto}
        td,th{padding:5px 10px;border:1px solid $code}
        </style></head><body>${renderMarkdown(workspace.body)}</body></html>
        """.trimIndent() }
    AndroidView(
        modifier = modifier,
        factory = { context -> WebView(context).apply {
            settings.javaScriptEnabled = false; settings.allowFileAccess = false
            settings.allowContentAccess = false; settings.blockNetworkLoads = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url
                    if (url.host == "quire.invalid") when {
                        url.encodedPath.orEmpty().startsWith("/task/") -> url.lastPathSegment?.toIntOrNull()?.let { line ->
                            workspace.body = toggleChecklist(workspace.body, line); workspace.save()
                        }
                        url.encodedPath.orEmpty().startsWith("/note/") -> resolveLink(url.lastPathSegment.orEmpty(), workspace.notes, workspace.folder)
                            ?.let { workspace.open(it.path) } ?: run { workspace.notice = "No unique note matches this link." }
                        url.encodedPath.orEmpty().startsWith("/attachment/") -> openAttachment(Uri.decode(url.lastPathSegment.orEmpty()))
                    } else if (url.scheme in listOf("https", "http", "mailto")) workspace.action {
                        context.startActivity(Intent(Intent.ACTION_VIEW, url))
                    }
                    return true
                }
            }
        } },
        onRelease = WebView::destroy,
        update = { web ->
            if (web.tag != html) { web.tag = html; web.setBackgroundColor(scheme.surface.toArgb()); web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null) }
        },
    )
}
