/*
 * Builds a manifest from JSON through ProtocolParser, stores and activates it with
 * ManifestRepository, and writes some asset files through AssetStore. It then asks
 * PlaybackRepository for the queue of the active manifest. The device credential is saved before
 * each test, and the database singleton is closed and cleared after it, so the next test opens a
 * fresh one. Each slide in the fixture is built to hit one outcome: kept, skipped for bad local
 * media, skipped for its validity window, or kept as HTML from a URL or inline content.
 */
package app.welcometv.player.rules

import app.welcometv.player.core.DeviceCredential
import app.welcometv.player.core.ProtocolParser
import app.welcometv.player.playback.PlaybackRepository
import app.welcometv.player.provisioning.CredentialStore
import app.welcometv.player.storage.AssetStore
import app.welcometv.player.storage.ManifestRepository
import app.welcometv.player.storage.db.WtvDatabase
import app.welcometv.stubs.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Which slides of the active manifest make the playback queue, in what order and for how long. */
@RunWith(RobolectricTestRunner::class)
class PlaybackQueueRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The credential binds the manifest to player pl-1 and device dev-1. Its base URL is a
     * loopback address, and setup also sets it as the wtv.coreBaseUrl system property.
     */
    private val credential = DeviceCredential(
        token = "wtv_dv_secret", coreDeviceUuid = "dev-1", playerUuid = "pl-1", playerCode = "WTV-0001",
        sourceActivationUuid = "act-1", installationUuid = "inst-1", coreBaseUrl = "http://127.0.0.1:9",
        claimedAtLocal = "2025-01-01T00:00:00Z", storedAtLocal = "2025-01-01T00:00:00Z",
    )

    @Before
    fun storeCredential() {
        // An in-memory AndroidKeyStore provider is registered before CredentialStore is
        // constructed and asked to save.
        AndroidKeyStoreStandIn.register()
        System.setProperty("wtv.coreBaseUrl", credential.coreBaseUrl)
        CredentialStore(app).save(credential)
    }

    @After
    fun closeDatabase() {
        System.clearProperty("wtv.coreBaseUrl")
        // WtvDatabase keeps its instance in a static field. Closing it and setting the field to
        // null through reflection makes the next test open a new database.
        WtvDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as WtvDatabase?)?.close()
            it.set(null, null)
        }
    }

    /**
     * Truncating to whole seconds gives ISO strings without fractions; for example, at(3600) is
     * one hour from now. Because the windows are relative to the real clock, they hold whenever
     * the test runs.
     */
    private fun at(offsetSeconds: Long) = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(offsetSeconds).toString()

    /**
     * The sha256 is one repeated hex digit, and the filename extension follows the media type. The
     * declared size_bytes is what the local files written later either match or miss.
     */
    private fun asset(id: String, type: String, size: Int, hexDigit: Char) = JSONObject().put("asset_id", id).put("url", "http://x/$id")
        .put("filename", "$id.${if (type == "video") "mp4" else if (type == "audio") "m4a" else "png"}").put("media_type", type)
        .put("mime_type", "$type/x").put("size_bytes", size).put("sha256", hexDigit.toString().repeat(64))

    /**
     * extra carries the per-type fields (asset_id, html_url, html_content, loop, use_media_audio
     * and the validity window). The common fields are then put on top of it.
     */
    private fun slide(id: Long, position: Int, type: String, durationMs: Long, extra: Map<String, Any> = emptyMap()) =
        JSONObject(extra).put("slide_id", id).put("position", position).put("type", type)
            .put("duration_mode", "fixed").put("duration_ms", durationMs)

    /** Room refuses the main thread, where Robolectric runs the test. */
    private fun offMain(block: () -> Unit) {
        // The failure is caught inside the worker thread and rethrown after join, so an assertion
        // error still fails the test.
        var failure: Throwable? = null
        Thread { try { block() } catch (t: Throwable) { failure = t } }.apply { start(); join() }
        failure?.let { throw it }
    }

    @Test
    fun queueKeepsPlayableSlidesInsideTheirWindowsInPositionOrder() = offMain {
        val assets = listOf(asset("img", "image", 4, '1'), asset("vid", "video", 6, '2'), asset("gone", "image", 5, '3'),
            asset("short", "image", 3, '4'), asset("mus", "audio", 7, '5'))
        val html = "https://signage.example/menu"
        // Slides are listed out of position order, and slides 10 and 20 share position 1, so the
        // queue order has to come from the repository rather than from the JSON order.
        val source = JSONObject().put("schema_version", 2).put("manifest_version", "c".repeat(64)).put("player_uuid", "pl-1")
            .put("slideshow", JSONObject().put("slideshow_id", 4).put("canvas", JSONObject().put("width", 1920).put("height", 1080)))
            .put("assets", JSONObject().apply { assets.forEach { put(it.getString("asset_id"), it) } })
            .put("slides", org.json.JSONArray(listOf(
                slide(20, 1, "image", 5_000, mapOf("asset_id" to "img")),
                slide(10, 1, "video", 9_000, mapOf("asset_id" to "vid", "loop" to true, "use_media_audio" to true)),
                slide(30, 0, "html", 7_000, mapOf("html_url" to html, "valid_from" to at(-3600), "valid_until" to at(3600))),
                slide(40, 2, "image", 5_000, mapOf("asset_id" to "gone")),
                slide(50, 3, "image", 5_000, mapOf("asset_id" to "short")),
                slide(60, 4, "html", 5_000, mapOf("html_url" to html, "valid_until" to at(-1))),
                slide(70, 5, "html", 5_000, mapOf("html_url" to html, "valid_from" to at(3600))),
                slide(80, 6, "html", 3_000, mapOf("html_content" to "<p>hi</p>")),
            )))
            .put("playback", JSONObject().put("background_audio", JSONObject().put("asset_id", "mus").put("loop", true)))
        val manifest = ProtocolParser.playerManifest(source, credential)
        // saveCandidate followed by activate makes this manifest the active one that loadActive is
        // asked for.
        ManifestRepository(app).apply { saveCandidate(manifest, credential, "", at(0)); activate(manifest) }
        val store = AssetStore(app)
        val byId = manifest.assets.associateBy { it.assetId }
        // Only img and vid get files of their declared size. short gets 2 bytes against a declared
        // 3, and gone and mus get no file at all.
        store.finalFile(byId.getValue("img")).writeBytes(ByteArray(4))
        store.finalFile(byId.getValue("vid")).writeBytes(ByteArray(6))
        store.finalFile(byId.getValue("short")).writeBytes(ByteArray(2))

        // loadActive is given the version it expects and builds the queue only when that matches
        // the active manifest.
        val queue = PlaybackRepository(app).loadActive(manifest.manifestVersion)

        // Order follows position, and the lower slide_id wins within a position: 30 (position 0),
        // then 10 and 20 (both position 1), then 80. Slides 40 and 50 drop for missing or short
        // files, 60 because its window has ended and 70 because its window has not yet opened.
        assertEquals(listOf(30L, 10L, 20L, 80L), queue.items.map { it.slideId })
        // Each kept slide keeps its own duration_ms.
        assertEquals(listOf(7_000L, 9_000L, 5_000L, 3_000L), queue.items.map { it.durationMs })
        val video = queue.items[1]
        assertTrue(video.loop && video.useMediaAudio)
        assertEquals(store.finalFile(byId.getValue("vid")).absolutePath, video.file!!.absolutePath)
        // invalidMediaSkipped counts the image slides 40 and 50. htmlSlidesSkipped counts HTML
        // slides 60 and 70, which fall outside their windows. htmlSlidesAvailable counts the two
        // kept: 30 from a URL and 80 from inline content.
        assertEquals(2, queue.invalidMediaSkipped)
        assertEquals(2, queue.htmlSlidesSkipped)
        assertEquals(2, queue.htmlSlidesAvailable)
        // The background audio has no local file, so it is left out of the queue. The reason is
        // reported as text instead of failing the whole load.
        assertNull(queue.backgroundAudio)
        assertTrue(queue.backgroundAudioError, queue.backgroundAudioError.contains("wrong local byte size"))

        try {
            // Asking for any other version throws IllegalStateException rather than returning a
            // queue for the wrong manifest.
            PlaybackRepository(app).loadActive("d".repeat(64))
            fail("queue built from a manifest other than the expected one")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.contains("Active manifest changed"))
        }
    }
}
