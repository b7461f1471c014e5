/*
 * Stores the device credential in a private preference file, encrypting only the token with its
 * own Keystore key. save accepts only records passing isValid, commits synchronously, then reads
 * the record back and compares it, so a write that cannot be decrypted or read again throws
 * instead of passing unnoticed. read returns null when the token is absent, cannot be decrypted or
 * the rebuilt record fails isValid.
 */
package app.welcometv.player.provisioning

import android.content.Context
import app.welcometv.player.config.AppConfig
import app.welcometv.player.core.DeviceCredential

class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("wtv_android_device_credential_v1", Context.MODE_PRIVATE)
    private val secretBox = KeystoreSecretBox("wtv_android_device_credential_key_v1")

    fun save(record: DeviceCredential): DeviceCredential {
        // require throws IllegalArgumentException with this message, so nothing is written for an
        // invalid record.
        require(isValid(record)) { "Refusing to persist invalid Device credential." }
        val persisted = prefs.edit()
            .putString("scheme", record.scheme)
            .putString("token_enc", secretBox.encrypt(record.token))
            .putString("device_header", record.deviceHeader)
            .putString("core_device_uuid", record.coreDeviceUuid)
            .putString("player_uuid", record.playerUuid)
            .putString("player_code", record.playerCode)
            .putString("source_activation_uuid", record.sourceActivationUuid)
            .putString("installation_uuid", record.installationUuid)
            .putString("core_base_url", record.coreBaseUrl)
            .putString("claimed_at_local", record.claimedAtLocal)
            .putString("stored_at_local", record.storedAtLocal)
            .commit()
        if (!persisted) throw IllegalStateException("Device credential could not be persisted.")
        // The read-back goes through decryption and isValid again; a null result or a mismatch in
        // token or core device UUID throws.
        val readBack = read()
        if (readBack == null || readBack.token != record.token || readBack.coreDeviceUuid != record.coreDeviceUuid) {
            throw IllegalStateException("Device credential persistence verification failed.")
        }
        // Returns the stored copy rather than the argument, so callers get the values as decrypted
        // from storage.
        return readBack
    }

    fun read(): DeviceCredential? {
        return runCatching {
            val encryptedToken = prefs.getString("token_enc", null)
            if (encryptedToken.isNullOrBlank()) return null
            DeviceCredential(
                scheme = prefs.getString("scheme", "Bearer") ?: "",
                token = secretBox.decrypt(encryptedToken),
                deviceHeader = prefs.getString("device_header", "X-WTV-Device-ID") ?: "",
                coreDeviceUuid = prefs.getString("core_device_uuid", "") ?: "",
                playerUuid = prefs.getString("player_uuid", "") ?: "",
                playerCode = prefs.getString("player_code", "") ?: "",
                sourceActivationUuid = prefs.getString("source_activation_uuid", "") ?: "",
                installationUuid = prefs.getString("installation_uuid", "") ?: "",
                coreBaseUrl = prefs.getString("core_base_url", "") ?: "",
                claimedAtLocal = prefs.getString("claimed_at_local", "") ?: "",
                storedAtLocal = prefs.getString("stored_at_local", "") ?: ""
            ).takeIf(::isValid)
        }.getOrNull()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    /**
     * deviceHeader, sourceActivationUuid, installationUuid and the timestamps are not checked; a
     * base URL other than AppConfig.coreBaseUrl invalidates the record.
     */
    fun isValid(record: DeviceCredential): Boolean =
        record.scheme == "Bearer" &&
            record.token.startsWith("wtv_dv_") &&
            record.coreDeviceUuid.isNotBlank() &&
            record.playerUuid.isNotBlank() &&
            record.playerCode.isNotBlank() &&
            record.coreBaseUrl == AppConfig.coreBaseUrl
}
