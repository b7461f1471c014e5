/*
 * Keeps the reporter API token encrypted with KeystoreSecretBox inside a private SharedPreferences
 * file. resolve prefers a non-blank token from AppConfig and otherwise decrypts the stored one.
 * set trims its input, and a blank value clears the store instead of saving it. Errors from
 * encryption or decryption come back as false or an empty string rather than as exceptions.
 */
package app.welcometv.player.reporter

import android.content.Context
import android.content.SharedPreferences

import app.welcometv.player.config.AppConfig
import app.welcometv.player.provisioning.KeystoreSecretBox

class ReporterTokenStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("wtv_android_reporter_auth_v1", Context.MODE_PRIVATE)
    private val secretBox = KeystoreSecretBox("wtv_android_reporter_auth_key_v1")

    // A token configured in the app build wins over the one stored on the device.
    fun resolve(): String =
        AppConfig.reporterApiToken.takeIf { it.isNotBlank() } ?: readStored()

    fun set(token: String): Boolean {
        return try {
            val clean = token.trim()
            if (clean.isBlank()) {
                return clear()
            }
            prefs.edit()
                .putString("token_enc", secretBox.encrypt(clean))
                .commit()
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * This wipes every key in the preferences file, not only token_enc. commit blocks until the
     * write finishes and returns whether it succeeded.
     */
    fun clear(): Boolean = prefs.edit().clear().commit()

    private fun readStored(): String {
        return try {
            val encrypted = prefs.getString("token_enc", "").orEmpty()
            if (encrypted.isBlank()) {
                return ""
            }
            secretBox.decrypt(encrypted).trim()
        } catch (_: Throwable) {
            ""
        }
    }
}
