/*
 * Encrypts stored strings with AES-GCM under one key per install, which key() reads from a private
 * preference file or generates and saves on first use. encrypt writes the 12-byte IV, then the
 * ciphertext with its tag, as one Base64 string, and decrypt splits the IV back off. Clearing the
 * key preference makes every earlier value impossible to decrypt.
 */
package app.crypto

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Encryption of stored secrets (tokens, keys) with an AES key made once per install. */
object CryptoUtils {

    object CryptoHolder {
        private const val IV_BYTES = 12

        /** Base64 of the 12-byte IV followed by the AES/GCM ciphertext. */
        fun encrypt(context: Context, plain: String): String {
            // A new random IV on every call, since GCM must not reuse an IV under one key.
            val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(context), GCMParameterSpec(128, iv))
            return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        }

        /** Throws when the value was not made by [encrypt] with this install's key. */
        fun decrypt(context: Context, stored: String): String {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            require(bytes.size > IV_BYTES) { "not an encrypted value" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV comes from the first 12 bytes. A wrong key or altered bytes fail in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key(context), GCMParameterSpec(128, bytes, 0, IV_BYTES))
            return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
        }

        /** Kept in its own preference file, made on first use. */
        @Synchronized
        private fun key(context: Context): SecretKey {
            val store = context.getSharedPreferences("renvotro_tsd_keys", Context.MODE_PRIVATE)
            val saved = store.getString("prefs_key", null)
            return if (saved != null) {
                SecretKeySpec(Base64.decode(saved, Base64.NO_WRAP), "AES")
            } else {
                // The lock stops two first calls from each generating and saving a different key.
                // commit writes the new key before it is returned.
                KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                    store.edit().putString("prefs_key", Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
                }
            }
        }
    }
}
