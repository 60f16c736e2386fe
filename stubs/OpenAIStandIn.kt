// Stand-in for the OpenAI chat completions API (POST /v1/chat/completions) over HTTPS on this
// machine. The JVM maps api.openai.com to 127.0.0.1 (-Djdk.net.hosts.file) and trusts the build's
// certificate. It checks the Bearer key (401) and the model (404) and computes every answer from
// the request, by the caller's system instruction: Tidy, ask, organize, merge and handwriting.
package stubs

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.util.Base64
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class OpenAIStandIn(private val key: String, private val models: Set<String>) : Dispatcher() {
    private val server = MockWebServer()
    val requests: Int get() = server.requestCount

    fun start(port: Int = 443): OpenAIStandIn {
        server.useHttps(StandInTls.socketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/v1/chat/completions") return failure(404, "Unknown route.")
        if (request.getHeader("Authorization") != "Bearer $key") return failure(401, "Incorrect API key provided.")
        val body = JSONObject(request.body.readUtf8())
        if (body.getString("model") !in models) return failure(404, "The model does not exist.")
        val messages = body.getJSONArray("messages")
        val instructions = messages.getJSONObject(0).getString("content")
        val content = messages.getJSONObject(1).getJSONArray("content")
        val text = content.getJSONObject(0).getString("text")
        val answer = when (instructions.substringBefore(' ')) {
            "Rewrite" -> tidy(text)
            "Answer" -> ask(text)
            "Suggest" -> organize(text)
            "Combine" -> merge(text)
            "Transcribe" -> transcribe(content.getJSONObject(1).getJSONObject("image_url").getString("url"))
            else -> return failure(400, "Unknown instruction.")
        }
        val message = JSONObject().put("role", "assistant").put("content", answer)
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message))).toString())
    }

    private fun failure(code: Int, message: String) = MockResponse().setResponseCode(code)
        .setBody(JSONObject().put("error", JSONObject().put("message", message)).toString())

    // Trailing spaces and repeated blanks go, and each line starts with a capital.
    private fun tidy(text: String): String = text.lines()
        .map { line -> line.trimEnd().replace(Regex("(?<=\\S) {2,}"), " ").replaceFirstChar(Char::uppercaseChar) }
        .joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()

    // Cites the sent notes whose path or text holds a word of the question.
    private fun ask(text: String): String {
        val question = text.substringAfter("Question: ").substringBefore('\n')
        val terms = Regex("[\\p{L}\\p{N}]{3,}").findAll(question.lowercase()).map { it.value }.toSet()
        val cited = notes(text.substringAfter("\n\nNotes:\n"))
            .filter { (path, body) -> terms.any { term -> path.contains(term, true) || body.contains(term, true) } }
            .map { (path, _) -> path }
        return if (cited.isEmpty()) "The notes provide too little information about \"$question\"."
        else "These notes answer \"$question\": ${cited.joinToString(", ")}."
    }

    // Two notes with the same text make a merge; a note whose first heading differs from its
    // title is renamed after the heading.
    private fun organize(text: String): String {
        val notes = notes(text)
        val suggestions = JSONArray()
        val merged = mutableSetOf<String>()
        notes.groupBy { (_, body) -> body.trim().lowercase() }.values.filter { it.size > 1 }.forEach { group ->
            val (first, second) = group[0].first to group[1].first
            merged += listOf(first, second)
            suggestions.put(JSONObject().put("path", first).put("folder", first.substringBeforeLast('/', ""))
                .put("title", first.substringAfterLast('/').removeSuffix(".md") + " combined").put("merge_with", second))
        }
        notes.filter { (path, _) -> path !in merged }.forEach { (path, body) ->
            val heading = body.lineSequence().firstOrNull()?.takeIf { it.startsWith("# ") }?.removePrefix("# ")?.trim()
            if (heading != null && heading != path.substringAfterLast('/').removeSuffix(".md")) suggestions.put(
                JSONObject().put("path", path).put("folder", path.substringBeforeLast('/', "")).put("title", heading),
            )
        }
        return suggestions.toString()
    }

    // Every distinct line of both notes, in order.
    private fun merge(text: String): String =
        notes(text).flatMap { (_, body) -> body.lines() }.filter(String::isNotBlank).distinct().joinToString("\n")

    // Reads the PNG and reports how much of it is ink.
    private fun transcribe(url: String): String {
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(url.substringAfter("base64,"))))
        var ink = 0
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val rgb = image.getRGB(x, y)
            if ((rgb shr 16 and 0xFF) + (rgb shr 8 and 0xFF) + (rgb and 0xFF) < 3 * 128) ink++
        }
        return "Handwriting with $ink ink pixels on a ${image.width}x${image.height} page."
    }

    // The callers send notes as "path\nbody" joined by blank lines.
    private fun notes(context: String): List<Pair<String, String>> {
        val notes = mutableListOf<Pair<String, StringBuilder>>()
        var previous = ""
        context.lines().forEach { line ->
            if (line.endsWith(".md") && previous.isEmpty()) notes += line to StringBuilder()
            else notes.lastOrNull()?.second?.appendLine(line)
            previous = line
        }
        return notes.map { (path, body) -> path to body.toString().trim() }
    }
}
