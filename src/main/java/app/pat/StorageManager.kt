/*
 * Keeps small encrypted values and the browser-packages setting for the token feature. getData and
 * storeData pick per call between the pass store and encrypted files under the app data folder's
 * rule directory, and both ends use the same kind-2 CryptoManager in the companion, so a file
 * written by one can be read by the other. Instances keep the enabled-packages set as JSON in
 * preferences. setPackageEnabled changes that set, keeps the on/off flag in step with it and tells
 * listeners only when the flag really flips.
 */
package app.pat

import base.BaseContextHolder
import util.LogUtils
import android.util.Log
import app.services.ContextManager
import app.services.CryptoManager
import app.services.DeviceConfigManager
import app.services.PassManager
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.wrapper.DESharedPreferenceWrapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okio.buffer
import okio.sink
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class StorageManager : BaseContextHolder() {
    companion object {
        var instance: StorageManager? = null

        /**
         * Made once, when the companion is first set up; storeData uses it, while getData looks up
         * PassManager.instance again on each call.
         */
        val passManager: PassManager = run {
            if (PassManager.instance == null) PassManager.instance = PassManager()
            PassManager.instance as PassManager
        }

        /**
         * Any exception, including a missing file, a failed decrypt or a pass-store error, is
         * logged with its key and yields the empty string instead of being thrown.
         */
        fun getData(key: String): String {
            try {
                if (PassManager.instance == null) PassManager.instance = PassManager()
                val manager = PassManager.instance as PassManager

                return if (manager.usesPassStorage()) {
                    manager.getData(key)
                } else {
                    // The key is used as a path under rule, so a key such as "a/b" reads rule/a/b.
                    val dir = ContextManager.getInstance().context.dataDir.toString() + "/rule"
                    val file = File(File(dir), key)
                    // Reads the whole file into memory and closes it. The buffer starts at 8192
                    // bytes or more, and reading stops when read returns -1.
                    val encryptedMessage = FileInputStream(file).use { fis ->
                        val buffer = ByteArrayOutputStream(Math.max(8192, fis.available()))
                        val data = ByteArray(8192)
                        var nRead = fis.read(data)

                        while (nRead >= 0) {
                            buffer.write(data, 0, nRead)
                            nRead = fis.read(data)
                        }

                        buffer.toByteArray()
                    }

                    // Created with kind 2 so that backing is the keystore; other kinds would fail
                    // the KeyStore cast inside decrypt.
                    if (CryptoManager.instance == null) CryptoManager.instance = CryptoManager(2)
                    // Expects the exact layout encrypt writes: a 4-byte IV length, the IV, then
                    // ciphertext with its tag.
                    CryptoManager.instance!!.decrypt(encryptedMessage)
                }
            } catch (e: Exception) {
                Log.println(Log.INFO, "PAT", "getData failed. key: $key, exception: ${LogUtils.stackTraceToString(e)}")
            }

            return ""
        }

        /**
         * Replaces any earlier value for the key; errors are logged and not passed to the caller.
         */
        fun storeData(key: String, value: ByteArray) {
            try {
                if (passManager.usesPassStorage()) {
                    passManager.storeData(key, value)
                } else {
                    val dir = ContextManager.getInstance().context.dataDir.toString() + "/rule"
                    // The parent of rule/key, so a nested key such as "a/b" also makes rule/a.
                    val dirFile = File(dir, key).parentFile!!

                    // Creates the rule folder and any folder that the key names inside it.
                    if (!dirFile.exists()) {
                        if (!dirFile.mkdirs())
                            throw Exception()
                    }

                    val file = File(dir, key)

                    if (!file.exists()) {
                        if (!file.createNewFile())
                            throw Exception()
                    }

                    // false opens the file for overwrite, so a shorter new value leaves no old
                    // bytes behind.
                    val os = FileOutputStream(file, false)
                    val sink = os.sink().buffer()

                    if (CryptoManager.instance == null) CryptoManager.instance = CryptoManager(2)

                    // encrypt draws a fresh IV each time, so storing the same value twice gives
                    // different file bytes.
                    sink.write(CryptoManager.instance!!.encrypt(value))
                    sink.close()
                }
            } catch (e: Exception) {
                Log.println(Log.INFO, "PAT", "storeData failed. key: $key, exception: ${LogUtils.stackTraceToString(e)}")
            }
        }
    }

    val preferences = DESharedPreferenceWrapper(context)
    /**
     * The Gson object is built only on first use, by the first read or save of the package set.
     */
    val gsonProvider = lazy(GsonProvider.PREFERENCE_GSON)
    /**
     * Called by setPackageEnabled only when the on/off flag changes value.
     */
    val listeners = mutableSetOf<AppListener>()

    /**
     * Returns a fresh mutable set each call; changes to it count only once passed to
     * saveEnabledPackages.
     */
    fun getEnabledPackages(): MutableSet<String> {

        val packages = preferences.getInHouseString(Const.InHouseSharedPrefKey.PAT_ENABLE_PACKAGES)
        var pack: MutableSet<String>? = (gsonProvider.value as Gson).fromJson(packages, object : TypeToken<MutableSet<String>>() {}.type)

        // A null result means no set was stored, so the default is built from whichever of the two
        // browser packages is installed.
        if (pack == null) {
            pack = mutableSetOf<String>()

            if (DeviceConfigManager.instance == null)
                    DeviceConfigManager.instance = DeviceConfigManager()

            if (DeviceConfigManager.instance!!.isInstalled("com.sec.android.app.sbrowser"))
                pack.add("com.sec.android.app.sbrowser")

            if (DeviceConfigManager.instance == null)
                DeviceConfigManager.instance = DeviceConfigManager()

            if (DeviceConfigManager.instance!!.isInstalled("com.sec.android.app.sbrowser.beta"))
                pack.add("com.sec.android.app.sbrowser.beta")

            // Saved at once so that later calls parse it instead of rebuilding the default.
            saveEnabledPackages(pack)
        }

        return pack
    }

    fun saveEnabledPackages(packages: Set<String>) {
        val json = (gsonProvider.value as Gson).toJson(packages)
        preferences.setInHouseStringAsync(Const.InHouseSharedPrefKey.PAT_ENABLE_PACKAGES, json)
    }

    /**
     * Enabling always sets the flag true; disabling clears it only when the set ends up empty.
     */
    fun setPackageEnabled(packageName: String, enabled: Boolean) {
        val oldValue = preferences.getInHouseBoolean(Const.InHouseSharedPrefKey.PAT_ENABLE_STATE)
        var newValue = false

        if (enabled) {
            Log.println(Log.INFO, "PAT", "StorageManager: trying to enable PAT")
            val packages = getEnabledPackages()

            packages.add(packageName)
            saveEnabledPackages(packages)

            newValue = true
        } else {
            Log.println(Log.INFO, "PAT", "StorageManager: trying to disable PAT")
            val packages = getEnabledPackages()

            packages.remove(packageName)
            saveEnabledPackages(packages)

            // With {a, b} stored, disabling a leaves {b}, so the method returns here and the flag
            // and listeners stay untouched.
            if (getEnabledPackages().size < 1)
                newValue = false
            else
                return
        }

        // Listeners get both values, for example (false, true) when the first package is enabled.
        if (newValue != oldValue) {
            Log.println(Log.INFO, "PAT", "StorageManager: PAT is applied: $newValue")
            preferences.setInHouseBoolean(Const.InHouseSharedPrefKey.PAT_ENABLE_STATE, newValue)

            for (listener in listeners) {
                listener.onPATStateChanged(oldValue, newValue)
            }
        }
    }
}
