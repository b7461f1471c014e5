/*
 * Each builder returns a valid CORE response for one protocol step (activation begin, claim,
 * player config or manifest). It takes an edit that changes the parsed JSON before ProtocolParser
 * sees it. rejects runs the parse and passes only if it throws IllegalArgumentException or
 * IllegalStateException with a message containing the given fragment, so the fragments pin part of
 * the error text. The tests follow the chain of steps: a begin record feeds poll and claim
 * parsing, and a credential feeds config and manifest parsing.
 */
package app.welcometv.player.rules

import app.welcometv.player.core.ActivationRecord
import app.welcometv.player.core.DeviceCredential
import app.welcometv.player.core.InstallationIdentity
import app.welcometv.player.core.ProtocolParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** What ProtocolParser refuses from CORE: each case breaks one rule of an otherwise valid document. */
class ProtocolParserRulesTest {
    /**
     * identity supplies the installation for activation parsing. credential supplies the player
     * and device UUIDs that config and manifest documents must match.
     */
    private val identity = InstallationIdentity("inst-1", "2025-01-01T00:00:00Z", "android")
    private val credential = DeviceCredential(
        token = "wtv_dv_secret", coreDeviceUuid = "dev-1", playerUuid = "pl-1", playerCode = "WTV-0001",
        sourceActivationUuid = "act-1", installationUuid = "inst-1", coreBaseUrl = "", claimedAtLocal = "", storedAtLocal = "",
    )
    /**
     * These are two distinct lowercase 64-character hex values, used as revisions, manifest
     * versions and asset hashes.
     */
    private val hexA = "a".repeat(64)
    private val hexB = "b".repeat(64)

    /**
     * A parse that returns instead of throwing fails the test, and an exception of any other type
     * escapes and fails it too.
     */
    private fun rejects(fragment: String, parse: () -> Any) {
        try {
            parse()
            fail("accepted a document that breaks: $fragment")
        } catch (e: IllegalArgumentException) {
            assertTrue("${e.message} should name: $fragment", e.message!!.contains(fragment))
        } catch (e: IllegalStateException) {
            assertTrue("${e.message} should name: $fragment", e.message!!.contains(fragment))
        }
    }

    /**
     * apply runs the edit on the freshly parsed object and returns that same object, so every
     * builder takes a one-field change in a single expression.
     */
    private fun json(text: String, edit: JSONObject.() -> Unit = {}) = JSONObject(text).apply(edit)

    /**
     * poll_interval_seconds is 0 here, and the first test shows the parser raising it to 1.
     */
    private fun begin(edit: JSONObject.() -> Unit = {}) = json(
        """{"success":true,"activation":{"activation_uuid":"act-1","code":"K7P2","activation_token":"wtv_act_abc",
           "expires_at":"2030-01-01T00:00:00Z","poll_interval_seconds":0},"device":{"device_uuid":"dev-1"}}""", edit)

    private fun claim(edit: JSONObject.() -> Unit = {}) = json(
        """{"success":true,"activation":{"activation_uuid":"act-1","status":"claimed"},"device":{"device_uuid":"dev-1"},
           "player":{"player_uuid":"pl-1","player_code":"WTV-0001"},"credential":{"token":"wtv_dv_secret"}}""", edit)

    private fun config(edit: JSONObject.() -> Unit = {}) = json(
        """{"success":true,"config":{"config_schema_version":2,"config_revision":"$hexA","player":{"player_uuid":"pl-1",
           "player_code":"WTV-0001","enabled":true},"device":{"device_uuid":"dev-1"},"assignment":{"slideshow_id":4},
           "polling":{},"entitlement":{"status":"licensed","valid_until":"2030-12-31"}}}""", edit)

    /**
     * The two slides use the image asset and an HTML URL. Asset mus appears only as background
     * audio, and vid is reached only by edits that break the type rule.
     */
    private fun manifest(edit: JSONObject.() -> Unit = {}) = json(
        """{"schema_version":2,"manifest_version":"$hexA","player_uuid":"pl-1",
           "slideshow":{"slideshow_id":4,"canvas":{"width":1920,"height":1080}},
           "assets":{
             "img":{"asset_id":"img","url":"u","filename":"a.png","media_type":"image","mime_type":"image/png","size_bytes":4,"sha256":"$hexA"},
             "vid":{"asset_id":"vid","url":"u","filename":"b.mp4","media_type":"video","mime_type":"video/mp4","size_bytes":4,"sha256":"$hexB"},
             "mus":{"asset_id":"mus","url":"u","filename":"c.m4a","media_type":"audio","mime_type":"audio/mp4","size_bytes":4,"sha256":"$hexB"}},
           "slides":[{"type":"image","asset_id":"img","duration_mode":"fixed","duration_ms":5000},
                     {"type":"html","html_url":"https://example.test/a","duration_mode":"fixed","duration_ms":5000}],
           "playback":{"background_audio":{"asset_id":"mus","loop":true}}}""", edit)

    /**
     * fold walks the keys one level at a time and returns the innermost object. That object is
     * part of the document, so a put on it edits the document in place.
     */
    private fun JSONObject.obj(vararg path: String): JSONObject = path.fold(this) { o, k -> o.getJSONObject(k) }
    private fun JSONObject.slide(i: Int): JSONObject = getJSONArray("slides").getJSONObject(i)

    @Test
    fun activationBeginTakesOnlyActivationTokensAndPollingCannotRebind() {
        val record = ProtocolParser.activationFromBegin(begin(), identity)
        assertEquals("wtv_act_abc", record.activationToken)
        // A begin with a poll interval of 0 seconds still yields an interval of 1 second.
        assertEquals(1L, record.pollIntervalSeconds)
        // A missing success flag, an activation token starting with wtv_dv_ instead of wtv_act_,
        // and a blank device UUID are each refused.
        rejects("unsuccessful") { ProtocolParser.activationFromBegin(begin { remove("success") }, identity) }
        rejects("invalid format") { ProtocolParser.activationFromBegin(begin { obj("activation").put("activation_token", "wtv_dv_abc") }, identity) }
        rejects("device_uuid") { ProtocolParser.activationFromBegin(begin { obj("device").put("device_uuid", " ") }, identity) }

        // poll parses a response reporting claimed with an empty expires_at, after the given edit,
        // against the begin record.
        val poll = { edit: JSONObject.() -> Unit ->
            ProtocolParser.activationFromPoll(json("""{"success":true,"activation":{"activation_uuid":"act-1","status":"claimed",
                "expires_at":""},"device":{"device_uuid":"dev-1"}}""", edit), record)
        }
        val polled: ActivationRecord = poll {}
        assertEquals("claimed", polled.status)
        // An empty expires_at keeps the record's expiry. The activation token comes from the
        // record, because the poll response carries none.
        assertEquals(record.expiresAt, polled.expiresAt)
        assertEquals(record.activationToken, polled.activationToken)
        // A poll may not switch the record to another activation or another device.
        rejects("activation UUID changed") { poll { obj("activation").put("activation_uuid", "act-2") } }
        rejects("Device UUID changed") { poll { obj("device").put("device_uuid", "dev-2") } }
    }

    @Test
    fun claimNeedsExactClaimedStatusDeviceCredentialAndTheActivationDevice() {
        val record = ProtocolParser.activationFromBegin(begin(), identity)
        // A valid claim yields the token from the credential object.
        assertEquals("wtv_dv_secret", ProtocolParser.credentialFromClaim(claim(), record, identity).token)
        // The status must be exactly claimed: a different case and a missing status fail with the
        // same message.
        rejects("not claimed") { ProtocolParser.credentialFromClaim(claim { obj("activation").put("status", "Claimed") }, record, identity) }
        rejects("not claimed") { ProtocolParser.credentialFromClaim(claim { obj("activation").remove("status") }, record, identity) }
        // A credential token with the activation prefix is refused, and the claimed device must be
        // the device from the begin record.
        rejects("invalid format") { ProtocolParser.credentialFromClaim(claim { obj("credential").put("token", "wtv_act_abc") }, record, identity) }
        rejects("does not match activation Device") {
            ProtocolParser.credentialFromClaim(claim { obj("device").put("device_uuid", "dev-2") }, record, identity)
        }
    }

    @Test
    fun configSchemaRevisionAndIdentityGates() {
        // config_revision is lowercased, so uppercase hex is accepted and compares equal to hexA.
        assertEquals(hexA, ProtocolParser.playerConfig(config { obj("config").put("config_revision", hexA.uppercase()) }, credential).configRevision)
        // Schemas 0 and 3 fail, and a missing schema field is reported as schema 0. Schema 1 is
        // accepted, as the next test shows.
        for (schema in listOf(0, 3)) {
            rejects("Unsupported Player Config schema $schema") {
                ProtocolParser.playerConfig(config { obj("config").put("config_schema_version", schema) }, credential)
            }
        }
        rejects("Unsupported Player Config schema 0") { ProtocolParser.playerConfig(config { obj("config").remove("config_schema_version") }, credential) }
        // The revision must be exactly 64 hex characters: 63 characters, 65 characters and a
        // non-hex letter all fail.
        for (revision in listOf("a".repeat(63), "g".repeat(64), "a".repeat(65))) {
            rejects("64-character") { ProtocolParser.playerConfig(config { obj("config").put("config_revision", revision) }, credential) }
        }
        // The player and device UUIDs in the config must equal those of the stored credential.
        rejects("Player UUID does not match") { ProtocolParser.playerConfig(config { obj("config", "player").put("player_uuid", "pl-2") }, credential) }
        rejects("Device UUID does not match") { ProtocolParser.playerConfig(config { obj("config", "device").put("device_uuid", "dev-2") }, credential) }
    }

    @Test
    fun configEntitlementAndSlideshowAssignment() {
        // Schema 1 without an entitlement block gets status legacy_compatible and mode
        // config_schema_1_compat instead of failing.
        val schema1 = ProtocolParser.playerConfig(config { obj("config").put("config_schema_version", 1).remove("entitlement") }, credential)
        assertEquals("legacy_compatible", schema1.entitlementStatus)
        assertEquals("config_schema_1_compat", schema1.entitlementMode)
        // Schema 2 needs the entitlement block. A licensed status needs valid_until, even when
        // written padded and capitalised, and JSON null counts as missing.
        rejects("schema 2 is missing entitlement") { ProtocolParser.playerConfig(config { obj("config").remove("entitlement") }, credential) }
        rejects("must include entitlement.valid_until") {
            ProtocolParser.playerConfig(config { obj("config", "entitlement").put("status", " Licensed ").put("valid_until", JSONObject.NULL) }, credential)
        }
        // valid_until must be a real, zero-padded YYYY-MM-DD date; a dotted form, an unpadded
        // month and February 30 all fail.
        for (date in listOf("2030-02-30", "2030-1-05", "31.12.2030")) {
            rejects("valid YYYY-MM-DD") { ProtocolParser.playerConfig(config { obj("config", "entitlement").put("valid_until", date) }, credential) }
        }
        // The status included needs no valid_until.
        val included = ProtocolParser.playerConfig(config { obj("config", "entitlement").put("status", "included").remove("valid_until") }, credential)
        assertEquals("included", included.entitlementStatus)

        // slideshow_id may be a positive number, or JSON null, which parses to null. Zero,
        // negatives and non-numbers fail with one message.
        assertEquals(4L, ProtocolParser.playerConfig(config(), credential).slideshowId)
        assertNull(ProtocolParser.playerConfig(config { obj("config", "assignment").put("slideshow_id", JSONObject.NULL) }, credential).slideshowId)
        for (id in listOf<Any>(0, -3, "four")) {
            rejects("slideshow_id must be null or greater than zero") {
                ProtocolParser.playerConfig(config { obj("config", "assignment").put("slideshow_id", id) }, credential)
            }
        }
    }

    @Test
    fun manifestEnvelopeGates() {
        // manifest_version is lowercased like the config revision, and the background audio entry
        // resolves to asset mus.
        val parsed = ProtocolParser.playerManifest(manifest { put("manifest_version", hexB.uppercase()) }, credential)
        assertEquals(hexB, parsed.manifestVersion)
        assertEquals("mus", parsed.backgroundAudio!!.assetId)
        // Schemas 0 and 3 fail, while schema 1 is accepted and kept as 1.
        for (schema in listOf(0, 3)) {
            rejects("Unsupported Player Manifest schema $schema") { ProtocolParser.playerManifest(manifest { put("schema_version", schema) }, credential) }
        }
        assertEquals(1, ProtocolParser.playerManifest(manifest { put("schema_version", 1) }, credential).schemaVersion)
        // A short non-hex version fails. The manifest must also name the locally assigned player,
        // and its slideshow_id and canvas width must be positive.
        rejects("manifest_version must contain") { ProtocolParser.playerManifest(manifest { put("manifest_version", "v7") }, credential) }
        rejects("locally assigned Player UUID") { ProtocolParser.playerManifest(manifest { put("player_uuid", "pl-2") }, credential) }
        rejects("slideshow_id must be greater than zero") { ProtocolParser.playerManifest(manifest { obj("slideshow").put("slideshow_id", 0) }, credential) }
        rejects("width must be greater than zero") { ProtocolParser.playerManifest(manifest { obj("slideshow", "canvas").put("width", 0) }, credential) }
    }

    @Test
    fun manifestAssetsSlidesAndBackgroundAudioMustAgree() {
        // Each asset's map key must equal its asset_id, media_type must be a known type, sha256
        // must be a full 64-character value and size_bytes must be positive.
        rejects("Asset map key does not match asset_id") { ProtocolParser.playerManifest(manifest { obj("assets", "img").put("asset_id", "vid") }, credential) }
        rejects("Unsupported asset media_type: pdf") { ProtocolParser.playerManifest(manifest { obj("assets", "img").put("media_type", "pdf") }, credential) }
        rejects("sha256 must contain") { ProtocolParser.playerManifest(manifest { obj("assets", "img").put("sha256", "a".repeat(63)) }, credential) }
        rejects("size_bytes must be greater than zero") { ProtocolParser.playerManifest(manifest { obj("assets", "img").put("size_bytes", 0) }, credential) }
        // A slide's type must match its asset's media type, audio is not a slide type, and the
        // asset must exist in the map.
        rejects("Slide type does not match Asset media type for vid") { ProtocolParser.playerManifest(manifest { slide(0).put("asset_id", "vid") }, credential) }
        rejects("Unsupported slide type: audio") { ProtocolParser.playerManifest(manifest { slide(0).put("type", "audio").put("asset_id", "mus") }, credential) }
        rejects("unknown asset nope") { ProtocolParser.playerManifest(manifest { slide(0).put("asset_id", "nope") }, credential) }
        // duration_ms must be positive, and an HTML slide needs a non-blank html_url.
        rejects("duration_ms must be greater than zero") { ProtocolParser.playerManifest(manifest { slide(0).put("duration_ms", 0) }, credential) }
        rejects("HTML slide must contain") { ProtocolParser.playerManifest(manifest { slide(1).put("html_url", " ") }, credential) }
        // Without html_url, the parser falls back to url and stores that value as htmlUrl.
        val fallback = ProtocolParser.playerManifest(manifest { slide(1).remove("html_url"); slide(1).put("url", "https://example.test/b") }, credential)
        assertEquals("https://example.test/b", fallback.slides[1].htmlUrl)
        // background_audio must name an existing asset of media type audio, and an image or an
        // unknown asset fail with the same message. A string in place of an object fails, while
        // JSON null yields no background audio.
        rejects("invalid audio Asset") { ProtocolParser.playerManifest(manifest { obj("playback", "background_audio").put("asset_id", "img") }, credential) }
        rejects("invalid audio Asset") { ProtocolParser.playerManifest(manifest { obj("playback", "background_audio").put("asset_id", "gone") }, credential) }
        rejects("must be an object or null") { ProtocolParser.playerManifest(manifest { obj("playback").put("background_audio", "mus") }, credential) }
        assertNull(ProtocolParser.playerManifest(manifest { obj("playback").put("background_audio", JSONObject.NULL) }, credential).backgroundAudio)
    }
}
