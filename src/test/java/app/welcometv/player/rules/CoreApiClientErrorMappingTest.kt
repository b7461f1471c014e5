/*
 * Runs CoreApiClient against a local JDK HttpServer. The server's single handler records request
 * headers and answers with whatever Reply is current, and the client finds it through the
 * wtv.coreBaseUrl system property. Each test swaps the reply, makes one call and checks what comes
 * back or what is thrown. The checks cover the code and message taken from error bodies and the
 * retry-after delay. They also cover 304 handling for the conditional manifest versus other calls,
 * non-JSON bodies, a refused token type and a closed port.
 */
package app.welcometv.player.rules

import app.welcometv.player.core.CoreApiClient
import app.welcometv.player.core.CoreApiException
import app.welcometv.player.core.CoreNetworkException
import app.welcometv.player.core.DeviceCredential
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/** How CoreApiClient turns CORE's replies (and its absence) into results and typed failures. */
class CoreApiClientErrorMappingTest {
    private class Reply(val status: Int, val body: String = "", val headers: Map<String, String> = emptyMap())

    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it.
     */
    @Volatile private var reply = Reply(200, "{}")
    /**
     * A copy-on-write list, because handler threads append to it while the test reads the last
     * entry.
     */
    private val requests = CopyOnWriteArrayList<Headers>()
    private lateinit var server: HttpServer
    private val client = CoreApiClient()
    private val credential = DeviceCredential(
        token = "wtv_dv_secret", coreDeviceUuid = "dev-1", playerUuid = "pl-1", playerCode = "WTV-0001",
        sourceActivationUuid = "act-1", installationUuid = "inst-1", coreBaseUrl = "", claimedAtLocal = "", storedAtLocal = "",
    )

    @Before
    fun startCore() {
        // Port 0 lets the system pick a free port; the real port is read back for the base URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                requests += ex.requestHeaders
                val r = reply
                r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                val bytes = r.body.toByteArray()
                // A length of -1 tells the JDK server to send no body. Otherwise the exact byte
                // length is declared before writing.
                ex.sendResponseHeaders(r.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
                ex.close()
            }
            start()
        }
        // Set before any test runs and cleared in stopCore, so the property does not carry over to
        // other tests.
        System.setProperty("wtv.coreBaseUrl", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopCore() {
        server.stop(0)
        System.clearProperty("wtv.coreBaseUrl")
    }

    /**
     * Every error case goes through fetchPlayerConfig; a call that returns normally becomes an
     * AssertionError.
     */
    private fun failure(status: Int, body: String, headers: Map<String, String> = emptyMap()): CoreApiException {
        reply = Reply(status, body, headers)
        try {
            client.fetchPlayerConfig(credential)
        } catch (e: CoreApiException) {
            return e
        }
        throw AssertionError("HTTP $status did not fail")
    }

    @Test
    fun errorCodeFallsBackFromNestedToFlatToErrorStringToStatus() {
        // When both are present, the nested error.code and error.message win over the flat code
        // and message.
        failure(409, """{"error":{"code":"nested_code","message":"Nested."},"code":"flat_code","message":"Flat."}""").let {
            assertEquals(409, it.httpStatus); assertEquals("nested_code", it.coreCode); assertEquals("Nested.", it.message)
        }
        // A blank nested code and an empty nested message fall through to the flat fields.
        failure(409, """{"error":{"code":" ","message":""},"code":"flat_code","message":"Flat."}""").let {
            assertEquals("flat_code", it.coreCode); assertEquals("Flat.", it.message)
        }
        // A plain string in error becomes the code, and the message falls back to a generic text
        // naming the status.
        failure(403, """{"error":"payment_required"}""").let {
            assertEquals("payment_required", it.coreCode); assertEquals("CORE request failed with HTTP 403.", it.message)
        }
        // Without any code, the code becomes http_ plus the status, so 503 gives http_503. A
        // nested message alone does not supply a code.
        assertEquals("http_503", failure(503, "").coreCode)
        assertEquals("http_502", failure(502, """{"error":{"message":"Upstream."}}""").coreCode)
    }

    @Test
    fun retryAfterPrefersANumericHeaderThenPositiveDetails() {
        val details = """{"error":{"code":"rate_limited","details":{"retry_after_seconds":7}}}"""
        // A numeric Retry-After header beats the details, giving 30 over 7. An HTTP-date header is
        // not used, so the 7 from the details applies.
        assertEquals(30L, failure(429, details, mapOf("Retry-After" to "30")).retryAfterSeconds)
        assertEquals(7L, failure(429, details, mapOf("Retry-After" to "Wed, 21 Oct 2015 07:28:00 GMT")).retryAfterSeconds)
        // In a flat body the details come from data, and the exposed details object holds the same
        // value.
        val flat = failure(503, """{"code":"maintenance","data":{"retry_after_seconds":9}}""")
        assertEquals(9L, flat.retryAfterSeconds); assertEquals(9L, flat.details!!.optLong("retry_after_seconds"))
        // Zero in the details, and no delay anywhere, both leave retryAfterSeconds null, so only
        // positive values count.
        assertNull(failure(429, """{"error":{"code":"rate_limited","details":{"retry_after_seconds":0}}}""").retryAfterSeconds)
        assertNull(failure(429, """{"code":"rate_limited"}""").retryAfterSeconds)
    }

    @Test
    fun notModifiedIsAResultOnlyForTheConditionalManifest() {
        reply = Reply(304, headers = mapOf("ETag" to "\"v7\"", "X-WTV-Manifest-Version" to "a".repeat(64)))
        // With an etag, a 304 is a result with a null body that carries the ETag and the manifest
        // version header.
        val cached = client.fetchPlayerManifest(credential, "\"v7\"")
        assertEquals(304, cached.status); assertNull(cached.body)
        assertEquals("\"v7\"", cached.etag); assertEquals("a".repeat(64), cached.manifestVersionHeader)
        // The etag goes out as If-None-Match, and the credential as a Bearer token plus the device
        // UUID header.
        assertEquals("\"v7\"", requests.last().getFirst("If-None-Match"))
        assertEquals("Bearer wtv_dv_secret", requests.last().getFirst("Authorization"))
        assertEquals("dev-1", requests.last().getFirst("X-WTV-Device-ID"))

        reply = Reply(200, """{"schema_version":2}""", mapOf("ETag" to "\"v8\""))
        val fresh = client.fetchPlayerManifest(credential, "")
        assertEquals(2, fresh.body!!.getInt("schema_version")); assertEquals("\"v8\"", fresh.etag)
        // An empty etag sends no If-None-Match header at all.
        assertNull(requests.last().getFirst("If-None-Match"))

        // The same bare 304 on a non-manifest call must throw, with the code http_304.
        reply = Reply(304)
        try {
            client.publishCapabilities(credential, JSONObject())
            fail("304 accepted for capabilities")
        } catch (e: CoreApiException) {
            assertEquals(304, e.httpStatus); assertEquals("http_304", e.coreCode)
        }
    }

    @Test
    fun unreadableRefusedOrUnauthorisableRequestsFailTyped() {
        // A body that is not JSON maps to invalid_json whatever the status, 200 included.
        failure(200, "<html>ok</html>").let { assertEquals(200, it.httpStatus); assertEquals("invalid_json", it.coreCode) }
        failure(500, "<html>Internal Server Error</html>").let { assertEquals(500, it.httpStatus); assertEquals("invalid_json", it.coreCode) }

        val before = requests.size
        try {
            client.fetchPlayerConfig(credential.copy(token = "wtv_act_abc"))
            fail("activation token used as device credential")
        } catch (e: IllegalArgumentException) {
            // An unchanged request count shows the activation-type token was refused before
            // anything was sent.
            assertEquals(before, requests.size)
        }

        // Opening and closing a socket yields a local port with nothing listening, so the connect
        // attempt is refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("wtv.coreBaseUrl", "http://127.0.0.1:$closedPort")
        try {
            client.fetchPlayerConfig(credential)
            fail("connection refused did not fail")
        } catch (e: CoreNetworkException) {
            // A connection failure surfaces as CoreNetworkException wrapping the IOException, not
            // as CoreApiException.
            assertTrue(e.cause is java.io.IOException)
        }
    }
}
