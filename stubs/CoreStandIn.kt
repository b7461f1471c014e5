// Stand-in for CORE, the player's management server, which can't be had here; the same loopback
// server also stands in for the status reporter (POST /api/player-status) and for the media and
// HTML host (GET /content/...). It runs on the JDK's com.sun.net.httpserver and keeps everything in
// memory: activations and their codes, device credentials, the last capabilities, status, errors
// and reporter report. Playlists come from a content folder. The entitlement stays unpaid: config
// answers "payment_required" and the manifest is refused with manifest_not_entitled, unless test
// code sets `paid = true`. Nothing else can change that.
package app.welcometv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

open class CoreStandIn(
    val port: Int = 8787,
    val contentDir: File = File("stub-content"),
    val reporterToken: String = "REPORTER_API_TOKEN_PLACEHOLDER",
    val slideDurationMs: Long = 8_000L,
    val host: String = "127.0.0.1",
    val activationTtlSeconds: Long = 900L,
    val pollIntervalSeconds: Long = 5L,
    val configIntervalSeconds: Long = 60L,
    val slideshowId: Long = 1L,
) {
    /** The subscription check. Unpaid unless test code sets it; no console line or request does. */
    @Volatile var paid = false

    /** The whole last PUT /player/capabilities body: capabilities, app_version, os_name, os_version. */
    @Volatile var lastCapabilities: JSONObject? = null; private set
    /** The last POST /player/status document (the body's "status" object). */
    @Volatile var lastStatus: JSONObject? = null; private set
    /** Every POST /player/errors "error" object, oldest first. */
    val errors: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** The last accepted reporter body (POST /api/player-status). */
    @Volatile var lastReport: JSONObject? = null; private set
    val reportCount: Int get() = reports.get()
    /** One line per request or operator action, oldest first. */
    val log: MutableList<String> = CopyOnWriteArrayList()

    private class Refusal(val status: Int, val code: String, message: String, val data: Map<String, Any> = emptyMap()) : Exception(message)
    data class Grant(val playerUuid: String, val playerCode: String, val deviceUuid: String, val credential: String) {
        @Volatile var revoked = false
    }
    private class Activation(val uuid: String, val code: String, val token: String, val deviceUuid: String, val expiresAt: Long) {
        var grant: Grant? = null
    }
    private class Hashed(val size: Long, val modified: Long, val sha256: String)
    private class Item(val file: File, val kind: String, val mime: String)

    private val lock = Any()
    private val activations = LinkedHashMap<String, Activation>()
    private val devicesByInstallation = HashMap<String, String>()
    private val playersByDevice = HashMap<String, Pair<String, String>>()
    private val grantsByToken = LinkedHashMap<String, Grant>()
    private val hashes = ConcurrentHashMap<String, Hashed>()
    private val counters = ConcurrentHashMap<String, AtomicInteger>()
    private val reports = AtomicInteger()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://$host:${server?.address?.port ?: port}"

    fun start(): CoreStandIn = apply {
        check(server == null) { "Already started." }
        server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
            executor = Executors.newFixedThreadPool(8)
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        note("CORE stand-in listening on $baseUrl (content: ${contentDir.absolutePath})")
    }

    fun stop() {
        server?.let { it.stop(0); (it.executor as? java.util.concurrent.ExecutorService)?.shutdownNow() }
        server = null
    }

    /** Requests answered, keyed "METHOD /route STATUS", e.g. "GET /player/config 200". */
    fun count(key: String): Int = counters[key]?.get() ?: 0

    /** Codes of activations still waiting for an operator. */
    fun pendingCodes(): List<String> = synchronized(lock) {
        activations.values.filter { it.grant == null && it.expiresAt > System.currentTimeMillis() }.map { it.code }
    }

    /** Operator claims a shown code: the device gets a player and a permanent credential. */
    fun claim(code: String): Grant = synchronized(lock) {
        val wanted = code.filter(Char::isLetterOrDigit).uppercase()
        val activation = activations.values.firstOrNull {
            it.code == wanted && it.grant == null && it.expiresAt > System.currentTimeMillis()
        } ?: throw IllegalStateException("No pending activation with code $wanted.")
        val (playerUuid, playerCode) = playersByDevice.getOrPut(activation.deviceUuid) {
            UUID.randomUUID().toString() to "WTV-%04d".format(playersByDevice.size + 1)
        }
        grantsByToken.values.filter { it.deviceUuid == activation.deviceUuid }.forEach { it.revoked = true }
        val grant = Grant(playerUuid, playerCode, activation.deviceUuid, "wtv_dv_" + randomHex(24))
        grantsByToken[grant.credential] = grant
        activation.grant = grant
        note("operator: claimed code ${activation.code} -> player $playerCode (device ${grant.deviceUuid})")
        grant
    }

    /** Operator releases devices (all, or the one bound to [playerCode]); returns their player codes. */
    fun release(playerCode: String? = null): List<String> = synchronized(lock) {
        val released = grantsByToken.values.filter { !it.revoked && (playerCode == null || it.playerCode.equals(playerCode, true)) }
        released.forEach { it.revoked = true }
        note("operator: released ${released.map { it.playerCode }.ifEmpty { listOf("nothing") }.joinToString()}")
        released.map { it.playerCode }
    }

    /** One typed operator line: claim <code>, release [player code], list, quit. */
    fun operator(line: String): String {
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return try {
            when (words.firstOrNull()?.lowercase()) {
                null -> ""
                "claim" -> claim(words.getOrNull(1) ?: return "usage: claim <code>")
                    .let { "claimed: player ${it.playerCode}, device ${it.deviceUuid}" }
                "release" -> release(words.getOrNull(1))
                    .let { if (it.isEmpty()) "no device to release" else "released: ${it.joinToString()}" }
                "list" -> synchronized(lock) {
                    val now = System.currentTimeMillis()
                    val codes = activations.values.map {
                        "activation ${it.code} " + if (it.grant != null) "claimed" else if (it.expiresAt <= now) "expired" else "pending"
                    }
                    val players = grantsByToken.values.map {
                        "player ${it.playerCode} device ${it.deviceUuid} " + if (it.revoked) "released" else "active"
                    }
                    (codes + players).ifEmpty { listOf("nothing yet") }.joinToString("\n")
                }
                "quit" -> { stop(); "stopped" }
                else -> "commands: claim <code> | release [player code] | list | quit"
            }
        } catch (e: IllegalStateException) {
            e.message.orEmpty()
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        var route = path
        val status = try {
            when {
                path.startsWith(CORE) -> {
                    val sub = path.removePrefix(CORE)
                    route = if (sub.startsWith("/player/activation/")) "/player/activation/{uuid}" else sub
                    val version = ex.requestHeaders.getFirst("X-WTV-Protocol-Version")
                    if (version != null && version != "2") {
                        throw Refusal(400, "wtv_v2_protocol_unsupported", "Only protocol version 2 is spoken here.")
                    }
                    core(ex, ex.requestMethod, sub)
                }
                path == "/api/player-status" -> report(ex)
                path.startsWith("/content/") -> { route = "/content"; content(ex, path.removePrefix("/content/")) }
                else -> throw Refusal(404, "rest_no_route", "No route for $path.")
            }
        } catch (e: Exception) {
            val refusal = e as? Refusal ?: Refusal(500, "wtv_v2_internal", e.toString())
            val data = JSONObject(refusal.data).put("status", refusal.status)
            val document = JSONObject().put("code", refusal.code).put("message", refusal.message).put("data", data)
            runCatching { sendJson(ex, refusal.status, document) } // fails only if a reply was already under way
            refusal.status
        }
        counters.getOrPut("${ex.requestMethod} $route $status") { AtomicInteger() }.incrementAndGet()
        if (route != "/content") note("${ex.requestMethod} $route -> $status")
    }

    private fun core(ex: HttpExchange, method: String, sub: String): Int = when {
        method == "POST" && sub == "/player/activation" -> beginActivation(ex)
        method == "GET" && sub.startsWith("/player/activation/") -> pollActivation(ex, sub.removePrefix("/player/activation/"))
        method == "GET" && sub == "/player/config" ->
            sendJson(ex, 200, JSONObject().put("success", true).put("config", config(device(ex))))
        method == "GET" && sub == "/player/manifest" -> manifest(ex, device(ex))
        method == "PUT" && sub == "/player/capabilities" -> {
            val grant = device(ex)
            val body = body(ex)
            val capabilities = body.optJSONObject("capabilities")
                ?: throw Refusal(400, "wtv_v2_invalid_capabilities", "capabilities must be an object.")
            lastCapabilities = body
            note("capabilities from ${grant.playerCode}: ${capabilities.length()} fields, ${body.optString("os_name")} ${body.optString("os_version")}")
            sendJson(ex, 200, JSONObject().put("success", true).put("capabilities_schema_version", 1).put("server_received_at", now()))
        }
        method == "POST" && sub == "/player/status" -> {
            val grant = device(ex)
            val status = body(ex).optJSONObject("status") ?: throw Refusal(400, "wtv_v2_invalid_status", "status must be an object.")
            lastStatus = status
            val playback = status.optJSONObject("playback")?.optString("state")
            note("status from ${grant.playerCode}: playback $playback, sync ${status.optJSONObject("sync")?.optString("state")}")
            sendJson(ex, 200, JSONObject().put("success", true).put("server_received_at", now()))
        }
        method == "POST" && sub == "/player/errors" -> {
            val grant = device(ex)
            val error = body(ex).optJSONObject("error")?.takeIf { it.optString("code").isNotBlank() }
                ?: throw Refusal(400, "wtv_v2_invalid_error", "error must be an object with a code.")
            errors += error
            val attention = error.optString("severity") == "critical" || !error.optBoolean("recoverable", true)
            note("error from ${grant.playerCode}: ${error.optString("severity")} ${error.optString("code")}: ${error.optString("message")}")
            val answer = JSONObject().put("success", true).put("error_uuid", UUID.randomUUID().toString())
            sendJson(ex, 201, answer.put("attention_required", attention))
        }
        else -> throw Refusal(if (sub.startsWith("/player/")) 405 else 404, "rest_no_route", "No route for $method $sub.")
    }

    private fun beginActivation(ex: HttpExchange): Int {
        val body = body(ex)
        if (body.optString("platform").isBlank()) throw Refusal(400, "wtv_v2_invalid_platform", "platform is required.")
        val device = body.optJSONObject("device") ?: JSONObject()
        val installation = body.optJSONObject("capabilities")?.optString("installation_uuid").orEmpty()
            .ifBlank { device.optString("vendor_device_id") }.ifBlank { UUID.randomUUID().toString() }
        val activation = synchronized(lock) {
            val deviceUuid = devicesByInstallation.getOrPut(installation) { UUID.randomUUID().toString() }
            // A device asking again gives up its earlier unclaimed codes.
            activations.values.removeIf { it.deviceUuid == deviceUuid && it.grant == null }
            var code: String
            do code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
            while (activations.values.any { it.code == code })
            Activation(UUID.randomUUID().toString(), code, "wtv_act_" + randomHex(24), deviceUuid,
                System.currentTimeMillis() + activationTtlSeconds * 1000L).also { activations[it.uuid] = it }
        }
        val model = "${device.optString("manufacturer")} ${device.optString("model")}".trim().ifBlank { "a device" }
        note("activation code ${activation.code} for $model (device ${activation.deviceUuid}); type: claim ${activation.code}")
        return sendJson(ex, 201, activationDocument(activation, "pending"))
    }

    private fun pollActivation(ex: HttpExchange, uuid: String): Int {
        val activation = synchronized(lock) { activations[uuid] }
            ?: throw Refusal(404, "wtv_v2_activation_not_found", "Unknown activation.")
        if (bearer(ex) != activation.token) throw Refusal(401, "wtv_v2_activation_auth_failed", "Activation token does not match.")
        val grant = activation.grant
        val status = when {
            activation.expiresAt <= System.currentTimeMillis() -> "expired"
            grant == null -> "pending"
            grant.revoked -> "cancelled"
            else -> "claimed"
        }
        val document = activationDocument(activation, status)
        if (status == "claimed" && grant != null) {
            document.put("player", JSONObject().put("player_uuid", grant.playerUuid).put("player_code", grant.playerCode))
            document.put("credential", JSONObject().put("token", grant.credential).put("scheme", "Bearer")
                .put("device_header", DEVICE_HEADER))
        }
        return sendJson(ex, 200, document)
    }

    private fun activationDocument(activation: Activation, status: String) = JSONObject()
        .put("success", true)
        .put("activation", JSONObject()
            .put("activation_uuid", activation.uuid)
            .put("code", activation.code)
            .put("activation_token", activation.token)
            .put("status", status)
            .put("expires_at", Instant.ofEpochMilli(activation.expiresAt).truncatedTo(ChronoUnit.SECONDS).toString())
            .put("poll_interval_seconds", pollIntervalSeconds))
        .put("device", JSONObject().put("device_uuid", activation.deviceUuid))

    /** The device credential check shared by config, manifest, capabilities, status and errors. */
    private fun device(ex: HttpExchange): Grant {
        val grant = synchronized(lock) { grantsByToken[bearer(ex)] }
            ?: throw Refusal(401, "wtv_v2_auth_failed", "Unknown device credential.")
        if (grant.revoked) throw Refusal(401, "wtv_v2_device_revoked", "This device was released by an operator.")
        if (ex.requestHeaders.getFirst(DEVICE_HEADER) != grant.deviceUuid) {
            throw Refusal(401, "wtv_v2_auth_failed", "$DEVICE_HEADER does not match the credential.")
        }
        return grant
    }

    private fun config(grant: Grant): JSONObject {
        val assigned = scan().isNotEmpty()
        val config = JSONObject()
            .put("config_schema_version", 2)
            .put("player", JSONObject().put("player_uuid", grant.playerUuid).put("player_code", grant.playerCode)
                .put("room_label", "Stand-in ${grant.playerCode}").put("enabled", paid))
            .put("device", JSONObject().put("device_uuid", grant.deviceUuid).put("platform", "android"))
            .put("assignment", JSONObject().put("slideshow_id", if (assigned) slideshowId else JSONObject.NULL))
            .put("entitlement", entitlement())
            .put("polling", JSONObject().put("config_interval_seconds", configIntervalSeconds).put("status_interval_seconds", 30))
        return config.put("config_revision", sha256(config.toString().toByteArray()))
    }

    private fun entitlement() = JSONObject()
        .put("status", if (paid) "included" else "payment_required")
        .put("slot_type", "standard")
        .put("mode", "core_3_1")

    /** Whether the manifest is served; the paid state, unless a test's stand-in says otherwise. */
    protected open fun manifestEntitled(): Boolean = paid

    private fun manifest(ex: HttpExchange, grant: Grant): Int {
        if (!manifestEntitled()) {
            throw Refusal(403, "wtv_v2_manifest_not_entitled", "This player has no paid subscription.",
                mapOf("entitlement_status" to "payment_required", "slot_type" to "standard"))
        }
        val items = scan()
        if (items.isEmpty()) throw Refusal(404, "wtv_v2_manifest_unassigned", "No slideshow is assigned (the content folder is empty).")
        val base = ex.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: baseUrl
        val assets = JSONObject()
        val slides = JSONArray()
        val audio = items.firstOrNull { it.kind == "audio" }
        var audioId: String? = null
        for ((index, item) in items.withIndex()) {
            val url = "$base/content/" + URLEncoder.encode(item.file.name, "UTF-8").replace("+", "%20")
            val id = item.file.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
                .let { if (assets.has(it)) "$it-$index" else it }
            val slide = JSONObject().put("slide_id", slides.length() + 1).put("position", slides.length()).put("type", item.kind)
                .put("duration_mode", "fixed").put("duration_ms", slideDurationMs)
            if (item.kind == "html") {
                slides.put(slide.put("html_url", url).put("html_key", id).put("html_label", item.file.name))
                continue
            }
            if (item.kind == "audio" && item !== audio) continue // one background track
            assets.put(id, JSONObject().put("asset_id", id).put("url", url).put("filename", item.file.name)
                .put("media_type", item.kind).put("mime_type", item.mime.substringBefore(';'))
                .put("size_bytes", item.file.length()).put("sha256", fileSha256(item.file)))
            if (item.kind == "audio") audioId = id
            if (item.kind == "video") slides.put(slide.put("asset_id", id).put("loop", false).put("use_media_audio", true))
            if (item.kind == "image") slides.put(slide.put("asset_id", id))
        }
        val manifest = JSONObject()
            .put("schema_version", 2)
            .put("player_uuid", grant.playerUuid)
            .put("slideshow", JSONObject().put("slideshow_id", slideshowId).put("canvas", JSONObject().put("width", 1920).put("height", 1080)))
            .put("assets", assets)
            .put("slides", slides)
            .put("playback", JSONObject()
                .put("background_audio", audioId?.let { JSONObject().put("asset_id", it).put("loop", true) } ?: JSONObject.NULL))
        val version = sha256(manifest.toString().toByteArray())
        manifest.put("manifest_version", version)
        val etag = "\"$version\""
        val headers = mapOf("ETag" to etag, "X-WTV-Manifest-Version" to version, "X-WTV-Manifest-Schema" to "2")
        val ifNoneMatch = ex.requestHeaders.getFirst("If-None-Match").orEmpty()
        if (ifNoneMatch.split(',').map { it.trim().removePrefix("W/") }.any { it == etag || it == "*" }) {
            headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            ex.sendResponseHeaders(304, -1)
            return 304
        }
        return sendJson(ex, 200, JSONObject().put("success", true).put("manifest", manifest), headers)
    }

    /** Playable files of the content folder, in file-name order. */
    private fun scan(): List<Item> = (contentDir.listFiles() ?: emptyArray()).asSequence()
        .filter { it.isFile && !it.name.startsWith(".") && it.length() > 0L }
        .sortedBy { it.name }
        .mapNotNull { file ->
            val mime = mimeOf(file.name)
            val kind = when {
                mime.startsWith("text/html") -> "html"
                mime.startsWith("image/") && mime != "image/svg+xml" -> "image"
                mime.startsWith("video/") -> "video"
                mime.startsWith("audio/") -> "audio"
                else -> null // style sheets, scripts, fonts: served, but not slides
            }
            kind?.let { Item(file, it, mime) }
        }.toList()

    private fun content(ex: HttpExchange, relative: String): Int {
        if (ex.requestMethod != "GET" && ex.requestMethod != "HEAD") throw Refusal(405, "method_not_allowed", "Content is read-only.")
        val root = contentDir.canonicalFile
        val file = File(root, relative).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) throw Refusal(404, "not_found", "No such content file.")
        ex.responseHeaders.set("Content-Type", mimeOf(file.name))
        ex.responseHeaders.set("ETag", "\"${fileSha256(file)}\"")
        if (ex.requestMethod == "HEAD" || file.length() == 0L) {
            ex.sendResponseHeaders(200, -1)
        } else {
            ex.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(ex.responseBody) }
        }
        return 200
    }

    private fun report(ex: HttpExchange): Int {
        if (ex.requestMethod != "POST") throw Refusal(405, "method_not_allowed", "POST only.")
        if (bearer(ex) != reporterToken) return sendJson(ex, 401, JSONObject().put("error", "unauthorized"))
        val report = body(ex)
        lastReport = report
        note("report #${reports.incrementAndGet()} from ${report.optString("player_id")}: display ${report.optString("display_state")}, " +
            "playback ${report.optString("playback_state")}, assignment ${report.optString("assignment_state")}")
        return sendJson(ex, 200, JSONObject().put("ok", true).put("received_at", now()))
    }

    private fun bearer(ex: HttpExchange): String =
        ex.requestHeaders.getFirst("Authorization").orEmpty().trim()
            .takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim().orEmpty()

    private fun body(ex: HttpExchange): JSONObject {
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return runCatching { if (raw.isBlank()) JSONObject() else JSONObject(raw) }
            .getOrElse { throw Refusal(400, "wtv_v2_invalid_json", "Request body is not a JSON object.") }
    }

    private fun sendJson(ex: HttpExchange, status: Int, json: JSONObject, headers: Map<String, String> = emptyMap()): Int {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
        return status
    }

    private fun fileSha256(file: File): String {
        val known = hashes[file.path]
        if (known != null && known.size == file.length() && known.modified == file.lastModified()) return known.sha256
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) }
        }
        return digest.digest().toHex().also { hashes[file.path] = Hashed(file.length(), file.lastModified(), it) }
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).toHex()
    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    private fun note(line: String) {
        log += line
        println("[core-stand-in] $line")
    }

    companion object {
        private const val CORE = "/wp-json/wtv/v2"
        private const val DEVICE_HEADER = "X-WTV-Device-ID"
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val MIME = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp", "gif" to "image/gif",
            "bmp" to "image/bmp", "svg" to "image/svg+xml", "mp4" to "video/mp4", "m4v" to "video/mp4", "webm" to "video/webm",
            "mkv" to "video/x-matroska", "mov" to "video/quicktime", "3gp" to "video/3gpp", "mp3" to "audio/mpeg",
            "m4a" to "audio/mp4", "aac" to "audio/aac", "ogg" to "audio/ogg", "oga" to "audio/ogg", "opus" to "audio/opus",
            "wav" to "audio/wav", "flac" to "audio/flac", "html" to "text/html; charset=utf-8", "htm" to "text/html; charset=utf-8",
            "css" to "text/css; charset=utf-8", "js" to "text/javascript; charset=utf-8", "json" to "application/json",
            "txt" to "text/plain; charset=utf-8", "woff" to "font/woff", "woff2" to "font/woff2", "ttf" to "font/ttf",
        )

        fun mimeOf(name: String): String = MIME[name.substringAfterLast('.', "").lowercase()]
            ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

        /** Settings: wtv.stub.host, wtv.stub.port, wtv.stub.content, wtv.stub.reporterToken, wtv.stub.slideMs. */
        fun fromSystemProperties() = CoreStandIn(
            host = System.getProperty("wtv.stub.host", "127.0.0.1"),
            port = System.getProperty("wtv.stub.port", "8787").toInt(),
            contentDir = File(System.getProperty("wtv.stub.content", "stub-content")),
            reporterToken = System.getProperty("wtv.stub.reporterToken", "REPORTER_API_TOKEN_PLACEHOLDER"),
            slideDurationMs = System.getProperty("wtv.stub.slideMs", "8000").toLong(),
        )

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = fromSystemProperties().start()
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            println("CORE base URL: ${stub.baseUrl}   (CORE API under ${stub.baseUrl}$CORE, reporter ${stub.baseUrl}/api/player-status)")
            println("Operator commands: claim <code> | release [player code] | list | quit")
            val input = System.`in`.bufferedReader()
            while (true) {
                val line = input.readLine() ?: break
                println(stub.operator(line))
                if (line.trim().equals("quit", ignoreCase = true)) return
            }
            Thread.currentThread().join() // stdin closed: keep serving until the process is stopped
        }
    }
}
