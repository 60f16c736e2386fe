// Stand-in for a sync relay: a small WebSocket server (wss on localhost, the build's certificate)
// speaking what RelaySync speaks. hello/update/delete/rename/presence in; doc/rename/delete/ready
// out. Versions per path, echoes with `by` set to the sender's hello name, an owner token (ready's
// scope null) and a scoped token (scope set); any other token gets 401. State is in memory.
package stubs

import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.WebSocketWriter
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class RelayStandIn(private val ownerToken: String, private val scopedToken: String) : Dispatcher() {
    class Document(val text: String, val version: Int, val by: String)

    private val server = MockWebServer()
    private val documents = linkedMapOf<String, Document>()
    private val sessions = mutableListOf<Session>()
    val address: String get() = "wss://localhost:${server.port}"

    fun start(): RelayStandIn {
        server.useHttps(StandInTls.socketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    @Synchronized
    fun document(path: String): Document? = documents[path]

    /** Closes every connection, as a relay that goes away would. */
    @Synchronized
    fun dropConnections() {
        sessions.toList().forEach { it.socket?.close(1001, "Going away") }
        sessions.clear()
    }

    /** Closes every connection with a close frame that carries no status code, which close() can't send. */
    @Synchronized
    fun dropConnectionsWithoutCode() {
        sessions.toList().forEach { session ->
            val socket = session.socket ?: return@forEach
            val writer = socket.javaClass.getDeclaredField("writer").apply { isAccessible = true }.get(socket)
            (writer as WebSocketWriter).writeClose(0, null)
        }
        sessions.clear()
    }

    @Synchronized
    fun connections(): Int = sessions.count { it.name != null }

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.getHeader("Authorization")) {
        "Bearer $ownerToken" -> MockResponse().withWebSocketUpgrade(Session(null))
        "Bearer $scopedToken" -> MockResponse().withWebSocketUpgrade(Session("shared"))
        else -> MockResponse().setResponseCode(401)
    }

    inner class Session(private val scope: String?) : WebSocketListener() {
        var socket: WebSocket? = null
        var name: String? = null

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@RelayStandIn) {
            socket = webSocket
            sessions += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@RelayStandIn) {
            receive(JSONObject(text))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            forget()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget()

        private fun forget() = synchronized(this@RelayStandIn) { sessions -= this }

        private fun receive(event: JSONObject) {
            val type = event.getString("type")
            if (type == "hello") {
                name = event.getString("name")
                documents.forEach { (path, document) -> send(doc(path, document)) }
                send(JSONObject().put("type", "ready").put("scope", scope ?: JSONObject.NULL))
                return
            }
            // Nothing counts before hello.
            val sender = name ?: return
            when (type) {
                "update" -> {
                    val path = event.getString("path")
                    val current = documents[path]
                    if (event.getInt("base") == (current?.version ?: 0)) {
                        val document = Document(event.getString("text"), (current?.version ?: 0) + 1, sender)
                        documents[path] = document
                        others(includingSelf = true) { it.send(doc(path, document)) }
                    } else if (current != null) send(doc(path, current))
                    else send(JSONObject().put("type", "delete").put("path", path))
                }
                "delete" -> {
                    val path = event.getString("path")
                    if (documents.remove(path) != null) others { it.send(JSONObject().put("type", "delete").put("path", path)) }
                }
                "rename" -> {
                    val from = event.getString("from")
                    val to = event.getString("to")
                    documents.remove(from)?.let { document ->
                        documents[to] = document
                        others { it.send(JSONObject().put("type", "rename").put("from", from).put("to", to)) }
                    }
                }
                "presence" -> Unit
            }
        }

        private fun others(includingSelf: Boolean = false, action: (Session) -> Unit) =
            sessions.filter { it.name != null && (includingSelf || it !== this) }.forEach(action)

        private fun doc(path: String, document: Document) = JSONObject().put("type", "doc").put("path", path)
            .put("text", document.text).put("version", document.version).put("by", document.by)

        fun send(event: JSONObject) {
            socket?.send(event.toString())
        }
    }
}
