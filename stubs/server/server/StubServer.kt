// Stand-in for the SDK's backend server, which can't be had here: a small HTTP server on the
// loopback interface (JDK HttpServer) that keeps the apps it is given and what it receives, and
// computes its answers from them. Used by the tests and the README's example.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class StubServer : AutoCloseable {
    private class App(val campaigns: JSONArray, val syncIntervalSeconds: Long) {
        var disabled = false
        val identifierRequests = mutableListOf<JSONObject>()
        val acceptedBatches = mutableListOf<JSONObject>()
        val metaRequests = mutableListOf<JSONObject>()
    }

    private val apps = mutableMapOf<String, App>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    // The base address to put in the SDK's config.
    val host: String = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/v1/identifiers") { exchange -> handle(exchange, ::identifiers) }
        server.createContext("/v1/inapp/meta") { exchange -> handle(exchange, ::meta) }
        server.start()
    }

    @Synchronized
    fun registerApp(appId: String, campaigns: JSONArray = JSONArray(), syncIntervalSeconds: Long = 900) {
        apps[appId] = App(campaigns, syncIntervalSeconds)
    }

    @Synchronized
    fun disableApp(appId: String) {
        apps.getValue(appId).disabled = true
    }

    @Synchronized
    fun identifierRequests(appId: String): List<JSONObject> = apps.getValue(appId).identifierRequests.toList()

    @Synchronized
    fun acceptedBatches(appId: String): List<JSONObject> = apps.getValue(appId).acceptedBatches.toList()

    @Synchronized
    fun metaRequests(appId: String): List<JSONObject> = apps.getValue(appId).metaRequests.toList()

    override fun close() = server.stop(0)

    // Keeps the identifiers and each batch that holds an identifiers object; answers the indexes
    // of the batches it took.
    private fun identifiers(app: App, request: JSONObject): JSONObject {
        app.identifierRequests.add(request)
        val batches = request.optJSONArray("batches") ?: JSONArray()
        val accepted = JSONArray()
        for (index in 0 until batches.length()) {
            val batch = batches.optJSONObject(index)
            if (batch?.optJSONObject("identifiers") != null) {
                app.acceptedBatches.add(batch)
                accepted.put(index)
            }
        }
        return JSONObject().put("accepted_batches", accepted)
    }

    private fun meta(app: App, request: JSONObject): JSONObject {
        app.metaRequests.add(request)
        return JSONObject().put("campaigns", app.campaigns).put("sync_interval", app.syncIntervalSeconds)
    }

    // 404 for an unknown app, 403 for a disabled one, 400 for a body that is not a JSON object.
    private fun handle(exchange: HttpExchange, answer: (App, JSONObject) -> JSONObject) {
        val body = exchange.requestBody.bufferedReader().use { it.readText() }
        val (code, response) = synchronized(this) {
            val app = apps[exchange.requestHeaders.getFirst("App-Id")]
            val request = runCatching { JSONObject(body) }.getOrNull()
            when {
                app == null -> 404 to JSONObject().put("error", "unknown app")
                app.disabled -> 403 to JSONObject().put("error", "account disabled")
                request == null -> 400 to JSONObject().put("error", "invalid body")
                else -> 200 to answer(app, request)
            }
        }
        val bytes = response.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
