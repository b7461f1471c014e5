/*
 * Sends each CORE player API call as a blocking HttpURLConnection request to the v2 REST path
 * under AppConfig.coreBaseUrl and parses the JSON reply. Activation calls authenticate with the
 * activation token. The other calls build Bearer and device-ID headers through deviceHeaders,
 * which rejects a malformed credential before any connection opens. Every public method ends in
 * requestResponse, which turns non-2xx replies into CoreApiException and I/O failures into
 * CoreNetworkException. Only the manifest fetch accepts a 304.
 */
package app.welcometv.player.core

import app.welcometv.player.config.AppConfig
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class CoreApiClient {
    fun beginActivation(payload: JSONObject): JSONObject =
        requestJson("POST", "/player/activation", payload, emptyMap())

    /**
     * The millisecond nonce gives each poll a distinct URL. Together with no-cache and disabled
     * connection caching, this keeps any cache from returning a stale activation state.
     */
    fun pollActivation(record: ActivationRecord): JSONObject =
        requestJson(
            method = "GET",
            path = "/player/activation/${record.activationUuid.encodePathSegment()}?wtv_poll_nonce=${System.currentTimeMillis()}",
            body = null,
            headers = mapOf(
                "Authorization" to "Bearer ${record.activationToken}",
                "Cache-Control" to "no-cache"
            )
        )

    fun fetchPlayerConfig(credential: DeviceCredential): JSONObject =
        requestJson("GET", "/player/config", null, credential.deviceHeaders())

    /**
     * A blank etag sends an unconditional request. Otherwise an unchanged manifest comes back as a
     * 304 response with a null body, and the caller keeps its own copy.
     */
    fun fetchPlayerManifest(credential: DeviceCredential, etag: String = ""): CoreHttpResponse {
        val headers = credential.deviceHeaders().toMutableMap()
        if (etag.isNotBlank()) headers["If-None-Match"] = etag
        return requestResponse("GET", "/player/manifest", null, headers, allowNotModified = true)
    }

    fun publishCapabilities(credential: DeviceCredential, payload: JSONObject): CoreHttpResponse =
        requestResponse(
            method = "PUT",
            path = "/player/capabilities",
            body = payload,
            headers = credential.deviceHeaders(),
            allowNotModified = false
        )

    /**
     * The status is wrapped as {"status": ...} rather than sent as the top-level body.
     * postRuntimeError wraps its payload under "error" the same way.
     */
    fun postStatus(credential: DeviceCredential, status: JSONObject): CoreHttpResponse =
        requestResponse(
            method = "POST",
            path = "/player/status",
            body = JSONObject().put("status", status),
            headers = credential.deviceHeaders(),
            allowNotModified = false
        )

    fun postRuntimeError(credential: DeviceCredential, error: JSONObject): CoreHttpResponse =
        requestResponse(
            method = "POST",
            path = "/player/errors",
            body = JSONObject().put("error", error),
            headers = credential.deviceHeaders(),
            allowNotModified = false
        )

    /**
     * With allowNotModified false, requestResponse returns its parsed body, which is never null on
     * success, so the empty-object fallback is not reached.
     */
    private fun requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        headers: Map<String, String>
    ): JSONObject = requestResponse(method, path, body, headers, allowNotModified = false).body ?: JSONObject()

    /**
     * This is evaluated before requestResponse runs. A token without the wtv_dv_ prefix or a blank
     * UUID therefore fails with IllegalArgumentException and makes no network round trip.
     */
    private fun DeviceCredential.deviceHeaders(): Map<String, String> {
        require(token.startsWith("wtv_dv_")) { "Invalid permanent Device credential." }
        require(coreDeviceUuid.isNotBlank()) { "Missing CORE Device UUID." }
        val headerName = deviceHeader.ifBlank { "X-WTV-Device-ID" }
        return mapOf(
            "Authorization" to "Bearer $token",
            headerName to coreDeviceUuid
        )
    }

    private fun requestResponse(
        method: String,
        path: String,
        body: JSONObject?,
        headers: Map<String, String>,
        allowNotModified: Boolean
    ): CoreHttpResponse {
        // The path must begin with "/". For example, "/player/config" becomes
        // {coreBaseUrl}/wp-json/wtv/v2/player/config.
        val url = URL("${AppConfig.coreBaseUrl}/wp-json/wtv/v2$path")
        var connection: HttpURLConnection? = null
        try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = AppConfig.REQUEST_TIMEOUT_MS
                readTimeout = AppConfig.REQUEST_TIMEOUT_MS
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-WTV-Protocol-Version", "2")
                setRequestProperty("User-Agent", "WelcomeTV-Android/${AppConfig.appVersion}")
                // Caller headers are set after the defaults, so a caller-supplied Accept or
                // User-Agent replaces the default value.
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) {
                // The body must be written before responseCode is read, because reading the
                // response sends the request. Closing the writer flushes the JSON.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).buffered().use { writer -> writer.write(body.toString()) }
            }
            val responseCode = connection.responseCode
            // A 304 on a conditional request carries no body, only the cache headers.
            if (allowNotModified && responseCode == 304) {
                return CoreHttpResponse(
                    status = responseCode,
                    body = null,
                    etag = connection.getHeaderField("ETag").orEmpty(),
                    manifestVersionHeader = connection.getHeaderField("X-WTV-Manifest-Version").orEmpty(),
                    manifestSchemaHeader = connection.getHeaderField("X-WTV-Manifest-Schema").orEmpty()
                )
            }
            // Non-2xx replies carry their body on errorStream, which may be null. A null stream
            // yields an empty string and then an empty JSONObject.
            val stream = if (responseCode !in 200..299) connection.errorStream else connection.inputStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // Unparseable text throws invalid_json carrying the real status, even for error
            // replies. A non-JSON error page therefore surfaces as invalid_json.
            val json = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse {
                throw CoreApiException(responseCode, "invalid_json", "CORE returned invalid JSON (HTTP $responseCode).")
            }
            if (responseCode !in 200..299) {
                // The error payload may be nested under "error" or flat at the top level.
                val error = json.optJSONObject("error")
                // The code is chosen in order: error.code, top-level code, a string "error" field,
                // then http_<status>. For example, a 429 with {"error":"rate_limited"} gives
                // rate_limited, and an empty 503 gives http_503.
                val code = error?.optString("code").orEmpty().ifBlank { json.optString("code").ifBlank { (json.opt("error") as? String).orEmpty().ifBlank { "http_$responseCode" } } }
                val message = error?.optString("message").orEmpty().ifBlank { json.optString("message").ifBlank { "CORE request failed with HTTP $responseCode." } }
                // Details come from error.details, else the top-level data object of a flat
                // code/message/data reply.
                val details = error?.optJSONObject("details") ?: json.optJSONObject("data")
                // A numeric Retry-After header wins; a header of "30" gives 30. A missing or
                // date-form header falls back to details.retry_after_seconds, which is used only
                // when positive and is otherwise null.
                val retryAfter = connection.getHeaderField("Retry-After")?.toLongOrNull()
                    ?: details?.optLong("retry_after_seconds", 0L)?.takeIf { it > 0L }
                throw CoreApiException(responseCode, code, message, retryAfter, details)
            }
            return CoreHttpResponse(
                status = responseCode,
                body = json,
                etag = connection.getHeaderField("ETag").orEmpty(),
                manifestVersionHeader = connection.getHeaderField("X-WTV-Manifest-Version").orEmpty(),
                manifestSchemaHeader = connection.getHeaderField("X-WTV-Manifest-Schema").orEmpty()
            )
        } catch (error: IOException) {
            // CoreApiException is not an IOException, so HTTP-level failures thrown above pass
            // through unchanged. Only transport errors such as timeouts become
            // CoreNetworkException.
            throw CoreNetworkException(error.message ?: "Network request failed.", error)
        } finally {
            // This runs on every exit, including the 304 early return and thrown exceptions.
            connection?.disconnect()
        }
    }

    /**
     * URLEncoder turns spaces into "+", so swapping in %20 fits a path segment. For example, "a
     * b+c" becomes "a%20b%2Bc".
     */
    private fun String.encodePathSegment(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
