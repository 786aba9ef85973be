/*
 * Converts strings to Base64 AES-GCM text and back, using one key per SDK instance id. Both
 * directions get their key from key, so whichever runs first for an instance creates and stores
 * the key. Decrypt succeeds only with the key that encrypted the text.
 */
package security

import android.content.Context
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import model.SdkInstance

/**
 * AES-GCM with a 256-bit key per SDK instance, generated on first use and kept in the app's
 * private preferences. The stored text is Base64 of the 12-byte IV followed by the cipher text.
 */
object DataEncryption {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12

    fun encrypt(context: Context, sdkInstance: SdkInstance, text: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(context, sdkInstance))
        // init gave the cipher a fresh IV, and it goes in front so decrypt can read it back from
        // the first IV_SIZE bytes.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    fun decrypt(context: Context, sdkInstance: SdkInstance, text: String): String {
        val data = Base64.decode(text, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // With a 128-bit tag, doFinal checks the tag and throws if the text was altered or the key
        // differs.
        cipher.init(Cipher.DECRYPT_MODE, key(context, sdkInstance), GCMParameterSpec(128, data, 0, IV_SIZE))
        return String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE))
    }

    /**
     * The lock on the object stops two threads from each generating and storing a different key
     * for the same new instance.
     */
    @Synchronized
    private fun key(context: Context, sdkInstance: SdkInstance): SecretKey {
        val preferences = context.getSharedPreferences("sdk_encryption_keys", Context.MODE_PRIVATE)
        val name = sdkInstance.instanceMeta.instanceId
        val stored = preferences.getString(name, null)
        if (stored != null) {
            return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        }
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // commit writes synchronously, so the key is stored before any text is encrypted with it.
        preferences.edit().putString(name, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
        return key
    }
}
