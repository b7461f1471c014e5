/*
 * Keeps a single device activation in a private preference file, with only the activation token
 * encrypted via KeystoreSecretBox. save writes every field in one synchronous commit. read
 * rebuilds the record and yields null when it is missing, cannot be decrypted or is structurally
 * invalid. canReuse and canPoll judge a record by its status and expiry.
 */
package app.welcometv.player.provisioning

import android.content.Context
import app.welcometv.player.config.AppConfig
import app.welcometv.player.core.ActivationRecord
import app.welcometv.player.util.IsoTime

class ActivationStore(context: Context) {
    private val prefs = context.getSharedPreferences("wtv_android_device_activation_v1", Context.MODE_PRIVATE)
    private val secretBox = KeystoreSecretBox("wtv_android_activation_secret_key_v1")

    fun save(record: ActivationRecord) {
        // A token without the prefix fails here with IllegalArgumentException before anything is
        // written.
        require(record.activationToken.startsWith("wtv_act_"))
        val persisted = prefs.edit()
            .putString("installation_uuid", record.installationUuid)
            .putString("activation_uuid", record.activationUuid)
            .putString("activation_code", record.activationCode)
            .putString("activation_token_enc", secretBox.encrypt(record.activationToken))
            .putString("status", record.status)
            .putString("expires_at", record.expiresAt)
            .putLong("poll_interval_seconds", record.pollIntervalSeconds)
            .putString("core_device_uuid", record.coreDeviceUuid)
            .putString("core_base_url", record.coreBaseUrl)
            .putString("created_at_local", record.createdAtLocal)
            .putString("last_poll_at_local", record.lastPollAtLocal)
            .commit()
        // commit() reports failure as false rather than throwing, so it is turned into an
        // exception here.
        if (!persisted) throw IllegalStateException("Activation state could not be persisted.")
    }

    fun read(): ActivationRecord? {
        // The early returns inside runCatching leave read directly; any exception, such as a
        // failed decrypt after the Keystore key was lost, becomes null.
        return runCatching {
            val activationUuid = prefs.getString("activation_uuid", null)
            if (activationUuid.isNullOrBlank()) return null
            val encryptedToken = prefs.getString("activation_token_enc", null)
            if (encryptedToken.isNullOrBlank()) return null
            // A missing status falls back to "pending", and the whole record is dropped if it no
            // longer passes isStructurallyValid.
            ActivationRecord(
                installationUuid = prefs.getString("installation_uuid", "") ?: "",
                activationUuid = activationUuid,
                activationCode = prefs.getString("activation_code", "") ?: "",
                activationToken = secretBox.decrypt(encryptedToken),
                status = prefs.getString("status", "pending") ?: "",
                expiresAt = prefs.getString("expires_at", "") ?: "",
                pollIntervalSeconds = prefs.getLong("poll_interval_seconds", AppConfig.DEFAULT_ACTIVATION_POLL_SECONDS),
                coreDeviceUuid = prefs.getString("core_device_uuid", "") ?: "",
                coreBaseUrl = prefs.getString("core_base_url", "") ?: "",
                createdAtLocal = prefs.getString("created_at_local", "") ?: "",
                lastPollAtLocal = prefs.getString("last_poll_at_local", "") ?: ""
            ).takeIf(::isStructurallyValid)
        }.getOrNull()
    }

    /**
     * Reuse needs a pending record that expires more than 30 seconds from now; e.g. one expiring
     * in 20 seconds is rejected.
     */
    fun canReuse(record: ActivationRecord): Boolean = isStructurallyValid(record) &&
        record.status == "pending" &&
        IsoTime.parseMillis(record.expiresAt) > System.currentTimeMillis() + 30_000

    fun canPoll(record: ActivationRecord): Boolean {
        if (!isStructurallyValid(record)) return false
        if (record.status != "pending" && record.status != "claimed") return false
        // Pending activations need a safety margin before expiry; claimed ones may poll until expiry.
        val grace = if (record.status == "claimed") 0L else 30_000L
        // Example: a claimed record expiring in 10 seconds may still poll, while a pending one
        // with the same expiry may not.
        return IsoTime.parseMillis(record.expiresAt) > System.currentTimeMillis() + grace
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    /**
     * Records saved under another core base URL fail here, so changing AppConfig.coreBaseUrl makes
     * read return null; installationUuid and status are not checked.
     */
    private fun isStructurallyValid(record: ActivationRecord): Boolean {
        return record.activationUuid.isNotBlank() &&
            record.activationCode.isNotBlank() &&
            record.activationToken.startsWith("wtv_act_") &&
            record.expiresAt.isNotBlank() &&
            record.coreDeviceUuid.isNotBlank() &&
            record.coreBaseUrl == AppConfig.coreBaseUrl
    }
}
