/*
 * Encrypts and decrypts strings with AES-GCM under an Android Keystore key named by the alias,
 * creating the key on first use. Both directions fetch the key through getOrCreateKey, so
 * decrypting after the key was deleted creates a new key and authentication then fails.
 */
package app.welcometv.player.provisioning

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystoreSecretBox(private val alias: String) {
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    // Output format: "v1:<base64 iv>:<base64 ciphertext>"
    fun encrypt(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The key requires randomized encryption, so the cipher picks a fresh IV on every call,
        // which is then read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val payload = Base64.encodeToString(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        return "v1:$iv:$payload"
    }

    fun decrypt(value: String): String {
        // limit = 3 keeps any later colons inside the last part; a wrong prefix or part count
        // throws IllegalArgumentException.
        val parts = value.split(':', limit = 3)
        if (parts.size != 3 || parts[0] != "v1") throw IllegalArgumentException("Unsupported encrypted secret format.")
        val iv = Base64.decode(parts[1], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[2], Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the GCM tag length in bits; doFinal throws if the ciphertext was altered or
        // sealed with another key.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        val existing = keyStore.getKey(alias, null)
        if (existing is SecretKey) return existing
        val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }
}
