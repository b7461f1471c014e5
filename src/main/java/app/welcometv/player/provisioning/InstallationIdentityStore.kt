/*
 * Gives the app installation a lasting random UUID, kept unencrypted in a private preference file
 * and created on first request.
 */
package app.welcometv.player.provisioning

import android.content.Context
import app.welcometv.player.core.InstallationIdentity
import app.welcometv.player.util.IsoTime
import java.util.UUID

class InstallationIdentityStore(context: Context) {
    private val prefs = context.getSharedPreferences("wtv_android_installation_identity_v1", Context.MODE_PRIVATE)

    fun getOrCreate(): InstallationIdentity {
        read()?.let { return it }
        val created = InstallationIdentity(
            installationUuid = UUID.randomUUID().toString(),
            createdAt = IsoTime.now(),
            platformHint = "android"
        )
        // The commit result is ignored; the read-back below is what detects a failed write.
        prefs.edit()
            .putString("installation_uuid", created.installationUuid)
            .putString("created_at", created.createdAt)
            .putString("platform_hint", created.platformHint)
            .commit()
        // Returns what read finds rather than created, throwing if nothing was stored.
        return read() ?: throw IllegalStateException("Installation identity could not be persisted.")
    }

    fun read(): InstallationIdentity? {
        val uuid = prefs.getString("installation_uuid", null)
        // Only the UUID is required; createdAt defaults to empty and platformHint to "android".
        if (uuid.isNullOrBlank()) return null
        return InstallationIdentity(
            installationUuid = uuid,
            createdAt = prefs.getString("created_at", "") ?: "",
            platformHint = prefs.getString("platform_hint", "android") ?: ""
        )
    }
}
