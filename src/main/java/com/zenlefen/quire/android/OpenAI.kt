/*
 * Sends one chat-completions request to the OpenAI API and returns the reply text, trimmed. The
 * call runs on the IO dispatcher. Each failure reaches the caller as an IllegalStateException with
 * a user-facing message, and that includes a missing API key.
 */
package com.zenlefen.quire.android

import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class OpenAI(private val secrets: SecretStore) {
    /**
     * The 60-second call timeout covers the whole exchange. Since redirects are not followed, a
     * 3xx reply counts as unsuccessful and is reported with its HTTP code.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    suspend fun complete(
        model: String,
        instructions: String,
        text: String,
        image: ByteArray? = null,
    ): String = withContext(Dispatchers.IO) {
        // The key is read first, so a missing key fails before any network call.
        val apiKey = secrets.read("openai")
            ?: error("Add an OpenAI API key in Settings first.")
        // The user content is an array of parts: the text first, then the image as a base64 PNG
        // data URL when one is given.
        val content = JSONArray().put(JSONObject().put("type", "text").put("text", text))
        if (image != null) {
            val dataUrl = "data:image/png;base64,${Base64.getEncoder().encodeToString(image)}"
            content.put(
                JSONObject().put("type", "image_url")
                    .put("image_url", JSONObject().put("url", dataUrl)),
            )
        }
        val body = JSONObject()
            .put("model", model)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", instructions))
                .put(JSONObject().put("role", "user").put("content", content)))
            .put("store", false)
        val request = Request.Builder()
            .url("https://api.openai.com/v1/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // execute blocks, which is why it runs under withContext(IO); use closes the response even
        // when error throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                error(
                    when (response.code) {
                        401 -> "OpenAI rejected the API key. Check it in Settings."
                        404 -> "This OpenAI model is unavailable for the supplied key."
                        429 -> "OpenAI reached a request or billing limit."
                        else -> "OpenAI did not complete the request (HTTP ${response.code})."
                    },
                )
            }
            // Only the first choice is read. A missing body becomes an empty string, which the
            // JSONObject constructor rejects with a JSONException.
            JSONObject(response.body?.string() ?: "").getJSONArray("choices")
                .getJSONObject(0).getJSONObject("message").getString("content").trim()
        }
    }
}
