/*
 * Values go in as bytes, are saved as Base64 without line breaks, and come back decoded as a
 * string.
 */
package app.services

import android.content.Context
import android.util.Base64
import base.BaseContextHolder
import java.security.Security

/**
 * Keeps per-key values in device-protected preferences where the device has no keystore to
 * encrypt them with.
 */
class PassManager : BaseContextHolder() {
    companion object {
        var instance: PassManager? = null
    }

    /**
     * Built anew on each access from a device-protected context, so reads and writes work before
     * the user unlocks.
     */
    private val passPreferences
        get() = context.createDeviceProtectedStorageContext().getSharedPreferences("PatPass", Context.MODE_PRIVATE)

    fun usesPassStorage(): Boolean = Security.getProvider("AndroidKeyStore") == null

    /**
     * A missing key reads as "", which decodes to an empty string.
     */
    fun getData(key: String): String =
        String(Base64.decode(passPreferences.getString(key, "") ?: "", Base64.NO_WRAP))

    fun storeData(key: String, value: ByteArray) {
        passPreferences.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply()
    }
}
