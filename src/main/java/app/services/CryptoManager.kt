/*
 * Wraps one of three backings chosen by the constructor's kind: 1 gives a map of per-app call
 * times, 2 gives the Android keystore holding an AES-GCM key, and any other value gives the phone
 * system service. Each method casts backing to the type it needs, so encrypt and decrypt work only
 * on kind 2 and checkRateLimit only on kind 1; any other pairing throws ClassCastException. The
 * companion keeps one slot per kind and fills two of them lazily.
 */
package app.services

import base.BaseContextHolder
import android.os.Binder
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.telephony.TelephonyManager
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.LinkedList
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CryptoManager(kind: Int) : BaseContextHolder() {
    companion object {
        var instance: CryptoManager? = null
        var telephonyInstance: CryptoManager? = null
        var rateLimitInstance: CryptoManager? = null

        /**
         * Returns the cached kind-1 instance, creating and storing it on first call.
         */
        fun getCallTrackerInstance(): CryptoManager =
            rateLimitInstance ?: CryptoManager(1).also { rateLimitInstance = it }

        fun getTelephoneInstance(): CryptoManager =
            telephonyInstance ?: CryptoManager(3).also { telephonyInstance = it }
    }

    val backing: Any

    init {
        backing = when(kind) {
            1 -> mutableMapOf<String, LinkedList<Long>>()
            2 -> {
                // The keystore must be loaded, here with null, before it can be queried.
                val ks: KeyStore = KeyStore.getInstance("AndroidKeyStore")
                ks.load(null)

                // The key is generated only if the alias is missing, so every later kind-2
                // instance reuses the same key and can read earlier data.
                if (!ks.containsAlias("com.samsung.android.privateaccesstokens.key_store_alias")) {
                    val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                    val keygenSpec = KeyGenParameterSpec.Builder("com.samsung.android.privateaccesstokens.key_store_alias",
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build()

                    keyGen.init(keygenSpec)
                    keyGen.generateKey()
                }

                ks
            }
            else -> context.getSystemService("phone") as TelephonyManager
        }
    }

    fun decrypt(data: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        val bb = ByteBuffer.wrap(data)

        // ByteBuffer reads big-endian by default, so bytes 00 00 00 0C give a 12-byte IV.
        val iv = ByteArray(bb.int)
        bb.get(iv)

        val ciphertext = ByteArray(bb.remaining())
        bb.get(ciphertext)

        // 128-bit tag; doFinal throws if the ciphertext, tag or IV was changed.
        val spec = GCMParameterSpec(128, iv)
        val key = (backing as KeyStore).getKey("com.samsung.android.privateaccesstokens.key_store_alias", null) as SecretKey
        cipher.init(Cipher.DECRYPT_MODE, key, spec)

        // Decodes with the platform default charset, which is UTF-8 on Android.
        return String(cipher.doFinal(ciphertext))
    }

    fun encrypt(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = (backing as KeyStore).getKey("com.samsung.android.privateaccesstokens.key_store_alias", null) as SecretKey
        cipher.init(Cipher.ENCRYPT_MODE, key)

        val iv = cipher.iv
        val ivSize = iv.size
        val encryptedData = cipher.doFinal(data)

        // For a 12-byte IV and 5 input bytes, GCM adds a 16-byte tag for 21 bytes, so the buffer
        // is 4 + 12 + 21 = 37 bytes.
        val bb = ByteBuffer.allocate(4 + ivSize + encryptedData.size)
        bb.putInt(ivSize)
        bb.put(iv)
        bb.put(encryptedData)

        return bb.array()
    }

    /**
     * Appends the current time to the calling app's queue and drops times older than 60 seconds;
     * it neither throws nor returns a count.
     */
    fun checkRateLimit() {
        val callingApps = context.packageManager.getPackagesForUid(Binder.getCallingUid())
        // A uid shared by several packages is counted under the first one; an unknown uid records
        // nothing.
        val callingApp = callingApps?.get(0)

        if (callingApp != null) {
            val now = System.currentTimeMillis()
            val activity = backing as MutableMap<String, LinkedList<Long>>

            if (!activity.containsKey(callingApp)) {
                activity[callingApp] = LinkedList()
                activity[callingApp]?.add(now)
            } else {
                activity[callingApp]?.add(now)
            }

            val activityQueue = activity[callingApp]
            if (activityQueue != null) {
                while (!activityQueue.isEmpty()) {
                    // Times are added in order, so the oldest is first: with times now-70000,
                    // now-30000 and now, only the first is dropped.
                    if ((now - activityQueue.first) <= 60000) {
                        break
                    } else {
                        activityQueue.removeFirst()
                    }
                }
            }
        }
    }
}
