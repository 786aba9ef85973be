/*
 * Sends JSON requests to the configured host and returns the parsed JSON answers; syncIdentifiers
 * also sends the stored identifier batches and deletes those the server accepted, while syncMeta
 * passes its request straight through.
 */
package remote

import exceptions.AccountDisabledException
import exceptions.ApiException
import java.net.HttpURLConnection
import java.net.URL
import model.SdkInstance
import org.json.JSONArray
import org.json.JSONObject
import storage.UserStorage
import sync.IdentifierSyncType

/**
 * JSON over HTTP to the host of the instance's config; the instance id goes in the App-Id header.
 * A 403 answer means the account is disabled; any other answer outside 2xx is an API failure.
 */
class NetworkApi(private val sdkInstance: SdkInstance, private val userStorage: UserStorage) {

    // Sends the identifiers with the batched earlier sets and deletes the batches the server took.
    fun syncIdentifiers(syncType: IdentifierSyncType) {
        // Read before sending, so positions in accepted_batches refer to this list; example: [0,
        // 2] deletes the first and third batch sent.
        val batches = userStorage.getBatches()
        val request = JSONObject()
            .put("sync_type", syncType.name)
            .put("identifiers", JSONObject(userStorage.getStoredIdentifiers() ?: emptyMap<String, String>()))
            .put("batches", JSONArray(batches.map { it.payload }))
        // Deletion happens only after a 2xx answer, so the batches survive a failed request and go
        // out again next time.
        val accepted = post("/v1/identifiers", request).getJSONArray("accepted_batches")
        for (index in 0 until accepted.length()) {
            userStorage.deleteBatch(batches[accepted.getInt(index)])
        }
    }

    fun syncMeta(request: JSONObject): JSONObject = post("/v1/inapp/meta", request)

    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(sdkInstance.config().host + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("App-Id", sdkInstance.instanceMeta.instanceId)
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading the code is what sends the request and waits for the answer.
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_FORBIDDEN) throw AccountDisabledException("$path: account disabled")
            if (code !in 200..299) throw ApiException("$path answered $code")
            // A body that is not a single JSON object throws.
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs on every path, including the ones that throw.
            connection.disconnect()
        }
    }
}
