/*
 * Keeps a single player config in private shared preferences, tagged with the player and device
 * uuids it belongs to. read returns it only when both match the credential. It wraps the stored
 * config in a success envelope so ProtocolParser.playerConfig can parse it as if it were a fresh
 * response.
 */
package app.welcometv.player.storage

import android.content.Context

import app.welcometv.player.core.DeviceCredential
import app.welcometv.player.core.PlayerConfig
import app.welcometv.player.core.ProtocolParser
import app.welcometv.player.util.IsoTime

import org.json.JSONObject

class PlayerConfigStore(context: Context) {
    /**
     * There is one slot, so each save replaces the previously stored config whatever player it was
     * for.
     */
    private val prefs = context.getSharedPreferences("wtv_android_player_config_v1", Context.MODE_PRIVATE)

    fun save(config: PlayerConfig) {
        // read() parses rawJson again, so the enabled flag and entitlement of this config (a block
        // set after manifest_not_entitled) are written into it.
        val raw = JSONObject(config.rawJson).apply {
            // optJSONObject yields null when the key is absent, so a raw config lacking these
            // objects is stored without the overrides.
            optJSONObject("player")?.put("enabled", config.enabled)
            optJSONObject("entitlement")?.put("status", config.entitlementStatus)
                ?.put("slot_type", config.entitlementSlotType)?.put("valid_until", config.entitlementValidUntil)
        }
        // commit writes synchronously. The fetched_at value records when save ran, not when the
        // config was fetched.
        prefs.edit()
            .putString("player_uuid", config.playerUuid)
            .putString("device_uuid", config.deviceUuid)
            .putString("fetched_at", IsoTime.now())
            .putString("raw_config", raw.toString())
            .commit()
    }

    fun read(credential: DeviceCredential): PlayerConfig? = runCatching {
        if (prefs.getString("player_uuid", "") != credential.playerUuid) return null
        if (prefs.getString("device_uuid", "") != credential.coreDeviceUuid) return null
        // After clear() the raw_config key is gone, so read returns null here.
        val raw = prefs.getString("raw_config", null) ?: return null
        if (raw.isBlank()) return null
        val wrapper = JSONObject().put("success", true).put("config", JSONObject(raw))
        ProtocolParser.playerConfig(wrapper, credential)
    }.getOrNull()

    fun fetchedAt(): String = prefs.getString("fetched_at", "") ?: ""

    fun clear() {
        prefs.edit().clear().commit()
    }
}
